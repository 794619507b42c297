/*
 * Creates TitledActionInstance elements, each pairing a Title string with an Action data source.
 * The title is resolved against the runtime's current context stack on every call. The raw Title
 * parameter and the Action instance are looked up lazily and cached after the first non-null
 * result. getMatchFor and getChildren expose Action as the only child, so any other path name
 * gives an empty match.
 */
package led.gui;

import java.util.ArrayList;
import java.util.List;

import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.util.PathResolver;

public class TitledAction extends InstanceFactory{
	
	@Override
	public Instance instantiate(LedData sourceData, Instance parent) {
        TitledActionInstance inst_result = new TitledActionInstance(this, sourceData, parent);
        inst_result.initialize();
        return inst_result;
      
	}

public static class TitledActionInstance extends ScopedElement {
	public TitledActionInstance(InstanceFactory factory, LedData srcData, Instance parent) {
		super(factory, srcData, parent);
		}       
	private Object titleData;
	
	public  LedData getTitleData(ValueResolver vr0) {
		// A missing Title yields null from getParam, which is not cached, so it is fetched again
		// on the next call.
		if(titleData == null) { Object data = getParam("Title"); titleData = data;}
		return resolveData(titleData,vr0);
	}
	public  String getTitle() {
		return resolveStringValue(getTitleData(getRuntime().getContextStack().getResolver()),getRuntime().getContextStack().getResolver(),"Title");
	}
	private LedDataSource action;
	
	public LedDataSource getAction() {
		if(action == null) action = (LedDataSource) getInstance("Action");
		return action;
	}
	
	@Override
	public PathResolver.Match getMatchFor(String ename) {
		if("Action".equals(ename)) return new PathResolver.SimpleMatch(getAction(), false);
		return PathResolver.SimpleMatch.empty();
	}
	@Override
	public List<Object> getChildren(){
	final ArrayList<Object> r0 = new ArrayList<Object>();
		if(getAction() != null) r0.add(getAction());
		return r0;
	}
	
  }
}
