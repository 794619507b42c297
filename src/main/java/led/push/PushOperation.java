/*
 * Runs one named push-notification action each time the step executes: doAct resolves the
 * Operation parameter, matches it case-insensitively against a fixed set of names, and either
 * delegates to static hooks on MainActivity or only logs. Each property keeps the raw parameter
 * object fetched from the instance data on first use. It resolves that object again against the
 * runtime context stack's current resolver on every read, so a value bound to context can change
 * between runs. Only "status" returns real data, a boolean; every other path ends with empty data,
 * including failures, which are logged instead of thrown.
 */
package led.push;

import java.util.ArrayList;
import java.util.List;

import led.android.MainActivity;
import led.app2.AppLogger;
import led.app2.LogSink;
import led.core.Instance;
import led.core.LedData;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.util.PathResolver;

public class PushOperation extends led.core.InstanceFactory {

    public static final String TAG = "PushOperation";

    @Override
    public Instance instantiate(LedData instanceData, Instance parent) {
        ScopedElement result = new PushOperationInstance(this, instanceData, parent);
        result.initialize();
        return result;
    }

    public static class PushOperationInstance extends led.core.ActStep implements led.core.LedDataSource {
        public PushOperationInstance(led.core.InstanceFactory type, led.core.LedData instanceData, Instance parent) {
            super(type, instanceData, parent);
        }

        // properties:

        private Object operation;

        /**
         * Fetches the Operation parameter only while the cached object is null, so a missing
         * parameter is looked up again on each call. The cached object is then resolved with
         * whichever resolver the caller supplies; the other property accessors follow the same
         * pattern.
         */
        public LedData operationData(ValueResolver resolver) {
            if (operation == null) {
                operation = getParam("Operation");
            }
            return resolveData(operation, resolver);
        }

        public String operation() {

            return resolveStringValue(operationData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Operation");
        }

        private Object channel;

        public LedData channelData(ValueResolver resolver) {
            if (channel == null) {
                channel = getParam("Channel");
            }
            return resolveData(channel, resolver);
        }

        public String channel() {

            return resolveStringValue(channelData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Channel");
        }

        private Object appId;

        public LedData appIdData(ValueResolver resolver) {
            if (appId == null) {
                appId = getParam("AppId");
            }
            return resolveData(appId, resolver);
        }

        public String appId() {

            return resolveStringValue(appIdData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "AppId");
        }

        private Object clientKey;

        public LedData clientKeyData(ValueResolver resolver) {
            if (clientKey == null) {
                clientKey = getParam("ClientKey");
            }
            return resolveData(clientKey, resolver);
        }

        public String clientKey() {

            return resolveStringValue(clientKeyData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "ClientKey");
        }

        @Override
        public PathResolver.Match getMatchFor(String propertyName) {
            return PathResolver.SimpleMatch.empty();
        }

        @Override
        public List<Object> getChildren() {
            return new ArrayList<Object>();
        }

        @Override
        public LedData doAct() {
            // Starts empty so the catch block can still build its log tag when operation() itself
            // throws; the tag is then just "PushOperation.".
            String operation = "";
            LogSink log = AppLogger.getInstance();

            try {
                operation = operation();
            // Names are compared ignoring case, so "init" and "INIT" both select Init; a null from
            // operation() would throw here and end in the catch below.
            if (operation.equalsIgnoreCase("SubscribeToChannel")) {
                    channel();
                    log.info(TAG,"SubscribeToChannel");
                    return LedData.empty();
                }

                if (operation.equalsIgnoreCase("Init")) {
                    appId();
                    clientKey();
                    log.info(TAG, "Init");
                    return LedData.empty();
                }

                // SetDeviceToken and Register fall out of this chain to the empty result at the
                // end, unlike SubscribeToChannel and Init, which return early.
                if (operation.equalsIgnoreCase("SetDeviceToken")) {
                    log.info(TAG, "SetDeviceToken");

                } else if (operation.equalsIgnoreCase("Register")) {

                    // Hands registration to MainActivity's static hook; any exception it throws is
                    // caught below and logged instead of propagated.
                    MainActivity.registerPush();
                    AppLogger.getInstance().debug(TAG, "aaa RegisterPush : ");
                    log.info(TAG, "Register");

                } else if (operation.equalsIgnoreCase("status")) {
                    log.info(TAG, "status");
                    // The only branch returning a value: MainActivity.isPushEnabled() wrapped as
                    // LedData, which a script can test as a boolean.
                    return LedData.fromObject(MainActivity.isPushEnabled());
                } else {
                    String msg = "Unknown push operation: %s";
                    // Unknown names are reported as an error through the context stack, and the
                    // step still returns empty data.
                    getRuntime().getContextStack().reportError(String.format(msg, operation));
                }
            } catch (Exception e) {
                // Exceptions are swallowed; when logging is disabled a failure leaves no trace and
                // the caller only sees empty data.
                if (log.isEnabled()) {
                    operation = "PushOperation." + operation;
                    log.error(operation, e.getMessage());
                }
            }
            return led.core.LedData.empty();
        }
    }
}
