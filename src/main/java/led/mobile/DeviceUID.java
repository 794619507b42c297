/*
 * Returns the device's Android ID, read from the system secure settings through the main frame's
 * context, and logs it at debug level. The factory builds and initializes an Instance that has no
 * children or path matches.
 */
package led.mobile;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import led.android.GuiGlobals;
import led.core.GenerateStep;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.core.ScopedElement;
import led.util.PathResolver;

public class DeviceUID extends InstanceFactory {

    /**
     * The simple class name is used as the logcat tag.
     */
    private static final String TAG = DeviceUID.class.getSimpleName();

    @Override
    public led.core.Instance instantiate(LedData data, led.core.Instance parent) {
        ScopedElement instance = new Instance(this, data, parent);
        ((Instance) instance).initialize();

        return (Instance) instance;
    }

    public static class Instance extends GenerateStep implements LedDataSupplier {

        public Instance(InstanceFactory factory, LedData source, led.core.Instance parent) {
            super(factory, source, parent);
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
        public LedData doGenerate() {
                // The main frame must already be set in GuiGlobals before this step runs, because
                // its context is needed for the settings query.
                Context context = GuiGlobals.getMainFrame().getContext();

                TelephonyManager tM = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                // String concatenation turns a null result from Settings.Secure.getString into the
                // text "null", so the step never returns a null string.
                String deviceId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                Log.d(TAG, "perm DeviceID: " + deviceId);
            return LedData.fromObject(deviceId);
        }
    }

}
