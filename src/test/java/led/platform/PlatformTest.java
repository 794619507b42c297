/*
 * Runs LED programs in an app started under Robolectric and checks what the platform nodes return.
 * platform.QueryVersion reports a data node of fields about the running app. platform.GetFilePath
 * turns a Path or a CompiledPath attribute into a file path.
 */
package led.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import led.LedPrograms;
import led.android.clubsaul.ClubSaulActivity;
import led.core.LedData;

/** platform.QueryVersion and platform.GetFilePath in the started app. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {

    @Test
    public void reportsVersionOfTheStartedApp() {
        // setup() takes the activity through create, start and resume, so the version is queried
        // from a running app.
        ClubSaulActivity app = Robolectric.buildActivity(ClubSaulActivity.class).setup().get();
        LedData version = LedPrograms.generate("<Root t=\"platform.QueryVersion\"/>");
        assertEquals("Android", version.getString("Platform"));
        assertEquals(app.getPackageName(), version.getString("BundleName"));
        assertEquals("Club Saul", version.getString("TargetIdentifier"));
        assertEquals("11", version.getString("CoreVersion"));
        assertEquals("N", version.getFirstNode("ExtraData").getString("AccessibilityVoiceOverEnabled"));
        // A null lastError means no evaluation above reported a failure.
        assertNull(LedPrograms.lastError);
    }

    @Test
    public void filePathTakesPathOrCompiledPathAlone() {
        // The separator is read at run time, so the suffix checks pass on any host file system.
        String s = File.separator;
        // The app's path resolver puts APP_DATA under the app's files folder.
        String path = LedPrograms.generate("<Root t=\"platform.GetFilePath\" Path=\"APP_DATA/x.txt\"/>").getText();
        assertTrue(path.startsWith(RuntimeEnvironment.getApplication().getFilesDir().getPath()));
        // APP_DATA/x.txt resolves to temp/data/x.txt below the files folder.
        assertTrue(path.endsWith(s + "temp" + s + "data" + s + "x.txt"));
        assertTrue(LedPrograms.generate("<Root t=\"platform.GetFilePath\" CompiledPath=\"a/b/c.xml\"/>").getText()
                .endsWith(s + "." + s + "Compiled" + s + "a_b_c.led"));
        assertNull(LedPrograms.lastError);
    }
}
