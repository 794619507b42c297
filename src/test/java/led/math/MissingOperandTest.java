package led.math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import led.LedPrograms;

/** A number param without a value is reported as such, not as a NullPointerException. */
public class MissingOperandTest {

    @Test
    public void anIntegerOperandWithoutAValueIsReported() {
        LedPrograms.generate("<Root t=\"math.IntegerOperation\" Operator=\"inc\" Operand1=\"\"/>");
        assertEquals("null Integer value for led.math.IntegerOperation$Instance.Operand1",
                LedPrograms.lastError.message);
    }
}
