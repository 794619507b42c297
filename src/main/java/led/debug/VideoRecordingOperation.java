/*
 * Script step that drives Appsee recording. "recordingInit" stores the AppSeeToken parameter in
 * AppPreferences. "EnableRecording" passes CommonExtId and LocationId in a map to the GUI message
 * handler and, only when that handler reports an active Appsee session, also adds the map as an
 * Appsee event. Parameters use cache-then-resolve getters, reading each raw parameter once and
 * resolving it on every call.
 */
package led.debug;

import com.appsee.Appsee;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import led.android.GuiGlobals;
import led.app2.AppLogger;
import led.core.ActStep;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.ValueResolver;
import led.settings.AppPreferences;
import led.util.PathResolver;

public class VideoRecordingOperation extends InstanceFactory {
	/**
	 * Serves both as the operation name matched in doAct and as the Appsee event name.
	 */
	public static final String ENABLE_RECORDING = "EnableRecording";

	@Override
	public led.core.Instance instantiate(final LedData data, final led.core.Instance parent) {
		// The incoming data is used as passed, with no defaults appended.
		Instance instance = new Instance(this, data, parent);
		instance.initialize();
		return instance;
	}

	public static class Instance extends ActStep implements LedDataSource{
		/**
		 * Raw parameters cached on the first getter call; resolution against the current resolver
		 * still runs every time.
		 */
		private Object operationSetting;
		private Object commonExtIdSetting;
		private Object locationIdSetting;
		private Object appSeeTokenSetting;

		public Instance(final InstanceFactory factory, final LedData data, final led.core.Instance parent) {
			super(factory, data, parent);
		}

		// [ <Operation> data
		public LedData operationData(ValueResolver resolver){
			if(operationSetting == null){
				operationSetting = this.getParam("Operation");
			}
			return resolveData(operationSetting, resolver);
		}

		public String computeOperation(){
			return resolveStringValue(operationData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Operation");
		}

		// [ <CommonExtId> data
		public LedData commonExtIdData(ValueResolver resolver){
			if(commonExtIdSetting == null){
				commonExtIdSetting = this.getParam("CommonExtId");
			}
			return resolveData(commonExtIdSetting, resolver);
		}

		public String computeCommonExtId(){
			return resolveStringValue(commonExtIdData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "CommonExtId");
		}

		// [ <LocationId> data
		public LedData locationIdData(ValueResolver resolver){
			if(locationIdSetting == null){
				locationIdSetting = this.getParam("LocationId");
			}
			return resolveData(locationIdSetting, resolver);
		}

		public String computeLocationId(){
			return resolveStringValue(locationIdData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "LocationId");
		}

		// [ <AppSeeToken> data
		public LedData appSeeTokenData(ValueResolver resolver){
			if(appSeeTokenSetting == null){
				appSeeTokenSetting = this.getParam("AppSeeToken");
			}
			return resolveData(appSeeTokenSetting, resolver);
		}

		public String computeAppSeeToken(){
			return resolveStringValue(appSeeTokenData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "AppSeeToken");
		}

		@Override
		public PathResolver.Match getMatchFor(final String path) {
			return PathResolver.SimpleMatch.empty();
		}

		@Override
		public List<Object> getChildren() {
			return new ArrayList<Object>();
		}

		@Override
		public LedData doAct() {
			AppLogger.getInstance().debug("VideoRecordingOperation", "appsee VideoRecordingOperation ");
			String operation = computeOperation();
			AppLogger.getInstance().debug("VideoRecording", "computeOperation() " + computeOperation() );
			// Names compare ignoring case; any other operation does nothing and returns empty
			// data.
			if (operation.equalsIgnoreCase("recordingInit")){
				// The token is resolved twice, once to store it and once for the log line.
				AppPreferences.getInstance(GuiGlobals.getMessageHandler()).setAppSeeToken(computeAppSeeToken());
				// the token itself is kept out of the log
				AppLogger.getInstance().debug("VideoRecording", "computeAppSeeToken() " + (computeAppSeeToken() != null ? "[set]" : "null"));
			}
			else if (operation.equalsIgnoreCase(ENABLE_RECORDING)){
				Map<String,Object> token = new HashMap<String,Object>();
				// The map key is spelled "CommonExtID", unlike the parameter name, and both the
				// message handler and the event receive it with that spelling.
				token.put("CommonExtID",computeCommonExtId());
				token.put("LocationId", computeLocationId());
				// The handler gets the map even when no session is active; only the Appsee event
				// depends on that check.
				GuiGlobals.getMessageHandler().setAppseeEvent(token);
				if(GuiGlobals.getMessageHandler().isAppseeSessionActive()) {
					Appsee.addEvent(ENABLE_RECORDING, token);
					AppLogger.getInstance().debug("VideoRecordingOperation", "appsee add event enable_recording " + token);
				}
			}
			// Every path ends here with empty data.
			return LedData.empty();
		}
	}
}
