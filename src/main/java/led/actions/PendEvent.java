/*
 * Script action that schedules its Action child on the runtime with a Params value instead of
 * running it now. The factory appends defaults that add a Params element of type types.EmptyData.
 * doAct evaluates Params at call time, passes it with Action to schedule, and returns null data at
 * once. The scheduled work runs when the runtime drains pending calls, as the runPending loops in
 * BackgroundActions do.
 */
package led.actions;

import java.util.ArrayList;
import java.util.List;

import led.core.ActStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.LedDataSupplier;
import led.core.LedReporter;
import led.util.PathResolver;
import led.xml.LedXmlException;

public class PendEvent extends InstanceFactory {
    private LedData defaults;

    public PendEvent() {
        try {
            defaults = LedData.LedDataParser.parseXml("<Defaults><Params t=\"types.EmptyData\"/></Defaults>");
        } catch (LedXmlException e) {
            LedReporter.getReporter().reportException(e);
        }
    }

    public static class PendEventRunner extends ActStep implements LedDataSource {
        private LedDataSource action;
        private LedDataSupplier params2;

        public PendEventRunner(InstanceFactory from, LedData data, Instance parent) {
            super(from, data, parent);
        }

        public LedDataSource getAction() {
            if (this.action == null) {
                this.action = (LedDataSource) getInstance("Action");
            }
            return this.action;
        }

        /**
         * Params is looked up as a stack definition and cached, and getParamsData produces a new
         * value from it on each call.
         */
        public LedDataSupplier getParams() {
            if (this.params2 == null) {
                this.params2 = getStackDefinition("Params");
            }
            return this.params2;
        }

        public LedData getParamsData() {
            LedDataSupplier params = getParams();
            if (params != null) {
                return params.getData3();
            }
            // A missing Params supplier fails the act with a RuntimeException that names Params.
            throw new RuntimeException("Failed to generate \"Params\" since it is null");
        }

        /**
         * Path lookup exposes only Action and Params. Every other name gives an empty match.
         */
        @Override
        public PathResolver.Match getMatchFor(String str) {
            if ("Action".equals(str)) {
                return new PathResolver.SimpleMatch(getAction(), false);
            }
            if ("Params".equals(str)) {
                return new PathResolver.SimpleMatch(getParams(), false);
            }
            return PathResolver.SimpleMatch.empty();
        }

        @Override
        public List<Object> getChildren() {
            ArrayList<Object> arrayList = new ArrayList();
            if (getAction() != null) {
                arrayList.add(getAction());
            }
            if (getParams() != null) {
                arrayList.add(getParams());
            }
            return arrayList;
        }

        @Override
        protected LedData doAct() {
            // Params is evaluated now, in the current context, while Action runs later with that
            // value.
            getRuntime().schedule(getAction(), getParamsData());
            return LedData.fromObject(null);
        }
    }

    @Override
    public Instance instantiate(LedData data, Instance parent) {
        LedData data2 = data.appendChild(this.defaults);
        PendEventRunner pendEventRunner = new PendEventRunner(this, data2, parent);
        pendEventRunner.initialize();
        return pendEventRunner;
    }
}
