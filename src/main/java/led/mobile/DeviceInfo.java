/*
 * Produces a one-line description of the device from Android build fields. The factory builds and
 * initializes an Instance with no defaults, children or path matches.
 */
package led.mobile;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import led.core.GenerateStep;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.core.ScopedElement;
import led.util.PathResolver;

public class DeviceInfo extends InstanceFactory {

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
            // The format has three placeholders, so the output is Build.MODEL, Build.DEVICE and
            // Build.MANUFACTURER, each separated by a single space.
            return LedData.fromObject(String.format("%s %s %s", Build.MODEL, Build.DEVICE, Build.MANUFACTURER, Build.VERSION.CODENAME));

        }
    }

}
