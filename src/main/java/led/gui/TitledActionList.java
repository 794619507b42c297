/*
 * Creates TitledActionListInstance elements that group TitledAction children with an optional
 * Controller. The tiles list is built on its first call from instances resolved by the class name
 * and element name TitledAction, and nothing shown clears it afterwards. The controller is cached
 * once found. Path lookups for TitledAction return every tile as a multiple match, while
 * Controller returns a single one; getChildren lists the tiles first, then the controller if
 * present.
 */
package led.gui;

import java.util.ArrayList;
import java.util.List;

import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedList;
import led.core.ScopedElement;
import led.util.FileUtil;
import led.util.PathResolver;

public class TitledActionList extends InstanceFactory{
	
	@Override
	public Instance instantiate(LedData sourceData, Instance parent) {
        TitledActionListInstance inst_result = new TitledActionListInstance(this, sourceData, parent);
        inst_result.initialize();
        return inst_result;
  
	}

public static class TitledActionListInstance extends ScopedElement {
	public TitledActionListInstance(InstanceFactory factory, LedData srcData, Instance parent) {
		super(factory, srcData, parent);
		}       
	private LedList.ValueList<TitledAction.TitledActionInstance> tiles;
	
	public LedList.ValueList<TitledAction.TitledActionInstance> getTiles() {
		if(tiles == null) {
			// The raw result of resolveInstances is cast to an ArrayList before wrapping, so each
			// element is taken to be a TitledActionInstance.
			final ArrayList<TitledAction.TitledActionInstance> c0 = (ArrayList)FileUtil.cast(resolveInstances("led.gui.TitledAction","TitledAction"));
			tiles = new LedList.ValueList<TitledAction.TitledActionInstance>(c0);
		}
		return tiles;
	}
	private FragmentHost controller;
	
	public FragmentHost getController() {
		// When there is no Controller this returns null and repeats the lookup on the next call.
		if(controller == null) controller = (FragmentHost) getInstance("Controller");
		return controller;
	}
	
	@Override
	public PathResolver.Match getMatchFor(String ename) {
		if("TitledAction".equals(ename)) { final ArrayList<Instance> r0 = new ArrayList<Instance>(); for(final Instance i0 : getTiles()) r0.add(i0); return new PathResolver.SimpleMatch(r0, true);}
		if("Controller".equals(ename)) return new PathResolver.SimpleMatch(getController(), false);
		return PathResolver.SimpleMatch.empty();
	}
	@Override
	public List<Object> getChildren(){
	final ArrayList<Object> r0 = new ArrayList<Object>();
		for(final Instance i0 : getTiles()) r0.add(i0);
		if(getController() != null) r0.add(getController());
		return r0;
	}
	
  }
}
