/*
 * Builds steps that apply a named arithmetic operator to two double operands and return the result
 * as LedData. Each instantiate call attaches the defaults, where both operands are 0, to the
 * step's data, then builds and initializes an Instance. On generation the Instance resolves both
 * operands and the operator name through the runtime context stack's current resolver, then picks
 * a branch by case-insensitive name. Raw parameters are cached on first lookup, but their values
 * are resolved again on every call.
 */
package led.math;

import java.util.ArrayList;
import java.util.List;

import led.core.GenerateStep;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.core.LedReporter;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.util.PathResolver;
import led.xml.LedXmlException;

public class DoubleOperation extends InstanceFactory  {

    /**
     * Parsed once per factory. If parsing fails, the exception is reported and this stays null.
     */
    private LedData defaults;

    public DoubleOperation() {
        try {
            defaults  = LedData.LedDataParser.parseXml("<Defaults Operand1=\"0\" Operand2=\"0\"/>");

        } catch (LedXmlException e) {
            LedReporter.getReporter().reportException(e);

        }

    }

    @Override
    public led.core.Instance instantiate(LedData data, led.core.Instance parent) {
        // The defaults are attached before the Instance is built, so its parameter lookups can see
        // them.
        LedData mData = data.appendChild(defaults);
        ScopedElement instance = new DoubleOperation.Instance(this, mData, parent);
        ((DoubleOperation.Instance) instance).initialize();

        return (Instance) instance;
    }

    public static class Instance extends GenerateStep implements LedDataSupplier {


        /**
         * Each field holds the raw object returned by getParam, fetched on first use. While it is
         * null, the next call fetches it again.
         */
        private Object operator;
        private Object operand1;
        private Object operand2;

        public Instance(InstanceFactory factory, LedData source, led.core.Instance parent) {
            super(factory, source, parent);

        }

        public LedData getOperator(ValueResolver resolver) {
            if (operator == null)
                operator = getParam("Operator");
            return resolveData(operator, resolver);
        }

        public String getOperatorName() {
            return resolveStringValue(getOperator(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(),  "Operator");
        }

        public LedData getOperand1(ValueResolver resolver) {
            if (operand1 == null)
                operand1 = getParam("Operand1");
            return resolveData(operand1, resolver);
        }

        public double getOperand1Value() {
            return resolveDouble(getOperand1(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(),  "Operand1");
        }

        public LedData getOperand2(ValueResolver resolver) {
            if (operand2 == null)
                operand2 = getParam("Operand2");
            return resolveData(operand2, resolver);
        }

        public double getOperand2Value() {
            return resolveDouble(getOperand2(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(),  "Operand2");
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
            // Both operands are resolved before the operator, so their resolution runs even for
            // round, which uses only operand1. Example: Operand1 7, Operand2 2 and Operator "DIV"
            // give 3.5. Under Java floating-point rules, div with Operand2 0 gives Infinity or
            // NaN, not an exception.
            double operand1 = getOperand1Value();
            double operand2 = getOperand2Value();
            String operator = getOperatorName();
            LedData result;
            if (operator.equalsIgnoreCase("plus")) {
                result = LedData.fromObject(operand1 + operand2);

            } else if (operator.equalsIgnoreCase("minus")) {
                result = LedData.fromObject(operand1 - operand2);

            } else if (operator.equalsIgnoreCase("mul")) {
                result = LedData.fromObject(operand1 * operand2);

            } else if (operator.equalsIgnoreCase("div")) {
                result = LedData.fromObject(operand1 / operand2);

            } else if (operator.equalsIgnoreCase("round")) {
                // Math.round rounds half up and returns a long, which is cast to int. For example
                // 2.5 gives 3 and -2.5 gives -2.
                result = LedData.fromObject((int)Math.round(operand1));

            } else {
                // Any unmatched operator name yields LedData that wraps null.
                result = LedData.fromObject((Object) null);

            }
            return result;
        }
    }

}
