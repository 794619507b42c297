/*
 * Runs single math operations as LED programs and compares their text output, including null when
 * an operator is not recognised. The op helper builds a self-closing Root of the given math type
 * with raw attribute text. Errors are read from LedPrograms.lastError right after the call that
 * raised them.
 */
package led.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import led.LedPrograms;

/** math.IntegerOperation, DoubleOperation, HashStringToNumber and crux.DataOperation. */
public class MathTest {

    private static String op(String type, String attrs) {
        return LedPrograms.generate("<Root t=\"math." + type + "\" " + attrs + "/>").getText();
    }

    @Test
    public void combinesRoundedHashedAndDigestedValues() {
        // round(2.5) + hash("abc")
        assertEquals("96357", LedPrograms.generate("<Root t=\"math.IntegerOperation\" Operator=\"plus\">"
                + "<Operand1 t=\"math.DoubleOperation\" Operator=\"round\" Operand1=\"2.5\"/>"
                + "<Operand2 t=\"math.HashStringToNumber\" params=\"abc\"/></Root>").getText());
        String md5 = "<Root t=\"crux.DataOperation\" Operation=\"%s\"><Source t=\"crux.AsString\" Value=\"abc\"/></Root>";
        // md5 turns the source text into its digest written as lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", LedPrograms.generate(String.format(md5, "md5")).getText());
        assertNull(LedPrograms.lastError);
        LedPrograms.generate(String.format(md5, "SHA256"));
        // An operation name the node does not know is reported by name rather than ignored.
        assertEquals("Unknown data operation: SHA256", LedPrograms.lastError.message);
    }

    @Test
    public void integerArithmeticIs32BitAndTruncates() {
        // Operators match regardless of case, so INC works like inc.
        assertEquals("6", op("IntegerOperation", "Operator=\"INC\" Operand1=\"5\""));
        assertEquals("4", op("IntegerOperation", "Operator=\"dec\" Operand1=\"5\""));
        assertEquals("-2", op("IntegerOperation", "Operator=\"minus\" Operand1=\"5\" Operand2=\"7\""));
        // Results follow Java int arithmetic. -7 mod 3 keeps the dividend's sign and gives -1.
        // 65536*65536 is 2^32, which wraps to 0 in 32 bits. -7 div 2 truncates toward zero to -3.
        assertEquals("-1", op("IntegerOperation", "Operator=\"mod\" Operand1=\"-7\" Operand2=\"3\""));
        assertEquals("0", op("IntegerOperation", "Operator=\"mod\" Operand1=\"7\""));
        assertEquals("0", op("IntegerOperation", "Operator=\"mul\" Operand1=\"65536\" Operand2=\"65536\""));
        assertEquals("-3", op("IntegerOperation", "Operator=\"div\" Operand1=\"-7\" Operand2=\"2\""));
        // pow is no known operator: it gives no text and raises no error.
        assertNull(op("IntegerOperation", "Operator=\"pow\" Operand1=\"2\""));
        for (int i = 0; i < 20; i++) {
            // random with Operand1 3 must stay within 0 to 2; twenty draws check that range.
            int r = Integer.parseInt(op("IntegerOperation", "Operator=\"random\" Operand1=\"3\""));
            assertTrue(r >= 0 && r < 3);
        }
        assertNull(LedPrograms.lastError);
        // div with no Operand2 raises an ArithmeticException, which leaves no text and is reported
        // through lastError.
        assertNull(op("IntegerOperation", "Operator=\"div\" Operand1=\"7\""));
        assertTrue(LedPrograms.lastError.message.contains("ArithmeticException"));
    }

    @Test
    public void doubleArithmeticRoundsHalfUpAndDividesByZero() {
        // Double results are printed with eight decimals.
        assertEquals("3.25000000", op("DoubleOperation", "Operator=\"plus\" Operand1=\"1.25\" Operand2=\"2\""));
        assertEquals("4.50000000", op("DoubleOperation", "Operator=\"Mul\" Operand1=\"1.5\" Operand2=\"3\""));
        // round goes half up, so -2.5 becomes -2, not -3.
        assertEquals("-2", op("DoubleOperation", "Operator=\"round\" Operand1=\"-2.5\""));
        // Double div with no Operand2 gives Infinity instead of an error.
        assertEquals("Infinity", op("DoubleOperation", "Operator=\"div\" Operand1=\"1\""));
        assertNull(op("DoubleOperation", "Operator=\"sqrt\" Operand1=\"4\""));
        assertNull(LedPrograms.lastError);
    }

    @Test
    public void hashIsTheStringHashAndEmptyWithoutText() {
        assertEquals(String.valueOf("abd".hashCode()), op("HashStringToNumber", "params=\"abd\""));
        // Without params there is nothing to hash, and the result is empty.
        assertTrue(LedPrograms.generate("<Root t=\"math.HashStringToNumber\"/>").isEmpty());
    }
}
