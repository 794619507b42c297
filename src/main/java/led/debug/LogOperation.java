/*
 * Script step that reads an Operation parameter and turns it into a LogManager call: enabling
 * location or user logs, recording whether the last load succeeded, or uploading the log file with
 * fresh identifiers. The factory parses a Defaults element once and appends it to each step's data
 * before building the instance. Each parameter getter fetches its raw parameter on first use, then
 * resolves it against the runtime's current resolver on every call, so computed values follow the
 * context in effect at that moment.
 */
package led.debug;

import java.util.ArrayList;
import java.util.List;

import led.app2.AppLogger;
import led.core.ActStep;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.LedReporter;
import led.core.ValueResolver;
import led.util.PathResolver;
import led.xml.LedXmlException;

public class LogOperation extends InstanceFactory {
	private static final String TAG = LogOperation.class.getSimpleName();
	private LedData config;

	public LogOperation(){
		try {
			config = LedData.LedDataParser.parseXml("<Defaults LastLoadSuccessful=\"Y\" EnableUserLogs=\"N\" EnableLocationLogs=\"N\" UserKey=\"\" LocationId=\"\"></Defaults>");
		} catch (LedXmlException e) {
			// If parsing fails, the exception goes to the reporter and config stays null.
			LedReporter.getReporter().reportException(e);
		}
	}

	@Override
	public led.core.Instance instantiate(final LedData data, final led.core.Instance parent) {
		// The defaults element is appended to the incoming data, and initialize runs before the
		// instance is handed back.
		Instance instance = new Instance(this, data.appendChild(config), parent);
		instance.initialize();
		return instance;
	}

	public static class Instance extends ActStep implements LedDataSource{
		/**
		 * Raw parameters, each null until its getter first calls getParam; later calls reuse the
		 * cached object.
		 */
		private Object operationSetting;
		private Object userLogsSetting;
		private Object lastLoadSuccessfulSetting;
		private Object userKeySetting;
		private Object locationIdSetting;
		private Object locationLogsSetting;

		public Instance(final InstanceFactory factory, final LedData data, final led.core.Instance parent) {
			super(factory, data, parent);
		}

		// [ <EnableLocationLogs> data
		public LedData locationLogsData(ValueResolver resolver){
			if(locationLogsSetting == null){
				locationLogsSetting = this.getParam("EnableLocationLogs");
			}
			// Resolution runs on every call, so the same cached parameter can yield different data
			// as the resolver changes.
			return resolveData(locationLogsSetting, resolver);
		}

		public String computeEnableLocationLogs(){
			// The same resolver drives both the data lookup and resolveStringValue, which also
			// receives the parameter name.
			return resolveStringValue(locationLogsData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "EnableLocationLogs");
		}

		// [ <UserKey> data
		public LedData userKeyData(ValueResolver resolver){
			// Same cache-then-resolve pattern; the other getters below follow it unchanged.
			if(userKeySetting == null){
				userKeySetting = this.getParam("UserKey");
			}
			return resolveData(userKeySetting, resolver);
		}

		public String computeUserKey(){
			return resolveStringValue(userKeyData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "UserKey");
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

		// [ <EnableUserLogs> data
		public LedData userLogsData(ValueResolver resolver){
			if(userLogsSetting == null){
				userLogsSetting = this.getParam("EnableUserLogs");
			}
			return resolveData(userLogsSetting, resolver);
		}

		public String computeEnableUserLogs(){
			return resolveStringValue(userLogsData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "EnableUserLogs");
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

		// [ <LastLoadSuccessful> data
		public LedData lastLoadSuccessfulData(ValueResolver resolver){
			if(lastLoadSuccessfulSetting == null){
				lastLoadSuccessfulSetting = this.getParam("LastLoadSuccessful");
			}
			return resolveData(lastLoadSuccessfulSetting, resolver);
		}

		public String computeLastLoadSuccessful(){
			return resolveStringValue( lastLoadSuccessfulData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "LastLoadSuccessful");
		}


		@Override
		public PathResolver.Match getMatchFor(final String path) {
			// No path under this step resolves to anything.
			return PathResolver.SimpleMatch.empty();
		}

		@Override
		public List<Object> getChildren() {
			// A new empty list is returned on each call; the step exposes no children.
			return new ArrayList<Object>();
		}

		@Override
		public LedData doAct() {
			String operation = computeOperation();
			// Each compute call resolves afresh, so the logged values and the values passed on are
			// computed separately.
			AppLogger.getInstance().info(TAG, "LogOperation doAct operation: " + operation + " computeUserKey" +computeUserKey() );
			// Operation names compare ignoring case, and an unmatched name does nothing but log.
			if (operation.equalsIgnoreCase("EnableLocationLogs")){
				AppLogger.getInstance().info(TAG, "LogOperation EnableLocationLogs  computeEnableLocationLogs " + ValueResolver.parseBoolean(computeEnableLocationLogs(), false) + "; computeLocationId: " + computeLocationId());
				// Enable flags that are missing or unparsable default to false.
				LogManager.getInstance().enableLocationLogs(computeLocationId(), computeUserKey(), ValueResolver.parseBoolean(computeEnableLocationLogs(), false));
			}else if (operation.equalsIgnoreCase("EnableUserLogs")){
				AppLogger.getInstance().info(TAG, "LogOperation EnableUserLogs computeEnableUserLogs " + ValueResolver.parseBoolean(computeEnableUserLogs(), false) + "; computeLocationId: " + computeLocationId() + "; computeUserKey: " + computeUserKey());
				LogManager.getInstance().enableUserLogs(computeLocationId(), computeUserKey(), ValueResolver.parseBoolean(computeEnableUserLogs(), false));
			}else if (operation.equalsIgnoreCase("EnableLastLoadSuccessfulLogs")){
				AppLogger.getInstance().info(TAG, "LogOperation EnableLogsLoadFailed computeLastLoadSuccessful " + ValueResolver.parseBoolean(computeLastLoadSuccessful(), true) + "; computeLocationId: " + computeLocationId());
				// Here the default is true, so a missing or unparsable LastLoadSuccessful counts
				// as a success and cannot advance the failed-load counter from 0.
				LogManager.getInstance().recordLoadResult(computeLocationId(),computeUserKey(),  ValueResolver.parseBoolean(computeLastLoadSuccessful(),true ));
			}else if (operation.equalsIgnoreCase("UploadLogFile")){
				// Identifiers are stored before the upload reads them; the info line after it
				// resolves them again.
				LogManager.getInstance().setIdentifiersAndUpload(computeLocationId(),computeUserKey() );
				AppLogger.getInstance().info(TAG, "LogOperation UploadLogFile computeLocationId: " + computeLocationId() + " computeUserKey: " + computeUserKey());
			}
			// The step yields empty data whichever branch ran.
			return LedData.LedDataEmpty.empty();
		}

	}
}
