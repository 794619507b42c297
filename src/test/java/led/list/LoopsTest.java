package led.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import led.LedPrograms;
import led.core.LedData;

/** Loops, crux.While (with MaxIterations) and list.Foreach. */
public class LoopsTest {

    private static final String ROWS = "<Source t=\"crux.AsData\" Inline=\"N\" SourceType=\"JSON\" "
            + "Source='[{\"v\":\"a\",\"keep\":\"y\"},{\"v\":\"b\"},{\"v\":\"c\",\"keep\":\"y\"}]'/>";

    /** A While that adds one to i while i is not 3, at most max times, and returns i. */
    private static String countTo3(String max) {
        return LedPrograms.generate("<Root t=\"crux.While\" MaxIterations=\"" + max + "\">"
                + "<StackVar VarName=\"i\">0</StackVar>"
                + "<Condition t=\"is.Not\"><Condition t=\"is.Equal\" Source=\"%$i%\" To=\"3\"/></Condition>"
                + "<Do t=\"crux.SetVar\" Name=\"i\"><Value t=\"math.IntegerOperation\" Operator=\"inc\" Operand1=\"%$i%\"/></Do>"
                + "<Result t=\"crux.AsString\" Value=\"%$i%\"/></Root>").getText();
    }

    @Test
    public void whileCountsAndForeachMapsFiltersAndAggregates() throws Exception {
        assertEquals("3", countTo3("10"));
        // Rows without "keep" are dropped; Original is the row, x comes from the passed input.
        LedData out = LedPrograms.generate("<Root t=\"list.Foreach\">" + ROWS
                + "<Via t=\"list.XPath\" Path=\"keep\" RemoveEmpty=\"Y\"/>"
                + "<Via t=\"crux.AsString\" Value=\"%$Original/v%%x%\"/>"
                + "<Aggregator t=\"list.Concat\" Separator=\",\"/></Root>",
                LedData.LedDataParser.parseXml("<I x=\"7\"/>"));
        assertEquals("a7,c7", out.getText());
        assertNull(LedPrograms.lastError);
        // A Condition that is no boolean is reported.
        LedPrograms.generate("<Root t=\"crux.While\" Condition=\"perhaps\"/>");
        assertEquals("null Boolean value for led.crux.While$WhileNode.Condition", LedPrograms.lastError.message);
    }

    @Test
    public void maxIterationsCapsTheLoop() {
        assertEquals("2", countTo3("2"));
        assertEquals("0", countTo3("0"));
        assertEquals("3", countTo3("-1"));
    }

    @Test
    public void foreachWithoutPassParamsOrOriginalKeepsItemsAlone() throws Exception {
        // Each Via gets only the previous output: no input merged in, no Original declared.
        LedData out = LedPrograms.generate("<Root t=\"list.Foreach\" PassParams=\"N\" OriginalVar=\"N\">" + ROWS
                + "<Via t=\"crux.AsString\" Value=\"%v%%x%%$Original%\"/></Root>",
                LedData.LedDataParser.parseXml("<I x=\"7\"/>"));
        assertEquals(3, out.size());
        assertEquals("b%x%%$Original%", out.getChild(1).getText());
    }
}
