/*
 * Checks geo.GeoQuery for the distance in metres between two points, for the formatting of a
 * distance, and for whether a point lies inside a polygon. Points are given as PointA and PointB
 * elements with Lat and Long attributes. The polygon is a JSON list of lat and lng vertices.
 */
package led.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import led.LedPrograms;

/** geo.GeoQuery, distance, format and point in polygon. */
public class GeoQueryTest {

    // A U shape: the notch lat 1..3, lng 1..2 is outside.
    private static final String U = "<Polygon t=\"crux.AsData\" Inline=\"N\" SourceType=\"JSON\" Source='["
            + "{\"lat\":0,\"lng\":0},{\"lat\":0,\"lng\":3},{\"lat\":3,\"lng\":3},{\"lat\":3,\"lng\":2},"
            + "{\"lat\":1,\"lng\":2},{\"lat\":1,\"lng\":1},{\"lat\":3,\"lng\":1},{\"lat\":3,\"lng\":0}]'/>";

    /**
     * Returns the text of the result, so callers compare strings.
     */
    private static String query(String q, String body) {
        return LedPrograms.generate("<Root t=\"geo.GeoQuery\" Query=\"" + q + "\">" + body + "</Root>").getText();
    }

    private static String inU(String lat, String lng) {
        return query("IsInPolygon", "<PointA Lat=\"" + lat + "\" Long=\"" + lng + "\"/>" + U);
    }

    @Test
    public void measuresAndFormatsDistanceBetweenTwoPoints() {
        // Tel Aviv to Jerusalem, about 54 km.
        String meters = query("distance", "<PointA Lat=\"32.0853\" Long=\"34.7818\"/><PointB Lat=\"31.7683\" Long=\"35.2137\"/>");
        // The distance only has to be within 200 metres of 53900, not exact.
        assertTrue(Math.abs(Integer.parseInt(meters) - 53900) < 200);
        // Format takes the result of a nested Distance query. About 53900 metres gives 53km,
        // rounded down rather than to the nearest kilometre.
        assertEquals("53km", LedPrograms.generate("<Root t=\"geo.GeoQuery\" Query=\"Format\">"
                + "<Distance t=\"geo.GeoQuery\" Query=\"Distance\"><PointA Lat=\"32.0853\" Long=\"34.7818\"/>"
                + "<PointB Lat=\"31.7683\" Long=\"35.2137\"/></Distance></Root>").getText());
        assertNull(LedPrograms.lastError);
        // A missing Query is reported.
        LedPrograms.generate("<Root t=\"geo.GeoQuery\"/>");
        // Query is required; without it, the error names the field that had no value.
        assertEquals("null String value for led.geo.GeoQuery$GeoQueryRunner.Query", LedPrograms.lastError.message);
    }

    @Test
    public void formatSwitchesUnitsAtThresholds() {
        // Below 1000 the distance is shown in metres. Up to 99999 it is shown in whole kilometres
        // rounded down, so 1999 gives 1km. At 100000 and above it is far.
        assertEquals("999m", query("Format\" Distance=\"999", ""));
        assertEquals("1km", query("Format\" Distance=\"1999", ""));
        assertEquals("99km", query("Format\" Distance=\"99999", ""));
        assertEquals("far", query("Format\" Distance=\"100000", ""));
    }

    @Test
    public void pointInConcavePolygon() {
        // The first two points lie in the base and in a side arm of the U. The point at lat 2, lng
        // 1.5 falls in the notch, and lat 4 is above the whole shape.
        assertEquals("true", inU("0.5", "1.5"));
        assertEquals("true", inU("2", "0.5"));
        assertEquals("false", inU("2", "1.5"));
        assertEquals("false", inU("4", "1"));
    }
}
