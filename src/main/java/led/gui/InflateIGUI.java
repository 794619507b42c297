package led.gui;

import java.util.ArrayList;
import java.util.List;

import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.ScopedElement;
import led.util.PathResolver;

/**
 * Factory for an element that builds its real view from the "Profile" parameter on first use,
 * like InflateIViewController does for controllers.
 */
public class InflateIGUI extends InstanceFactory {
    @Override
    public Instance instantiate(LedData data, Instance parent) {
        ScopedElement e = new InflatedInstance(this, data, parent);
        e.initialize();
        return e;
    }

    public static class InflatedInstance extends ScopedElement
    {
        private Object profile;
        private Instance inflated;

        public InflatedInstance(InstanceFactory factory, LedData ledData, Instance pathParent) {
            super(factory, ledData, pathParent);
        }

        /**
         * The instance built from the profile as it resolves on the first call, then kept.
         */
        public Instance getInflated() {
            if (inflated == null) {
                if (profile == null) {
                    profile = getParam("Profile");
                }
                inflated = createInstance(resolveData(profile, getRuntime().getContextStack().getResolver()));
            }
            return inflated;
        }

        @Override
        public PathResolver.Match getMatchFor(String s) {
            return PathResolver.SimpleMatch.empty();
        }

        @Override
        public List<Object> getChildren() {
            return new ArrayList<Object>();
        }
    }
}
