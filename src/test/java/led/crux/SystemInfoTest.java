/*
 * Checks the answers of crux.SystemQuery and checks that PrintAndReturn both returns its source
 * text and adds that text to LedPrograms.reports. It also checks how BreakpointOperation reports
 * bad requests. The reports list is shared across runs, so it is cleared before a test reads it.
 */
package led.crux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import led.LedPrograms;
import led.core.LedData;

/** crux.SystemQuery, PrintAndReturn and BreakpointOperation. */
public class SystemInfoTest {

    @Test
    public void queriesSystemPrintsAndSetsBreakpoints() {
        LedPrograms.reports.clear();
        String xml = "<Root t='crux.SwitchSource'>"
                + "<ScopeItem ScopeName='lang' t='crux.SystemQuery' Operation='language'/>"
                + "<ScopeItem ScopeName='server' t='crux.SystemQuery' Operation='IsServer'/>"
                // harmless mistake: an unknown query gives empty data, left unexpanded
                + "<ScopeItem ScopeName='none' t='crux.SystemQuery' Operation='Vendor'/>"
                + "<Target t='crux.ToISource'><Action t='crux.BreakpointOperation' Operation='add' FileId='main.led' Line='12'/></Target>"
                + "<Target t='crux.ToISource'><Action t='crux.BreakpointOperation' Operation='Remove' BreakpointId='b1'/></Target>"
                + "<Result t='crux.PrintAndReturn'><Source t='crux.AsString' Value='%.%:%{lang}%,%{server}%,%{none}%'/></Result>"
                + "</Root>";
        // Outside a server runtime the language is JAVA and IsServer is false. Operation names
        // match in any letter case, as add and Remove show.
        assertEquals("in:JAVA,false,%{none}%", LedPrograms.generate(xml, LedData.fromObject("in")).getText());
        assertNull(LedPrograms.lastError);
        assertTrue(LedPrograms.reports.contains("in:JAVA,false,%{none}%"));
    }

    @Test
    public void badBreakpointRequestsAreReported() {
        LedPrograms.act("<Root t='crux.BreakpointOperation' Operation='jump'/>", LedData.empty());
        // The unknown operation name appears upper-cased in the error. A Line that is not a number
        // shows up as a NumberFormatException message.
        assertEquals("Unknown breakpoint operation: JUMP", LedPrograms.lastError.message);
        LedPrograms.act("<Root t='crux.BreakpointOperation' Operation='Add' FileId='f' Line='x'/>", LedData.empty());
        assertTrue(LedPrograms.lastError.message.contains("NumberFormatException"));
    }

    @Test
    public void isServerFollowsTheRuntimeEnvironment() {
        // IsServer follows this system property. The finally block clears it so later tests see
        // the default answer of false.
        System.setProperty("com.google.appengine.runtime.environment", "Production");
        try {
            assertEquals("true", LedPrograms.generate("<Root t='crux.SystemQuery' Operation='isserver'/>").getText());
        } finally {
            System.clearProperty("com.google.appengine.runtime.environment");
        }
    }
}
