/*
 * Loop step that runs its Do body while Condition resolves true, up to MaxIterations times, then
 * returns whatever its Result child generates. The factory appends defaults (Condition "Y",
 * MaxIterations -1, a crux.NOP-style actions.NOP body and a crux.AsInput Result) before creating a
 * WhileNode. The condition is resolved again before every pass, so the body can change what it
 * evaluates to. The body's own output is discarded; only Result is returned.
 */
package led.crux;

import java.util.ArrayList;
import java.util.List;

import led.core.GenerateStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.LedDataSupplier;
import led.core.LedReporter;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.util.PathResolver;
import led.xml.LedXmlException;

/**
 * While with body.
 * 
 *
 */
public class While extends InstanceFactory {

    /**
     * Parsed once per factory; if parsing fails it stays null and the exception is reported.
     */
    private LedData defaults;


    public While() {
        try {
            defaults = LedData.LedDataParser.parseXml(""
                    + "<Defaults " + "Condition=\"Y\" " + "MaxIterations=\"-1\"><Do t=\"actions.NOP\"/>"
                    + "<Result t=\"crux.AsInput\"/></Defaults>");
        } catch (LedXmlException ex) {
            LedReporter.getReporter().reportException(ex);
        }
    }


    @Override
    public Instance instantiate(LedData t, Instance parent) {
        // Defaults are appended as a child of the step's data so missing parameters and children
        // have fallbacks.
        LedData data = t.appendChild(defaults);
        ScopedElement s = new WhileNode(this, data, parent);
        s.initialize();
        return s;
    }

    public static class WhileNode extends GenerateStep implements LedDataSupplier {

        /**
         * Raw parameter objects and child instances, each filled on first access and reused
         * afterwards.
         */
        private Object conditionValue;
        private LedDataSource doNode;
        private LedDataSupplier resultNode;
        private Object maxIterations;


        public WhileNode(InstanceFactory factory, LedData t, Instance parent) {
            super(factory, t, parent);
        }

        /**
         * Get the value of the Condition.
         * 
         */
        public LedData getConditionData(ValueResolver resolver) {

            if (conditionValue == null) {
                conditionValue = getParam("Condition");
            }

            return resolveData(conditionValue, resolver);
        }

        /**
         * Get the value of the Condition as a Boolean.
         * 
         * @return A boolean value.
         */
        public boolean checkCondition() {

            return resolveBoolean(getConditionData(getRuntime().getContextStack().getResolver()),
                    getRuntime().getContextStack().getResolver(), "Condition");
        }

        /**
         * Get the value of the Do.
         * 
         */
        public LedDataSource getDoNode() {

            // Do is fetched with getInstance and cast to LedDataSource, unlike Result, which comes
            // from getStackDefinition.
            if (doNode == null) {
                doNode = (LedDataSource) getInstance("Do");
            }

            return doNode;
        }

        /**
         * Run the wrapped (Do) code.
         */
        public LedData runBody() {
            // Each call generates the Do child again; its returned data is ignored by doGenerate.
            return getDoNode().getData2();
        }

        /**
         * Get the value of the Result.
         * 
         */
        public LedDataSupplier getResultNode() {

            if (resultNode == null) {
                resultNode = getStackDefinition("Result");
            }

            return resultNode;
        }

        /**
         * Throws a RuntimeException when no Result supplier exists; generated only after the loop
         * ends.
         */
        public LedData getResultData() {

            LedDataSupplier supp = getResultNode();
            if (supp != null) {
                return supp.getData3();
            } else {
                throw new RuntimeException("Failed to generate \"Result\" since it is null");
            }
        }

        /**
         * Get the value of the MaxIterations.
         * 
         */
        public LedData getMaxIterationsData(ValueResolver resolver) {

            if (maxIterations == null) {
                maxIterations = getParam("MaxIterations");
            }

            return resolveData(maxIterations, resolver);
        }

        /**
         * Get the value of the MaxIterations as an int.
         */
        public int getMaxIterations() {
            // Resolved each time it is called; doGenerate calls it once per run of the step.
            return resolveInteger(getMaxIterationsData(getRuntime().getContextStack().getResolver()),
                    getRuntime().getContextStack().getResolver(), "MaxIterations");
        }

        /**
         * "Do" and "Result" are the only names addressable as path steps below this node.
         */
        @Override
        public PathResolver.Match getMatchFor(String name) {
            if ("Do".equals(name)) {
                return new PathResolver.SimpleMatch(getDoNode(), false);
            } else if ("Result".equals(name)) {
                return new PathResolver.SimpleMatch(getResultNode(), false);
            } else {
                return PathResolver.SimpleMatch.empty();
            }
        }

        /**
         * Lists Do before Result, skipping either one that is null.
         */
        @Override
        public List<Object> getChildren() {
            List<Object> r = new ArrayList<>();
            if (getDoNode() != null)
                r.add(getDoNode());
            if (getResultNode() != null)
                r.add(getResultNode());
            return r;
        }

        @Override
        public LedData doGenerate() {

            // Any negative limit, including the default -1, becomes Integer.MAX_VALUE, so only the
            // condition ends the loop in practice.
            int maxRuns = getMaxIterations();
            if (maxRuns < 0)
                maxRuns = Integer.MAX_VALUE;
            // The condition is checked before the counter, so it is evaluated once more even when
            // the limit is used up. Example: MaxIterations 3 with a condition that stays true runs
            // the body three times and checks the condition four times; MaxIterations 0 runs it
            // never.
            while (checkCondition() && maxRuns > 0) {
                runBody();
                --maxRuns;
            }

            // Result is generated after the loop, so it sees any state the body left behind.
            return getResultData();
        }
    }
}
