/*
 * Opens the system application-details settings screen for this app each time the step runs. The
 * Operation parameter is resolved only so it can appear in debug and error messages. Every value
 * leads to the same screen, and the step always returns empty data.
 */
package led.settings;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import led.android.GuiGlobals;
import led.app2.AppLogger;
import led.app2.LogSink;
import led.core.Instance;
import led.core.LedData;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.util.PathResolver;

public class SettingsOperation extends led.core.InstanceFactory {

    public static final String TAG = "SettingsOperation";

    @Override
    public Instance instantiate(LedData instanceData, Instance parent) {
        ScopedElement result = new SettingsOperationInstance(this, instanceData, parent);
        result.initialize();
        return result;
    }

    public static class SettingsOperationInstance extends led.core.ActStep implements led.core.LedDataSource {
        public SettingsOperationInstance(led.core.InstanceFactory type, led.core.LedData instanceData, Instance parent) {
            super(type, instanceData, parent);
        }

        // properties:

        private Object operation;

        public LedData operationData(ValueResolver resolver) {
            if (operation == null) {
                operation = getParam("Operation");
            }
            return resolveData(operation, resolver);
        }

        public String operation() {

            return resolveStringValue(operationData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Operation");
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
            // Initialized so the error message can still be built when operation() throws before
            // assigning it.
            String operation = "";
            LogSink log = AppLogger.getInstance();

            try {
                operation = operation();
                AppLogger.getInstance().debug(TAG, "OnPermissionDenied SettingsOperationInstance operation:" + operation);
                Intent intent = new Intent();
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                // Builds a "package:" URI from the main frame's context; the details screen uses
                // it to choose which app's settings to show.
                Uri uri = Uri.fromParts("package", GuiGlobals.getMainFrame().getContext().getPackageName(), null);
                intent.setData(uri);
                // Any failure here, such as a null main frame or no activity able to handle the
                // intent, is caught below and logged only when logging is enabled.
                GuiGlobals.getMainFrame().getContext().startActivity(intent);
            } catch (Exception e) {
                if (log.isEnabled()) {
                    String msg = "OnPermissionDenied SettingsOperationInstance:" + operation;
                    log.error(msg, e.getMessage());
                }
            }
            return led.core.LedData.empty();
        }
    }
}
