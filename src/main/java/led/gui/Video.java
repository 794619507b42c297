/*
 * Shows a VideoView whose source comes from the Url parameter. Video merges a default Url of
 * NO_URL with the source data, so an element without a Url still resolves to a string. Each
 * refreshVisibility first lets the base class update visibility. Then, unless the Url is NO_URL,
 * it sets the URI on the view and starts playback, so every refresh loads the source again.
 * release drops the cached Url lookup so a later use reads the parameter afresh.
 */
package led.gui;

import android.net.Uri;
import android.view.View;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;

import led.android.GuiGlobals;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedReporter;
import led.core.ValueResolver;
import led.util.PathResolver;
import led.xml.LedXmlException;

public class Video extends BaseGUI{
	private LedData defaults;
	
	public Video() {
		super();
		try {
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
        // addDefaults always adds this factory's entry, so the source is wrapped with the defaults
        // list.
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

	private Object urlData;

	public LedData getUrlData(ValueResolver vr0) {
		if(urlData == null) urlData = getParam("Url");
		return resolveData(urlData,vr0);
	}
	public String getUrl() {
		return resolveStringValue(getUrlData(getRuntime().getContextStack().getResolver()),getRuntime().getContextStack().getResolver(),"Url");
	}

	@Override
	protected View createView() {
		return new VideoView(GuiGlobals.getMainFrame().getContext());
	}

	/**
	 * Plays the video at Url; with the default NO_URL nothing plays.
	 */
	@Override
	public void refreshVisibility() {
		super.refreshVisibility();
		String url = getUrl();
		if (!url.equals("NO_URL")) {
			// The cast holds because createView returns a VideoView.
			VideoView video = (VideoView) view;
			video.setVideoURI(Uri.parse(url));
			video.start();
		}
	}

	@Override
	public void release() {
		urlData = null;
		super.release();
	}
  }
}
