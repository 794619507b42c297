package led.gui;

import java.util.ArrayList;
import java.util.List;

import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedReporter;
import led.util.PathResolver;
import led.xml.LedXmlException;

/**
 * Video element. The instance exposes no child elements to path lookups.
 */
public class Video extends BaseGUI{
	private LedData defaults;
	
	public Video() {
		super();
		try {
			// The default Url "NO_URL" keeps the parameter from ever being unset.
			defaults = LedData.LedDataParser.parseXml("<Defaults Url=\"NO_URL\"/>");
		} catch (LedXmlException e) {
			LedReporter.getReporter().reportException(e);
		}
	}
	@Override
	public void addDefaults(List<LedData> defs) {
		defs.add(this.defaults);
		super.addDefaults(defs);
	}

	@Override
	public Instance instantiate(LedData sourceData, Instance parent) {
		List<LedData> def = new ArrayList<LedData>();
		addDefaults(def);
        final LedData actuals = def.size() == 0 ? sourceData : sourceData.wrapList(def);
        VideoInstance inst_result = new VideoInstance(this, actuals, parent);
        inst_result.initialize();
        return inst_result;
  
	}

	
public static class VideoInstance extends BaseGUIInstance {
	public VideoInstance(InstanceFactory factory, LedData srcData, Instance parent) {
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
	
  }
}
