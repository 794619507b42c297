package led.is;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import led.LedPrograms;
import led.core.LedData;

/** J10: is.All, One, Not, Equal and crux.Compare (with list.StringComperator). */
public class PredicatesTest {

    private static final String PROGRAM = "<Root t=\"crux.AsString\" Value=\"%{all}%,%{one}%,%{cmp}%,%{num}%\">"
            + "<ScopeItem ScopeName=\"all\" t=\"is.All\">"
            + "<Condition t=\"is.Equal\" To=\"apple\"/>"
            + "<Condition t=\"is.Not\" Condition=\"N\"/>"
            + "</ScopeItem>"
            + "<ScopeItem ScopeName=\"one\" t=\"is.One\">"
            // harmless mistake: To is missing, so x is compared with nothing
            + "<Condition t=\"is.Equal\" Source=\"x\"/>"
            + "<Condition t=\"is.Equal\" IgnoreWhite=\"True\"><Source> a b </Source><To>ab</To></Condition>"
            + "</ScopeItem>"
            + "<ScopeItem ScopeName=\"cmp\" t=\"crux.Compare\" To=\"banana\"/>"
            + "<ScopeItem ScopeName=\"num\" t=\"crux.Compare\" Source=\"10\" To=\"9\">"
            + "<Comperator t=\"list.StringComperator\" AsIntegers=\"True\"/></ScopeItem>"
            + "</Root>";

    @Test
    public void combinesConditionsAndCompares() {
        assertEquals("true,true,-1,1", LedPrograms.generate(PROGRAM, LedData.fromObject("apple")).getText());
        assertNull(LedPrograms.lastError);
        assertEquals("false,true,0,1", LedPrograms.generate(PROGRAM, LedData.fromObject("banana")).getText());
    }
}
