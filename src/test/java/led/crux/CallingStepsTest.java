/*
 * Runs crux.SwitchSource programs whose Target runs a list of actions that append to a stack
 * variable, and whose Result reads that variable and other scope items. The program input and
 * params parsed from JSON supply the %who% and %x% values. Each expected string follows from the
 * order in which the actions run and from which data each step sees. The last test checks the
 * error reported when a named source turns out to be an action.
 */
package led.crux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import led.LedPrograms;
import led.core.LedData;

/**
 * crux.Actions, ActionWithParams, NamedIAction, NamedISource, InflateIAction,
 * InflateISource, ToIAction and ToISource.
 */
public class CallingStepsTest {

    /**
     * Builds the attributes of a crux.AsData that parses a one-field JSON object; the &quot;
     * entities become quotes once the XML is parsed, so who="bob" gives {"who":"bob"}.
     */
    private static String json(String who) {
        return "t=\"crux.AsData\" SourceType=\"JSON\" Inline=\"N\" Source=\"{&quot;who&quot;:&quot;" + who + "&quot;}\"";
    }

    @Test
    public void callsNamedInflatedAndWrappedSteps() {
        String xml = "<Root t=\"crux.SwitchSource\">"
                + "<StackVar VarName=\"log\">-</StackVar>"
                + "<ScopeItem ScopeName=\"add\" t=\"crux.SetVar\" Name=\"log\">"
                + "<Value t=\"crux.AsString\" Value=\"%$log%,%who%\"/></ScopeItem>"
                + "<ScopeItem ScopeName=\"hello\" t=\"crux.AsString\" Value=\"hello %who%\"/>"
                + "<Target t=\"crux.ToISource\"><Action t=\"crux.Actions\">"
                + "<Action t=\"crux.NamedIAction\" Name=\"add\"/>"
                + "<Action t=\"crux.ActionWithParams\"><Params " + json("bob") + "/>"
                + "<Action t=\"crux.NamedIAction\" Name=\"add\"/></Action>"
                + "<Action t=\"crux.InflateIAction\"><Params " + json("cy") + "/>"
                + "<Profile t=\"crux.AsData\"><Data t=\"crux.SetVar\" Name=\"log\">"
                + "<Value t=\"crux.AsString\" Value=\"%$log%,%who%!\"/></Data></Profile></Action>"
                + "<Action t=\"crux.ToIAction\"><Source t=\"crux.NamedISource\" Name=\"hello\"/></Action>"
                + "</Action></Target>"
                + "<Result t=\"crux.AsString\" Value=\"%$log%|%{hello}%|%{inflated}%|%{none}%\">"
                + "<ScopeItem ScopeName=\"inflated\" t=\"crux.InflateISource\"><Params " + json("dee") + "/>"
                + "<Profile t=\"crux.AsData\"><Data t=\"crux.AsString\" Value=\"%who%?\"/></Profile></ScopeItem>"
                // harmless mistake: an XPath that matches nothing gives empty data, left unexpanded
                + "<ScopeItem ScopeName=\"none\" t=\"crux.NamedISource\" XPath=\"Nope\"/>"
                + "</Result></Root>";
        // log starts as "-" and "add" appends ann from the input; next bob and cy come from the
        // params, and cy's inflated profile adds "!". The ToIAction only runs hello and leaves the
        // log unchanged. hello expands with ann, inflated with dee, and none matches nothing, so
        // it stays unexpanded.
        assertEquals("-,ann,bob,cy!|hello ann|dee?|%{none}%",
                LedPrograms.generate(xml, LedData.LedDataParser.parseJson("{\"who\":\"ann\"}")).getText());
        assertNull(LedPrograms.lastError);
    }

    @Test
    public void actionWithParamsAddsInputUnlessAddDefaultsIsOff() {
        String xml = "<Root t='crux.SwitchSource'><StackVar VarName='log'>-</StackVar>"
                + "<ScopeItem ScopeName='add' t='crux.SetVar' Name='log'>"
                + "<Value t='crux.AsString' Value='%$log%,%who%/%x%'/></ScopeItem>"
                + "<Target t='crux.ToISource'><Action t='crux.Actions'>"
                + "<Action t='crux.ActionWithParams'><Params " + json("bob") + "/><Action t='crux.NamedIAction' Name='add'/></Action>"
                + "<Action t='crux.ActionWithParams' AddDefaults='N'><Params " + json("cy") + "/>"
                + "<Action t='crux.NamedIAction' Name='add'/></Action>"
                + "</Action></Target>"
                + "<Result t='crux.AsString' Value='%$log%'/></Root>";
        // The first ActionWithParams still sees x=1 from the input next to bob, giving bob/1. With
        // AddDefaults='N', only cy's params are used, so %x% is left unexpanded.
        assertEquals("-,bob/1,cy/%x%",
                LedPrograms.generate(xml, LedData.LedDataParser.parseJson("{\"who\":\"ann\",\"x\":\"1\"}")).getText());
    }

    @Test
    public void namedSourceThatIsAnActionIsReported() {
        String xml = "<Root t='crux.NamedISource' Name='act'><ScopeItem ScopeName='act' t='crux.Actions'/></Root>";
        assertTrue(LedPrograms.generate(xml).isEmpty());
        // An Actions item found where a source is expected yields empty output, and lastError
        // names the scope item.
        assertEquals("Not an ISource at: act", LedPrograms.lastError.message);
    }
}
