/*
 * An action step that drives the LocationManager.Instance named by its LocationManagerName
 * parameter. doAct resolves that name, finds the source with findSource and casts it, then
 * dispatches on the Operation parameter by case-insensitive match. Only status and
 * hasLocationPermission return data. Other known operations return empty data, and an unknown name
 * is reported as an error on the context stack.
 */
package led.mobile;

import java.util.ArrayList;
import java.util.List;

import led.core.ActStep;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.util.PathResolver;

public class LocationOperation extends InstanceFactory {
    public static final String TAG = "LocationOperation";

    @Override
    public led.core.Instance instantiate(LedData data, led.core.Instance parent) {

        ScopedElement stringOperation = new Instance(this, data, parent);
        ((Instance) stringOperation).initialize();
        return (Instance) stringOperation;
    }

    public static class Instance extends ActStep implements LedDataSource {

        /**
         * Each field holds the raw parameter object from getParam, fetched while the field is
         * null. Values are resolved on every call.
         */
        private Object operation;
        private Object trigger;
        private Object locationManagerName;


        public Instance(InstanceFactory factory, LedData source, led.core.Instance parent) {
            super(factory, source, parent);

        }

        public LedData getOperation(ValueResolver resolver) {
            if (operation == null)
                operation = getParam("Operation");
            return resolveData(operation, resolver);
        }

        public LedData getTrigger(ValueResolver resolver) {
            if (trigger == null)
                trigger = getParam("Trigger");
            return resolveData(trigger, resolver);
        }

        /**
         * Resolves with the context stack's current resolver at call time, so the value can differ
         * between runs of the same step.
         */
        public String getOperation() {
            return resolveStringValue(getOperation(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Operation");
        }

        public String getTrigger() {
            return resolveStringValue(getTrigger(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Trigger");
        }


        public LedData getLocationManagerName(ValueResolver resolver) {
            if (locationManagerName == null)
                locationManagerName = getParam("LocationManagerName");
            return resolveData(locationManagerName, resolver);
        }

        public String getLocationManagerName() {
            return resolveStringValue(getLocationManagerName(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "LocationManagerName");
        }

        @Override
        public PathResolver.Match getMatchFor(String key) {
            return PathResolver.SimpleMatch.empty();
        }

        @Override
        public List<Object> getChildren() {
            return new ArrayList<Object>();
        }

        @Override
        public LedData doAct() {
            // The found source must be a LocationManager.Instance, or the cast throws. The name is
            // resolved on every doAct.
            LocationManager.Instance apiClient = (LocationManager.Instance) findSource(getLocationManagerName());
            LedData result = LedData.empty();
            String operation = getOperation();
            // Example: Operation "TURNON" with Trigger "scan" calls turnOn("scan"). The Trigger is
            // resolved only for turnOn and turnOnWebView.
            if (operation.equalsIgnoreCase("turnOn")) {
                apiClient.turnOn(getTrigger());

            } else if (operation.equalsIgnoreCase("turnOnWebView")) {
                apiClient.turnOnWebView(getTrigger());

            } else if (operation.equalsIgnoreCase("turnOff")) {
                apiClient.turnOff();

            } else if (operation.equalsIgnoreCase("status")) {
                // Returns false without fine-location permission. Otherwise it follows the system
                // location setting.
                result = apiClient.getLocationStatus();

            } else if (operation.equalsIgnoreCase("beaconInit")) {
                apiClient.beaconInit();

            }  else if (operation.equalsIgnoreCase("onCheckShowPermissionDialog")) {
                apiClient.onCheckShowPermissionDialog();

            } else if (operation.equalsIgnoreCase("hasLocationPermission")) {
                // The permission check's boolean is wrapped as LedData.
                result = LedData.fromObject(apiClient.hasLocationPermission());

            } else {
                // An unknown operation is reported, and empty data is still returned.
                getRuntime().getContextStack().reportError(String.format("Unknown string operation: %s", operation));
            }
            return result;
        }
    }
}
