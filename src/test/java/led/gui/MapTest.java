/*
 * Starts a program with a map and reads the map's state through MapProbe. map() collects the
 * GoogleMap of every SupportMapFragment and expects exactly one. markers() turns each marker into
 * a sorted "snippet @ lat,lng" string. The test checks that markers and camera set before the map
 * was ready appear afterwards, that the camera bounds follow from the requested distance, and that
 * the program's buttons move and remove markers.
 */
package led.gui;

import static led.gui.Screen.idle;
import static led.gui.Screen.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapProbe;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.c;

import android.support.v4.app.Fragment;
import android.view.View;

import led.android.LedApp;
import led.android.clubsaul.ClubSaulActivity;

/** A map with markers added, moved and removed, and its camera set. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    private static GoogleMap map(ClubSaulActivity activity) {
        final List<GoogleMap> maps = new ArrayList<GoogleMap>();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SupportMapFragment) {
                ((SupportMapFragment) fragment).getMapAsync(maps::add);
            }
        }
        // Idling 10 ms lets the main looper run the pending map callbacks before the count is
        // checked.
        idle(10);
        assertEquals(1, maps.size());
        return maps.get(0);
    }

    private static List<String> markers(GoogleMap map) {
        List<String> found = new ArrayList<String>();
        for (c marker : MapProbe.markers(map)) {
            // The U+200E left-to-right mark is stripped from the snippet so the expected strings
            // can be written in plain text.
            found.add(marker.snippet.replace("\u200e", "") + " @ " + marker.position.latitude + "," + marker.position.longitude);
        }
        // Sorting makes the comparison independent of the order in which the probe lists the
        // markers.
        java.util.Collections.sort(found);
        return found;
    }

    @Test
    public void mapShowsMarkersMovesAndRemovesThemAndSetsItsCamera() {
        ActivityController<ClubSaulActivity> app = LedApp.start("j34.led");
        // Idling 100 ms lets the program's startup steps run before the map is fetched.
        idle(100);
        // Markers and camera set before the map was ready are placed once it shows.
        GoogleMap map = map(app.get());
        assertEquals(Arrays.asList("North shop @ 32.1,34.8", "South shop @ 32.0,34.7"), markers(map));
        // A Distance of 22170.4 m spans 0.2 degrees of latitude around the centre.
        LatLngBounds camera = MapProbe.camera(map);
        // The bounds run from 31.95 to 32.15, 0.1 degrees either side of the centre latitude
        // 32.05.
        assertEquals(31.95, camera.southwest.latitude, 1e-9);
        assertEquals(32.15, camera.northeast.latitude, 1e-9);
        assertEquals(34.75, camera.southwest.longitude, 1e-9);
        assertTrue(MapProbe.myLocationEnabled(map));

        View root = app.get().getWindow().getDecorView();
        withText(root, "Move north").performClick();
        // Move north shifts only the north shop, by 0.1 in each coordinate: from 32.1,34.8 to
        // 32.2,34.9.
        assertEquals(Arrays.asList("North shop @ 32.2,34.9", "South shop @ 32.0,34.7"), markers(map));
        withText(root, "Close south").performClick();
        // Close south removes the south marker and leaves the north one where it was moved.
        assertEquals(Arrays.asList("North shop @ 32.2,34.9"), markers(map));
    }
}
