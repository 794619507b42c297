/*
 * Exercises the list.* nodes on a shared three-row JSON source and on generated number and string
 * lists, checking the sizes, orders and texts of the results. The texts helper turns a result list
 * into one space-separated string made of each item's "s" field, or its text when it has none.
 */
package led.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import led.LedPrograms;
import led.core.LedData;

/** list.Filter, Sort, GroupBy, Count, Flatten, CopiesOf, IntoChunks, Join, Union, XPath, GenNumbers, GenStrings. */
public class ListsTest {

    /**
     * Rows x, y and z: x and z are in group a and y is in group b; their first tags are b, a and
     * c.
     */
    private static final String ROWS = "<Source t=\"crux.AsData\" Inline=\"N\" SourceType=\"JSON\" Source='["
            + "{\"s\":\"x\",\"g\":\"a\",\"tags\":[\"b\",\"z\"]},{\"s\":\"y\",\"g\":\"b\",\"tags\":[\"a\",\"c\"]},"
            + "{\"s\":\"z\",\"g\":\"a\",\"tags\":[\"c\"]}]'/>";

    private static String texts(LedData list) {
        StringBuilder sb = new StringBuilder();
        for (LedData item : list) {
            sb.append(item.getString("s") != null ? item.getString("s") : item.getText()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void filtersGroupsAndCountsRows() {
        // Filter keeps the rows whose g is a (x and z), so Count gives 2.
        assertEquals("2", LedPrograms.generate("<Root t=\"list.Count\"><Source t=\"list.Filter\">" + ROWS
                + "<Condition t=\"is.Equal\" Source=\"%g%\" To=\"a\"/></Source></Root>").getText());
        // GroupBy keys the result by each row's g and runs the Aggregator once per group: a holds
        // two rows, b holds one.
        LedData groups = LedPrograms.generate("<Root t=\"list.GroupBy\" By=\"%g%\">" + ROWS
                + "<Aggregator t=\"list.Count\"/></Root>");
        assertEquals("2", groups.getString("a"));
        assertEquals("1", groups.getString("b"));
        assertNull(LedPrograms.lastError);
        // Without By every row is reported and lands under "".
        LedPrograms.generate("<Root t=\"list.GroupBy\">" + ROWS + "</Root>");
        assertEquals("null String value for led.list.GroupBy$GroupByNode.By", LedPrograms.lastError.message);
    }

    @Test
    public void sortUsesFirstItemOfListValuedComperatorValue() {
        // Each row's value is its tags list; rows are ordered by the first tag.
        assertEquals("y x z", texts(LedPrograms.generate("<Root t=\"list.Sort\">" + ROWS
                + "<ComperatorValue t=\"list.XPath\" Path=\"tags\"/></Root>")));
    }

    @Test
    public void filterOnlyFirstReturnsOneItemOrPair() {
        // In this format string the first %s is ReturnWithIndex and the second is the value that
        // To compares with; %%g%% comes out as %g%, the field reference.
        String prog = "<Root t=\"list.Filter\" OnlyFirst=\"Y\" ReturnWithIndex=\"%s\">" + ROWS
                + "<Condition t=\"is.Equal\" Source=\"%%g%%\" To=\"%s\"/></Root>";
        assertEquals("x", LedPrograms.generate(String.format(prog, "N", "a")).getString("s"));
        // With ReturnWithIndex the match comes back as a pair: y's index 1 first, then the row
        // itself.
        LedData pair = LedPrograms.generate(String.format(prog, "Y", "b"));
        assertEquals("1", pair.getChild(0).getText());
        assertEquals("y", pair.getChild(1).getString("s"));
        // No row has g equal to q, so the result is empty.
        assertTrue(LedPrograms.generate(String.format(prog, "N", "q")).isEmpty());
    }

    @Test
    public void chunksJoinsAndUnionsKeepTheirShapes() {
        // The numbers up to 5, cut into chunks of two, give three chunks of sizes 2, 2 and 1.
        String chunks = "<Source t=\"list.IntoChunks\" Size=\"2\"><Source t=\"list.GenNumbers\" To=\"5\"/></Source>";
        // ZeroLevel leaves the one source whole, so its first child is the chunk list itself.
        // TwoLevel lays all five numbers side by side. The default gives the three chunks.
        LedData c = LedPrograms.generate("<Root t=\"list.Union\" UnionType=\"ZeroLevel\">" + chunks + "</Root>").getChild(0);
        assertEquals("3 2 1", c.size() + " " + c.getChild(1).size() + " " + c.getChild(2).size());
        assertEquals(5, LedPrograms.generate("<Root t=\"list.Union\" UnionType=\"TwoLevel\">" + chunks + "</Root>").size());
        assertEquals(3, LedPrograms.generate("<Root t=\"list.Union\">" + chunks + "</Root>").size());
        // Join stops at the shortest source.
        LedData joined = LedPrograms.generate("<Root t=\"list.Join\"><Source t=\"list.GenNumbers\" From=\"1\" To=\"9\" Jump=\"4\"/>"
                + "<Source t=\"list.GenStrings\" Count=\"2\" Length=\"3\"/></Root>");
        // GenNumbers yields 1, 5 and 9 but only two strings are made, so Join yields two pairs;
        // the second pair holds 5 and the second string.
        assertEquals(2, joined.size());
        assertEquals("5 AA1", texts(joined.getChild(1)));
        // To below From, or a Jump of 0, gives an empty list.
        for (String range : new String[]{"From=\"5\" To=\"1\"", "To=\"3\" Jump=\"0\""}) {
            assertEquals(0, LedPrograms.generate("<Root t=\"list.GenNumbers\" " + range + "/>").size());
            assertNull(LedPrograms.lastError);
        }
    }

    @Test
    public void flattenUnwrapsSingleListsAndCopiesRepeatSource() {
        // A single copy of q, put into a chunk and then flattened, comes back as the plain text q.
        assertEquals("q", LedPrograms.generate("<Root t=\"list.Flatten\"><Source t=\"list.IntoChunks\">"
                + "<Source t=\"list.CopiesOf\"><Source t=\"crux.AsString\" Value=\"q\"/></Source></Source></Root>").getText());
        assertEquals("q q q", texts(LedPrograms.generate("<Root t=\"list.CopiesOf\" Count=\"3\"><Source t=\"crux.AsString\" Value=\"q\"/></Root>")));
    }

    @Test
    public void xpathSelectsAcrossAndByIndex() {
        assertEquals("x y z", texts(LedPrograms.generate("<Root t=\"list.XPath\" Path=\"*/s\">" + ROWS + "</Root>")));
        assertEquals("y", LedPrograms.generate("<Root t=\"list.XPath\" Path=\"s[1]\">" + ROWS + "</Root>").getText());
    }
}
