/*
 * Checks data sources and literals by running small LED programs, written as XML strings, through
 * LedPrograms.generate and reading fields of the LedData it returns. The cases cover merging
 * several sources into one result, inline Data kept literal unless ProcessString is set, and
 * AsString values expanded one level per pass; LedPrograms.lastError shows whether a run recorded
 * a failure.
 */
package led.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import led.LedPrograms;
import led.core.LedData;

/** Data sources and literals (crux.AsInput, AsData, AsString, types.WrapSource, CombineDatas). */
public class DataSourcesTest {

    /**
     * Parses an XML string into LedData to act as a program's input; a parse failure propagates
     * out and fails the test.
     */
    private static LedData xml(String s) throws Exception {
        return LedData.LedDataParser.parseXml(s);
    }

    @Test
    public void combinesInlineJsonXmlAndInputSources() throws Exception {
        // The last source holds broken XML: it is reported, the sources before it still combine.
        LedData out = LedPrograms.generate("<Root t=\"types.CombineDatas\">"
                + "<Source t=\"crux.AsData\"><Data><A>1</A></Data></Source>"
                + "<Source t=\"crux.AsData\" Inline=\"N\" SourceType=\"JSON\" Source='{\"b\":\"2\"}'/>"
                + "<Source t=\"crux.AsData\" Inline=\"N\" SourceType=\"XML\" Source=\"&lt;R&gt;&lt;c&gt;3&lt;/c&gt;&lt;/R&gt;\"/>"
                + "<Source t=\"types.WrapSource\"><Source t=\"crux.AsInput\"/></Source>"
                + "<Source t=\"crux.AsData\" Inline=\"N\" SourceType=\"XML\" Source=\"&lt;R&gt;&lt;x&gt;&lt;/R&gt;\"/>"
                + "</Root>", xml("<I><z>9</z></I>"));
        // Each key comes from a different source: A from nested Data, b from JSON text, c from
        // escaped XML text, z from the program input passed through WrapSource and AsInput.
        assertEquals("1", out.getString("A"));
        assertEquals("2", out.getString("b"));
        assertEquals("3", out.getString("c"));
        assertEquals("9", out.getString("z"));
        // Only the message prefix is checked, so any text after it may vary.
        assertTrue(LedPrograms.lastError.message.startsWith("Failed to convert xml string to data"));
    }

    @Test
    public void inlineDataIsLiteralUnlessProcessString() {
        // String.format turns %% into %, so the Data holds the literal %$who% and %s takes the
        // optional attribute.
        String prog = "<Root t=\"crux.AsData\" %s><StackVar VarName=\"who\">World</StackVar><Data><P>%%$who%%</P></Data></Root>";
        // With no attribute the text comes back unchanged even though who is set.
        assertEquals("%$who%", LedPrograms.generate(String.format(prog, "")).getString("P"));
        assertEquals("World", LedPrograms.generate(String.format(prog, "ProcessString=\"Y\"")).getString("P"));
    }

    @Test
    public void asStringExpandsPerPassAndSerializesNamedData() {
        // tpl holds "Hi %$who%" unexpanded; each Expand pass resolves one level.
        String prog = "<Root t=\"crux.AsString\" Value=\"%%$tpl%%\" Expand=\"%d\"><StackVar VarName=\"who\">World</StackVar>"
                + "<StackVar VarName=\"tpl\" t=\"crux.AsString\" Value=\"Hi %%$who%%\" Expand=\"0\"/></Root>";
        // One pass resolves %$tpl% to the stored text Hi %$who%; with Expand=2 a second pass
        // replaces %$who% with World.
        assertEquals("Hi %$who%", LedPrograms.generate(String.format(prog, 1)).getText());
        assertEquals("Hi World", LedPrograms.generate(String.format(prog, 2)).getText());
        // Without Value the node named by DataName is written as XML, then expanded.
        assertEquals("<D><q>World</q></D>", LedPrograms.generate("<Root t=\"crux.AsString\" DataName=\"D\">"
                + "<StackVar VarName=\"who\">World</StackVar><D><q>%$who%</q></D></Root>").getText());
        assertNull(LedPrograms.lastError);
    }
}
