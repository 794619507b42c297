/*
 * Runs crux.ComputeJSSource scripts inside LED programs under Robolectric and checks what they
 * return and what they change. A JSOperation Init step runs earlier in the same program, because
 * its JSFuncs text defines the functions and variables the later script uses. Scripts reach the
 * program through getVar and setVar for stack variables, namedS and namedA for named sources and
 * actions, and consoleLog. They also get params, which is built from the JSParams source.
 */
package led.crux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import led.LedPrograms;
import led.core.LedData;

/** crux.JSOperation Init and ComputeJSSource with JSON params and the Java functions. */
@RunWith(RobolectricTestRunner.class)
public class JavaScriptTest {

    @Test
    public void runsScriptWithParamsAndJavaFunctions() {
        String xml = "<Root t=\"crux.SwitchSource\">"
                + "<StackVar VarName=\"count\">2</StackVar>"
                + "<ScopeItem ScopeName=\"greet\" t=\"crux.AsString\" Value=\"hi %name%\"/>"
                + "<Target t=\"crux.ToISource\"><Action t=\"crux.JSOperation\" Operation=\"Init\""
                + " JSFuncs=\"function twice(x){return x*2;}\"/></Target>"
                // harmless mistake: an unknown operation does nothing
                + "<Target t=\"crux.ToISource\"><Action t=\"crux.JSOperation\" Operation=\"Nope\"/></Target>"
                + "<Result t=\"crux.ComputeJSSource\" JSCode=\"setVar('count', String(twice(Number(getVar('count')))));"
                + " consoleLog('js', 'ran');"
                + " return JSON.stringify({n: Number(params.a) + twice(params.b), v: getVar('count'), s: namedS('greet')});\">"
                + "<JSParams t=\"crux.AsData\" SourceType=\"JSON\" Inline=\"N\" Source=\"{&quot;a&quot;:1,&quot;b&quot;:2}\"/>"
                + "</Result></Root>";
        // The script doubles count from 2 to 4 and stores it back. It then returns n as 1 plus
        // twice 2, which is 5, along with the stored count and the expanded greeting.
        LedData result = LedPrograms.generate(xml, LedData.LedDataParser.parseJson("{\"name\":\"ann\"}"));
        assertNull(LedPrograms.lastError);
        assertEquals("5", result.getString("n"));
        assertEquals("4", result.getString("v"));
        assertEquals("hi ann", result.getString("s"));
    }

    @Test
    public void scriptRunsNamedActionsAndSeesInitScript() {
        String xml = "<Root t='crux.SwitchSource'><StackVar VarName='n'>0</StackVar>"
                + "<ScopeItem ScopeName='inc' t='crux.SetVar' Name='n'><Value t='crux.AsString' Value='%$n%1'/></ScopeItem>"
                + "<Target t='crux.ToISource'><Action t='crux.JSOperation' Operation='init' JSFuncs='var unit = 1;'/></Target>"
                + "<Result t='crux.ComputeJSSource' JSCode='namedA(&quot;inc&quot;); namedA(&quot;inc&quot;);"
                + " return JSON.stringify([getVar(&quot;n&quot;), unit]);'><JSParams t='crux.AsInput'/></Result></Root>";
        LedData result = LedPrograms.generate(xml);
        assertNull(LedPrograms.lastError);
        // Each namedA call runs the SetVar that appends 1 to n, so two calls turn 0 into 011. The
        // value of unit comes from the Init script.
        assertEquals("011", result.getChild(0).getText());
        assertEquals("1", result.getChild(1).getText());
    }

    @Test
    public void failingScriptIsReported() {
        String xml = "<Root t='crux.ComputeJSSource' JSCode='return noSuchFunction();'><JSParams t='crux.AsInput'/></Root>";
        // Calling an undefined function makes generate return empty data and record a generate
        // failed error.
        assertTrue(LedPrograms.generate(xml, LedData.fromObject("x")).isEmpty());
        assertTrue(LedPrograms.lastError.message.startsWith("generate failed"));
    }
}
