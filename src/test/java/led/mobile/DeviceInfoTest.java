/*
 * Starts the j52.led app under Robolectric with faked build names and a faked ANDROID_ID, taps a
 * button and checks the app variables the program fills from them.
 */
package led.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import android.provider.Settings;
import android.view.View;

import led.android.LedApp;
import led.android.clubsaul.ClubSaulActivity;
import led.gui.Screen;

/** A LED program reads the device's model, device and maker names and its ANDROID_ID. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @Test
    public void programReadsDeviceInfoAndUid() {
        ShadowBuild.setModel("Pixel 8");
        ShadowBuild.setDevice("shiba");
        ShadowBuild.setManufacturer("Google");
        ActivityController<ClubSaulActivity> app = LedApp.start("j52.led");
        View root = app.get().getWindow().getDecorView();
        // ANDROID_ID is written after start-up but before the tap, so the asserts pass only if the
        // program reads it at tap time; device is still unset before the tap.
        Settings.Secure.putString(app.get().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertNull(LedApp.appVariable("device"));

        Screen.click(root, "Who am I");

        // The model, device and maker names are joined by spaces.
        assertEquals("Pixel 8 shiba Google", LedApp.appVariable("device"));
        assertEquals("9774d56d682e549c", LedApp.appVariable("uid"));
    }
}
