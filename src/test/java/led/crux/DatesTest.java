/*
 * Checks each crux.DateQuery operation, and crux.FormatDate, against one fixed input date,
 * 15.03.2024 13:05:00, which %.% reads as the current data. The named results are joined with bars
 * and split apart again, so each one can be asserted by its position.
 */
package led.crux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import led.LedPrograms;
import led.core.LedData;

/** Every crux.DateQuery operation and crux.FormatDate. */
public class DatesTest {

    /**
     * Wraps one query as a named ScopeItem so the root can refer to it by %{name}%.
     */
    private static String query(String name, String attrs) {
        return "<ScopeItem ScopeName='" + name + "' t='crux.DateQuery' " + attrs + "/>";
    }

    @Test
    public void queriesAndFormatsDates() {
        String xml = "<Root t='crux.AsString' Value='%{dow}%|%{hour}%|%{cmp}%|%{local}%|%{plus}%|%{fmt}%|%{bad}%|%{now}%'>"
                + query("dow", "Operation='DayOfWeek' DateTime='%.%'")
                + query("hour", "Operation='HOUR' DateTime='%.%' TimeZone='Europe/Warsaw'")
                + query("cmp", "Operation='Compare' DateTime='%.%' OtherDateTime='16/03/2024'")
                + query("local", "Operation='DateFromLocalDate' LocalDateTime='15.03.2024 13:05:00' TimeZone='Europe/Warsaw'")
                + query("plus", "Operation='DateWithOffset' DateTime='%.%' Seconds='90.5'")
                // harmless mistake: an unknown operation gives empty data, left unexpanded
                + query("bad", "Operation='Yesterday' DateTime='%.%'")
                + query("now", "Operation='Now'")
                + "<ScopeItem ScopeName='fmt' t='crux.FormatDate' Format='yyyy-MM-dd HH:mm' TimeZone='America/New_York'/>"
                + "</Root>";
        String[] out = LedPrograms.generate(xml, LedData.fromObject("15.03.2024 13:05:00")).getText().split("\\|");
        assertNull(LedPrograms.lastError);
        // 15 March 2024 is a Friday, and the expected 6 counts Sunday as day 1.
        assertEquals("6", out[0]);
        // 13:05 read as UTC is 14:05 in Warsaw, which is on UTC+1 in mid-March, so the hour is 14.
        assertEquals("14", out[1]);
        // The input date is one day before 16/03/2024, so Compare gives -1. OtherDateTime is
        // written in a different day/month/year layout.
        assertEquals("-1", out[2]);
        // The local time 13:05 in Warsaw is 12:05 UTC, one hour earlier.
        assertEquals("15.03.2024 12:05:00", out[3]);
        // Adding 90.5 seconds to 13:05:00 gives 13:06:30; the half second does not appear in the
        // output.
        assertEquals("15.03.2024 13:06:30", out[4]);
        // New York was already on UTC-4 after its March clock change, so 13:05 UTC formats as
        // 09:05.
        assertEquals("2024-03-15 09:05", out[5]);
        assertEquals("%{bad}%", out[6]);
        assertTrue(out[7].matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void fieldsAreReadInTheGivenZone() {
        String xml = "<Root t='crux.AsString' Value='%{utc}%,%{tokyo}%'>"
                + query("utc", "Operation='DayOfWeek' DateTime='%.%'")
                + query("tokyo", "Operation='DayOfWeek' DateTime='%.%' TimeZone='Asia/Tokyo'") + "</Root>";
        // 23:30 UTC on Friday is 08:30 on Saturday in Tokyo (UTC+9), so the day number moves from
        // 6 to 7.
        assertEquals("6,7", LedPrograms.generate(xml, LedData.fromObject("15.03.2024 23:30:00")).getText());
    }

    @Test
    public void unreadableDateIsReportedAndFormatFallsBackToEpoch() {
        String xml = "<Root t='crux.DateQuery' Operation='Hour' DateTime='soon'/>";
        // An unreadable DateTime makes Hour give 0 and records an error. FormatDate given the same
        // text formats the epoch instead, and records no error.
        assertEquals("0", LedPrograms.generate(xml).getText());
        assertTrue(LedPrograms.lastError.message.startsWith("null Date value for"));
        xml = "<Root t='crux.FormatDate' Format='yyyy' TimeZone='UTC'/>";
        assertEquals("1970", LedPrograms.generate(xml, LedData.fromObject("soon")).getText());
        assertNull(LedPrograms.lastError);
    }
}
