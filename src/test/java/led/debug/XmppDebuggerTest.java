package led.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import led.LedPrograms;

/**
 * XmppDebuggerOperation runs as a step of a LED program; the debugger connection it stood for
 * is not part of the app, so the step does nothing and the program goes on.
 */
public class XmppDebuggerTest {

    @Test
    public void debuggerStepRunsInAProgram() {
        String xml = "<Root t=\"crux.SwitchSource\">"
                + "<StackVar VarName=\"log\">start</StackVar>"
                + "<Target t=\"crux.ToISource\"><Action t=\"crux.Actions\">"
                + "<Action t=\"debug.XmppDebuggerOperation\"/>"
                + "<Action t=\"crux.SetVar\" Name=\"log\"><Value t=\"crux.AsString\" Value=\"%$log%,after debugger\"/></Action>"
                + "</Action></Target>"
                + "<Result t=\"crux.AsString\" Value=\"%$log%\"/></Root>";
        assertEquals("start,after debugger", LedPrograms.generate(xml).getText());
        assertNull(LedPrograms.lastError);
    }
}
