/*
 * Script action that blocks the thread calling doAct for IntervalMS milliseconds, 1000 by default,
 * then returns null data.
 */
package led.actions;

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

public class Sleep extends InstanceFactory {
    private LedData defaults;

    public Sleep() {
        try {
            defaults = LedData.LedDataParser.parseXml("<Defaults IntervalMS=\"1000\"/>");
        } catch (LedXmlException e) {
            LedReporter.getReporter().reportException(e);
        }
    }

    public static class SleepRunner extends ActStep implements LedDataSource {
        private Object intervalMS;

        public SleepRunner(InstanceFactory from, LedData data, Instance parent) {
            super(from, data, parent);
        }

        /**
         * The raw param is cached once and resolved against the given resolver on each call.
         */
        public LedData getIntervalData(ValueResolver resolver) {
            if (this.intervalMS == null) {
                this.intervalMS = getParam("IntervalMS");
            }
            return resolveData(this.intervalMS, resolver);
        }

        /**
         * The interval is resolved each time the step acts, so it can depend on the current
         * context.
         */
        public int getIntervalMS() {
            return resolveInteger(getIntervalData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "IntervalMS");
        }

        @Override
        public PathResolver.Match getMatchFor(String str) {
            return PathResolver.SimpleMatch.empty();
        }

        @Override
        public List<Object> getChildren() {
            return new ArrayList();
        }

        @Override
        protected LedData doAct() {
            try {
                // The wait blocks whichever thread runs the step, which includes the main thread
                // when the step is not queued.
                Thread.sleep(getIntervalMS());
            } catch (InterruptedException ex) {
                // An interruption ends the wait early and is reported, and doAct still returns
                // normally.
                LedReporter.getReporter().reportException(ex);
            }
            return LedData.fromObject(null);
        }
    }

    @Override
    public Instance instantiate(LedData data, Instance parent) {
        // The runner is built from the element data with the defaults appended, so IntervalMS is
        // 1000 when the element gives none.
        LedData data2 = data.appendChild(this.defaults);
        SleepRunner sleepRunner = new SleepRunner(this, data2, parent);
        sleepRunner.initialize();
        return sleepRunner;
    }
}
