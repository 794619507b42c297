/*
 * Sorts small JSON lists with list.Sort and checks the resulting order for each kind of
 * Comperator. The sort helper joins each row's "s" field, or its text when it has none, with
 * spaces, so a whole order fits in one string.
 */
package led.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import led.LedPrograms;
import led.core.LedData;

/** list.Comperator and list.StringComperator, as list.Sort uses them. */
public class ComparatorTest {

    /**
     * attrs go on the list.Sort element and comperator is appended after its Source, so either may
     * be an empty string.
     */
    private static String sort(String attrs, String comperator, String json) {
        LedData out = LedPrograms.generate("<Root t=\"list.Sort\" " + attrs + ">"
                + "<Source t=\"crux.AsData\" Inline=\"N\" SourceType=\"JSON\" Source='" + json + "'/>"
                + comperator + "</Root>");
        StringBuilder sb = new StringBuilder();
        for (LedData row : out) {
            sb.append(row.getString("s") != null ? row.getString("s") : row.getText()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void sortsRowsByNumericFieldDescending() {
        // Descending by n read as a number: a and d both hold 10 and keep their input order, then
        // 9 (b), then 2.5 (c).
        String rows = "[{\"n\":\"10\",\"s\":\"a\"},{\"n\":\"9\",\"s\":\"b\"},{\"n\":\"2.5\",\"s\":\"c\"},{\"n\":\"10\",\"s\":\"d\"}]";
        assertEquals("a d b c", sort("Ascending=\"N\"", "<Comperator t=\"list.StringComperator\" AsIntegers=\"Y\"/>"
                + "<ComperatorValue t=\"crux.AsString\" Value=\"%n%\"/>", rows));
        assertNull(LedPrograms.lastError);
        // AsIntegers that is no boolean is reported.
        sort("", "<Comperator t=\"list.StringComperator\" AsIntegers=\"maybe\"/>", "[\"b\",\"a\"]");
        assertEquals("null Boolean value for led.list.StringComperator$StringComparison.AsIntegers",
                LedPrograms.lastError.message);
    }

    @Test
    public void stringModeComparesTextAndBaseComperatorKeepsOrder() {
        String nums = "[\"9\",\"10\",\"2\"]";
        // Without a Comperator the values compare as text, so "10" comes before "2" and "9".
        assertEquals("10 2 9", sort("", "", nums));
        assertEquals("2 9 10", sort("", "<Comperator t=\"list.StringComperator\" AsIntegers=\"Y\"/>", nums));
        // Without t the Comperator is led.list.Comperator: every pair is equal, the sort is stable.
        assertEquals("9 10 2", sort("", "<Comperator AsIntegers=\"Y\"/>", nums));
    }
}
