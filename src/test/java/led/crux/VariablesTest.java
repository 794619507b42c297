/*
 * Checks crux.SetVar, GetVar and RemoveVar on stack variables declared with StackVar, and on
 * variables held by a named instance, written {name}/var. The actions run in order inside one
 * crux.Actions step, and the Result reads the stack variables after all of them. Each assertion
 * therefore reflects the whole sequence.
 */
package led.crux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import led.LedPrograms;

/** crux.SetVar, GetVar and RemoveVar on stack variables and on {Instance}/var. */
public class VariablesTest {

    @Test
    public void setsReadsAndRemovesVariables() {
        // The reports list is shared, so it is cleared before checking that removing an undeclared
        // name was reported.
        LedPrograms.reports.clear();
        // The box ScopeItem is the instance that {box}/note and {box}/tmp are stored on. count
        // becomes 12 because %$count% expands to 1 before 2 is appended.
        String xml = "<Root t=\"crux.SwitchSource\">"
                + "<StackVar VarName=\"count\">1</StackVar>"
                + "<StackVar VarName=\"copy\">none</StackVar>"
                + "<StackVar VarName=\"tmp\">none</StackVar>"
                + "<ScopeItem ScopeName=\"box\" t=\"crux.AsInput\"/>"
                + "<Target t=\"crux.ToISource\"><Action t=\"crux.Actions\">"
                + "<Action t=\"crux.SetVar\" Name=\"count\"><Value t=\"crux.AsString\" Value=\"%$count%2\"/></Action>"
                + "<Action t=\"crux.SetVar\" Name=\"{box}/note\"><Value>hi</Value></Action>"
                + "<Action t=\"crux.SetVar\" Name=\"{box}/tmp\"><Value>x</Value></Action>"
                + "<Action t=\"crux.RemoveVar\" Name=\"{box}/tmp\"/>"
                + "<Action t=\"crux.SetVar\" Name=\"copy\"><Value t=\"crux.GetVar\" Name=\"{box}/note\"/></Action>"
                + "<Action t=\"crux.SetVar\" Name=\"tmp\"><Value t=\"crux.GetVar\" Name=\"{box}/tmp\"/></Action>"
                // harmless mistake: removing a variable nobody declared is only reported
                + "<Action t=\"crux.RemoveVar\" Name=\"missing\"/>"
                + "</Action></Target>"
                + "<Result t=\"crux.AsString\" Value=\"%$count%,%$copy%,[%$tmp%]\"/>"
                + "</Root>";
        // tmp got the removed {box}/tmp, empty data, which %$tmp% leaves unexpanded
        assertEquals("12,hi,[%$tmp%]", LedPrograms.generate(xml).getText());
        assertNull(LedPrograms.lastError);
        assertTrue(LedPrograms.reports.contains("Variable missing does not exist and is being removed."));
    }

    @Test
    public void innerStackVarShadowsOuterUntilItsStepEnds() {
        String xml = "<Root t='crux.SwitchSource'><StackVar VarName='x'>1</StackVar><StackVar VarName='seen'>-</StackVar>"
                + "<Target t='crux.ToISource'><Action t='crux.Actions'><StackVar VarName='x'>2</StackVar>"
                + "<Action t='crux.SetVar' Name='x'><Value t='crux.AsString' Value='%$x%3'/></Action>"
                + "<Action t='crux.SetVar' Name='seen'><Value t='crux.AsString' Value='%$x%'/></Action>"
                + "</Action></Target>"
                + "<Result t='crux.AsString' Value='%$x%,%$seen%'/></Root>";
        // Inside the Actions step, x is the inner 2, so it becomes 23 and seen copies 23. Once the
        // step ends, the outer x of 1 is visible again.
        assertEquals("1,23", LedPrograms.generate(xml).getText());
        assertNull(LedPrograms.lastError);
    }

    @Test
    public void unknownInstanceInNameIsReported() {
        String xml = "<Root t='crux.ToISource'><Action t='crux.SetVar' Name='{nobox}/v'><Value>1</Value></Action></Root>";
        // A name whose instance part matches no ScopeItem fails the step. It gives empty data, and
        // the error quotes the instance name.
        assertTrue(LedPrograms.generate(xml).isEmpty());
        assertEquals("Failed to find instance \"nobox\"", LedPrograms.lastError.message);
    }
}
