package led.crux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import led.LedPrograms;
import led.core.LedData;

/** J9: crux.IfElse, Switch, Case, SwitchSource and Validate. */
public class ConditionalsTest {

    @Test
    public void switchesOnInputAndValidatesResult() {
        String xml = "<Root t=\"crux.SwitchSource\">"
                + "<StackVar VarName=\"picked\">none</StackVar>"
                + "<StackVar VarName=\"other\">none</StackVar>"
                + "<StackVar VarName=\"ok\">Y</StackVar>"
                + "<Target t=\"crux.ToISource\"><Action t=\"crux.Switch\">"
                + "<Case Value=\"a\"><Action t=\"crux.SetVar\" Name=\"picked\"><Value>A</Value></Action></Case>"
                + "<Case Value=\"b\"><Action t=\"crux.SetVar\" Name=\"picked\"><Value>B</Value></Action></Case>"
                + "<Default t=\"crux.SetVar\" Name=\"picked\"><Value>D</Value></Default>"
                + "</Action></Target>"
                // harmless mistake: no Default and no matching Case, so nothing runs
                + "<Target t=\"crux.ToISource\"><Action t=\"crux.Switch\">"
                + "<Case Value=\"z\"><Action t=\"crux.SetVar\" Name=\"other\"><Value>Z</Value></Action></Case>"
                + "</Action></Target>"
                // No is missing too, which only matters when it is chosen
                + "<Result t=\"crux.IfElse\" Condition=\"%$ok%\">"
                + "<Yes t=\"crux.Validate\" Condition=\"True\" Message=\"never\">"
                + "<Source t=\"crux.AsString\" Value=\"%$picked%-%$other%\"/></Yes>"
                + "</Result></Root>";
        assertEquals("B-none", LedPrograms.generate(xml, LedData.fromObject("b")).getText());
        assertNull(LedPrograms.lastError);
        assertEquals("D-none", LedPrograms.generate(xml, LedData.fromObject("q")).getText());
    }
}
