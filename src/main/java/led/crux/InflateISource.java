/*
 * Builds a generate step that creates a supplier from its Profile data and returns the data
 * produced by running it through the runtime context stack with Params. The factory appends
 * Defaults giving Profile a crux.AsInput child. Params has no default. Profile and Params are
 * cached as raw parameters and resolved on every generation, and createInstance runs on each
 * doGenerate.
 */
package led.crux;

import java.util.ArrayList;
import java.util.List;

import led.core.GenerateStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.core.LedReporter;
import led.core.ValueResolver;
import led.util.PathResolver;
import led.xml.LedXmlException;

public class InflateISource extends InstanceFactory {
    private LedData defaults;

    public InflateISource() {
        try {
            defaults = LedData.LedDataParser.parseXml("<Defaults><Profile t=\"crux.AsInput\"/></Defaults>");
        } catch (LedXmlException e) {
            LedReporter.getReporter().reportException(e);
        }
    }

    @Override
    public Instance instantiate(LedData definition, Instance parent) {
        LedData extra = definition.appendChild(defaults);
        InflateISourceOperation newInstance = new InflateISourceOperation(this, extra, parent);
        newInstance.initialize();
        return newInstance;
    }

    public static class InflateISourceOperation extends GenerateStep implements LedDataSupplier {

        public InflateISourceOperation(InstanceFactory factory, LedData definition, Instance parent) {
            super(factory, definition, parent);
        }

        private Object profile;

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
        protected LedData doGenerate() {
            // Profile is resolved once per generation and reused for the createInstance calls
            // below.
            LedData p = getProfile();
            // Cast to LedDataSupplier. A non-null instance of another type throws
            // ClassCastException here.
            LedDataSupplier profile = (LedDataSupplier) createInstance(p);
            if (profile == null) createInstance(p);
            // Params is resolved only after the instance exists, against the same context stack
            // resolver.
            LedData params = getParams();
            return getRuntime().getContextStack().runWithParam(profile, params);
        }
    }
}
