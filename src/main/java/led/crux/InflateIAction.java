/*
 * Builds an act step that creates an instance from the data in its Profile parameter and runs it
 * through the runtime context stack with the data from Params. The factory appends Defaults giving
 * Profile a crux.AsInput child. Params has no default. doAct resolves Profile and Params and calls
 * createInstance every time the step acts.
 */
package led.crux;

import java.util.ArrayList;
import java.util.List;

import led.core.ActStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.LedReporter;
import led.core.ValueResolver;
import led.util.PathResolver;
import led.xml.LedXmlException;

public class InflateIAction extends InstanceFactory {
    private LedData defaults;

    public InflateIAction() {
        try {
            defaults = LedData.LedDataParser.parseXml("<Defaults><Profile t=\"crux.AsInput\"/></Defaults>");
        } catch (LedXmlException e) {
            LedReporter.getReporter().reportException(e);
        }
    }

    @Override
    public Instance instantiate(LedData definition, Instance parent) {
        LedData extra = definition.appendChild(defaults);
        InflateIActionOperation newInstance = new InflateIActionOperation(this, extra, parent);
        newInstance.initialize();
        return newInstance;
    }

    public static class InflateIActionOperation extends ActStep implements LedDataSource {
        public InflateIActionOperation(InstanceFactory factory, LedData definition, Instance parent) {
            super(factory, definition, parent);
        }

        private Object profile;

        /**
         * Convenience getter that resolves Profile against the context stack's current resolver.
         */
        public LedData getProfile() {
            return evaluateProfile(getRuntime().getContextStack().getResolver());
        }

        public LedData evaluateProfile(ValueResolver valueResolver) {
            if (profile == null) profile = getParam("Profile");
            return resolveData(profile, valueResolver);
        }

        private Object params;

        public LedData getParams() {
            return evaluateParams(getRuntime().getContextStack().getResolver());
        }

        public LedData evaluateParams(ValueResolver valueResolver) {
            if (params == null) params = getParam("Params");
            return resolveData(params, valueResolver);
        }

        @Override
        public PathResolver.Match getMatchFor(String path) {
            return PathResolver.SimpleMatch.empty();
        }

        @Override
        public List<Object> getChildren() {
            return new ArrayList<Object>();
        }

        @Override
        protected LedData doAct() {
            // The created instance is cast to LedDataSource. A non-null instance of another type
            // throws ClassCastException here.
            LedDataSource _profile = (LedDataSource) createInstance(getProfile());
            LedData _params = getParams();
            // The value from runWithParam becomes the act's result, so callers see what the
            // created source produced.
            return getRuntime().getContextStack().runWithParam(_profile, _params);
        }
    }
}
