/*
 * Creates VideoOperationInstance steps, which are action steps that also serve as data sources.
 * They have no children, so every path lookup yields an empty match and getChildren returns an
 * empty list. doAct returns null and does nothing else.
 */
package led.gui;

import java.util.ArrayList;
import java.util.List;

import led.core.ActStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.util.PathResolver;

public class VideoOperation extends InstanceFactory{
	
	@Override
	public Instance instantiate(LedData sourceData, Instance parent) {
        VideoOperationInstance inst_result = new VideoOperationInstance(this, sourceData, parent);
        inst_result.initialize();
        return inst_result;
      
	}

public static class VideoOperationInstance extends ActStep implements LedDataSource {
	public VideoOperationInstance(InstanceFactory factory, LedData srcData, Instance parent) {
		super(factory, srcData, parent);
		}       
	@Override
	public PathResolver.Match getMatchFor(String ename) {
		return PathResolver.SimpleMatch.empty();
	}
	@Override
	public List<Object> getChildren(){
	final ArrayList<Object> r0 = new ArrayList<Object>();
		return r0;
	}

  /**
   * Callers of doAct receive no result data from this step.
   */
  @Override
  public LedData doAct() {
    return null;
  }
  }
}
