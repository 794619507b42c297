/*
 * Builds steps that apply a named integer operator to two int operands and return the result as
 * LedData. Each instantiate call attaches defaults with both operands 0, then builds and
 * initializes an Instance. On generation the Instance resolves both operands and the operator name
 * through the context stack's current resolver and picks a branch by case-insensitive name. Raw
 * parameters are cached on first lookup and resolved again on each call.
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

public class IntegerOperation extends InstanceFactory  {

    /**
     * Parsed once per factory. If parsing fails, the exception is reported and this stays null.
     */
    private LedData defaults;

    public IntegerOperation() {
        try {
            defaults = LedData.LedDataParser.parseXml("<Defaults Operand1=\"0\" Operand2=\"0\"/>");

        } catch (LedXmlException e) {
            LedReporter.getReporter().reportException(e);

        }

    }

    @Override
    public led.core.Instance instantiate(LedData data, led.core.Instance parent) {
        // The defaults are attached before the Instance is built, so its parameter lookups can see
        // them.
        LedData mData = data.appendChild(defaults);
        ScopedElement instance = new IntegerOperation.Instance(this, mData, parent);
        ((IntegerOperation.Instance) instance).initialize();

        return (Instance) instance;
    }

    public static class Instance extends GenerateStep implements LedDataSupplier {


        /**
         * Each field holds the raw parameter object from getParam, fetched while the field is
         * null.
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
            return resolveStringValue(getOperator(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Operator");
        }

        public LedData getOperand1(ValueResolver resolver) {
            if (operand1 == null)
                operand1 = getParam("Operand1");
            return resolveData(operand1, resolver);
        }

        public int getOperand1Value() {
            return resolveInteger(getOperand1(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Operand1");
        }

        public LedData getOperand2(ValueResolver resolver) {
            if (operand2 == null)
                operand2 = getParam("Operand2");
            return resolveData(operand2, resolver);
        }

        public int getOperand2Value() {
            return resolveInteger(getOperand2(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Operand2");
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
            // inc, dec and random use only operand1. div uses Java integer division, which
            // truncates toward zero, so -7/2 gives -3. div has no zero check, so Operand2 0 throws
            // ArithmeticException.
            int operand1 = getOperand1Value();
            int operand2 = getOperand2Value();
            String operator = getOperatorName();
            LedData result;
            if (operator.equalsIgnoreCase("inc")) {
                // The increment changes only this local copy, and overflow wraps. Example:
                // Integer.MAX_VALUE gives Integer.MIN_VALUE.
                result = LedData.fromObject(++operand1);

            } else if (operator.equalsIgnoreCase("dec")) {
                result =  LedData.fromObject(--operand1);

            } else if (operator.equalsIgnoreCase("plus")) {
                result = LedData.fromObject(operand1 + operand2);

            } else if (operator.equalsIgnoreCase("minus")) {
                result = LedData.fromObject(operand1 - operand2);

            } else if (operator.equalsIgnoreCase("mod")) {
                // Operand2 0 yields 0 instead of dividing. The sign follows the dividend, so -7
                // mod 3 gives -1.
                result = LedData.fromObject((operand2!=0)?(operand1%operand2):0);

            }  else if (operator.equalsIgnoreCase("mul")) {
                result = LedData.fromObject(operand1 * operand2);

            } else if (operator.equalsIgnoreCase("div")) {
                result = LedData.fromObject(operand1 / operand2);

            } else if (operator.equalsIgnoreCase("random")) {
                // Math.random is in [0,1), and the cast truncates toward zero. Operand1 10 gives 0
                // to 9, and -5 gives -4 to 0. Operand1 0 gives 0 up to Integer.MAX_VALUE - 1.
                // Operand2 is ignored.
                result = LedData.fromObject((int)((operand1!=0 ? operand1 * Math.random() : Math.random()*Integer.MAX_VALUE)));

            } else {
                // Any unmatched operator name yields LedData that wraps null.
                result = LedData.fromObject((Object) null);

            }
            return result;
        }
    }

}
