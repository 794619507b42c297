/*
 * Runs small LED programs through LedPrograms.generate, checks the text each conversion step
 * gives, and then checks that LedPrograms.lastError stayed null. Each program is an XML string in
 * which named ScopeItem children are placed into a parent string through %{name}% placeholders.
 * Inside the strings, %name% reads a field of the input data and %$var% reads a stack variable.
 * The json helper supplies the attributes of a non-inline JSON data source so the literals stay
 * short.
 */
package led.crux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import led.LedPrograms;
import led.core.LedData;

/** crux.ToJSON, ToString, ToXml, BuildXml, XmlPart, FromData, EscapeString, str.HtmlToXml. */
public class ConversionTest {

    /**
     * Builds attribute text rather than a whole element, so callers can wrap it in any tag name.
     * The JSON sits inside single quotes, so it must not contain a single quote itself.
     */
    private static String json(String text) {
        return "t='crux.AsData' SourceType='JSON' Inline='N' Source='" + text + "'";
    }

    @Test
    public void convertsDataToJsonXmlAndText() {
        // The root joins eight named results with bars, in the same order the assertion lists
        // them. The xml item turns each string field of the object into an attribute and each
        // array item into a repeated child element.
        String xml = "<Root t='crux.AsString' Value='%{json}%|%{str}%|%{xml}%|%{build}%|%{esc}%|%{list}%|%{none}%|%{html}%'>"
                + "<ScopeItem ScopeName='src' " + json("{\"a\":\"1\",\"b\":[\"x\",\"y\"]}") + "/>"
                + "<ScopeItem ScopeName='json' t='crux.ToJSON'><Source t='crux.NamedISource' Name='src'/></ScopeItem>"
                + "<ScopeItem ScopeName='str' t='crux.ToString' Source='hi %name%'/>"
                + "<ScopeItem ScopeName='xml' t='crux.ToXml' MainTag='root'><Source t='crux.NamedISource' Name='src'/></ScopeItem>"
                + "<ScopeItem ScopeName='build' t='crux.ToXml'><Source t='crux.BuildXml' TagName='list'>"
                + "<Root " + json("{\"title\":\"T\"}") + "/>"
                + "<Level TagName='item'><Nodes " + json("[\"p\",\"q\"]") + "/></Level></Source></ScopeItem>"
                + "<ScopeItem ScopeName='esc' t='crux.EscapeString'><Source t='crux.AsString' Value='5%&amp;' Expand='0'/></ScopeItem>"
                + "<ScopeItem ScopeName='list' t='crux.ToJSON'><Source t='crux.FromData' AsList='True'>"
                + "<Source " + json("[\"p\",\"q\"]") + "/></Source></ScopeItem>"
                // harmless mistake: an empty Source gives an empty list
                + "<ScopeItem ScopeName='none' t='crux.ToJSON'><Source t='crux.FromData' AsList='True'>"
                + "<Source t='crux.AsString' Value=''/></Source></ScopeItem>"
                // str.HtmlToXml converts nothing: it always gives the text <failed/>
                + "<ScopeItem ScopeName='html' t='str.HtmlToXml'/>"
                + "</Root>";
        // The input data {name: ann} is what %name% in the str item reads, which gives hi ann. In
        // the esc item, the text 5%& comes back with its percent sign escaped as &per;.
        assertEquals("{\"a\":\"1\",\"b\":[\"x\",\"y\"]}|hi ann|<root a=\"1\"><b>x</b><b>y</b></root>"
                + "|<list title=\"T\"><item>p</item><item>q</item></list>|5&per;&|[\"p\",\"q\"]|[]|<failed/>",
                LedPrograms.generate(xml, LedData.LedDataParser.parseJson("{\"name\":\"ann\"}")).getText());
        assertNull(LedPrograms.lastError);
    }

    @Test
    public void buildXmlNestsEveryLevelUnderEachNode() {
        String xml = "<Root t='crux.SwitchSource'><StackVar VarName='v'>kept</StackVar>"
                + "<ScopeItem ScopeName='two' t='crux.ToXml'><Source t='crux.BuildXml' TagName='t'><Root t='crux.AsString' Value=''/>"
                + "<Level TagName='a'><Nodes " + json("[\"1\",\"2\"]") + "/></Level>"
                + "<Level TagName='b'><Nodes " + json("[\"z\"]") + "/></Level></Source></ScopeItem>"
                + "<Result t='crux.AsString' Value='%{two}% %$v%'/></Root>";
        // With two levels, each node of level a gets a full copy of level b under it, so both a
        // nodes hold the single b node. The empty Root source leaves t without attributes, and the
        // stack variable v can still be read after the item runs.
        assertEquals("<t><a><b>z</b></a><a><b>z</b></a></t> kept", LedPrograms.generate(xml).getText());
        assertNull(LedPrograms.lastError);
    }

    @Test
    public void toJsonAppliesDataTypes() {
        String xml = "<Root t='crux.ToJSON'><Source " + json("{\"n\":\"2.50\",\"f\":\"yes\",\"s\":\"7\",\"ms\":\"3000000000\",\"l\":[\"1\",\"2\"]}") + "/>"
                + "<DataTypes " + json("{\"n\":\"Number\",\"f\":\"Boolean\",\"ms\":\"Number\",\"l\":[\"Number\"]}") + "/></Root>";
        String out = LedPrograms.generate(xml).getText();
        // DataTypes maps keys to types: n becomes the number 2.5 with its trailing zero dropped,
        // and f turns yes into true. The key s has no type, so it stays a string.
        assertTrue(out, out.contains("\"n\":2.5") && out.contains("\"f\":true") && out.contains("\"s\":\"7\""));
        // a whole number beyond int range, and each item under a one-element list type
        assertTrue(out, out.contains("\"ms\":3000000000") && out.contains("\"l\":[1,2]"));
    }
}
