/*
 * Turns the text of the context stack's current parameter into an int using String.hashCode. The
 * factory builds and initializes an Instance with no defaults. The Instance reports no children
 * and no path matches, so its only work is in doGenerate.
 */
package led.math;

import java.util.ArrayList;
import java.util.List;

import led.core.GenerateStep;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.core.ScopedElement;
import led.util.PathResolver;

public class HashStringToNumber extends InstanceFactory  {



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
            // Hashes the input's text with String.hashCode, which Java fixes for every platform,
            // so a string gives the same number on every device.
            String text = getRuntime().getContextStack().peekParam().getText();
            // Null text gives empty data rather than a number. Example: "ab" gives 97*31+98 =
            // 3105. Longer strings can wrap past the int range, so results may be negative.
            return text == null ? LedData.empty() : LedData.fromObject(text.hashCode());
        }
    }

}
