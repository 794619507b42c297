/*
 * Drives the j51.led app's "Take a picture" button under Robolectric, with a fake camera app
 * registered for ACTION_IMAGE_CAPTURE. It checks the started intent, the permission answers and
 * the upload. The test plays the camera app by writing bytes to the file the output uri names,
 * then delivering the activity result. Uploads go to a folder under the JUnit temporary folder,
 * set through the aws.s3.localRoot system property and cleared after each test. The picture name
 * told to the program also names the uploaded file.
 */
package led.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import led.android.LedApp;
import led.android.clubsaul.ClubSaulActivity;
import led.gui.Screen;

/** A picture taken by the device's camera app is uploaded and the LED program told its name. */
@RunWith(RobolectricTestRunner.class)
public class TakePictureTest {

    /**
     * Gives each test its own temporary folder; its s3 subfolder serves as the local upload root.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Static, so every test in the process uses the same storage directory.
     */
    private static Path storage;

    @Before
    public void deviceWithACameraApp() throws Exception {
        Taps.freshPreferences();
        // Points uploads at a fresh local folder for this test; noBucket clears the property again
        // so no later test inherits it.
        System.setProperty("aws.s3.localRoot", folder.newFolder("s3").getAbsolutePath());
        // as on a device, the public folders are in the external storage; one storage for the
        // process, as FileProvider keeps the roots it found
        if (storage == null) {
            storage = Files.createTempDirectory("sdcard");
        }
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        // A made-up camera activity with an IMAGE_CAPTURE filter in the default category, so the
        // app's capture intent resolves to it.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addIntentFilterForActivity(camera, capture);
    }

    @After
    public void noBucket() {
        System.clearProperty("aws.s3.localRoot");
    }

    @Test
    public void pictureIsUploadedToTheBucketAndItsNameReachesTheProgram() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<ClubSaulActivity> app = LedApp.start("j51.led");
        View root = app.get().getWindow().getDecorView();
        Screen.click(root, "Take a picture");

        ShadowActivity.IntentForResult started = shadowOf(app.get()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        // 12 is the request code the app uses when it starts the camera.
        assertEquals(12, started.requestCode);
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output uri is served under the app's FileProvider authority.
        assertEquals("led.android.clubsaul.provider", output.getAuthority());

        // the camera app writes the picture to the file that the uri names
        assertEquals("public_pictures", output.getPathSegments().get(0));
        byte[] jpeg = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 1, 2, 3, (byte) 0xff, (byte) 0xd9};
        // The first segment public_pictures maps to the Pictures folder of the external storage,
        // so writing there stands for the camera app saving its picture.
        Files.write(storage.resolve("Pictures").resolve(output.getLastPathSegment()), jpeg);
        // RESULT_OK comes with no data intent; the picture is found through the output file the
        // app chose.
        shadowOf(app.get()).receiveResult(started.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();

        String name = LedApp.appVariable("picture");
        assertNotNull(name);
        // The upload lands under camera_uploads as the told name plus .jpeg.
        File uploaded = new File(folder.getRoot(), "s3/applications-files/loc-42/camera_uploads/" + name + ".jpeg");
        // The upload finishes off the test thread, so the test polls up to 100 times at 50 ms
        // (about five seconds) until the file holds as many bytes as were written, idling the main
        // looper each time.
        for (int i = 0; i < 100 && uploaded.length() < jpeg.length; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertArrayEquals(jpeg, Files.readAllBytes(uploaded.toPath()));
    }

    @Test
    public void cancelledPictureIsNeitherUploadedNorTold() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<ClubSaulActivity> app = LedApp.start("j51.led");
        View root = app.get().getWindow().getDecorView();
        Screen.click(root, "Take a picture");
        ShadowActivity.IntentForResult started = cameraIntent(app);
        shadowOf(app.get()).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertNull(LedApp.appVariable("picture"));
        // A cancelled capture creates not even the upload folder.
        assertFalse(new File(folder.getRoot(), "s3/applications-files").exists());
    }

    @Test
    public void cameraAndStoragePermissionAnswers() {
        Application application = RuntimeEnvironment.getApplication();
        ActivityController<ClubSaulActivity> app = LedApp.start("j51.led");
        View root = app.get().getWindow().getDecorView();
        int denied = PackageManager.PERMISSION_DENIED;
        int granted = PackageManager.PERMISSION_GRANTED;
        Screen.click(root, "Take a picture");
        // Both permissions are asked in one request, camera first, and the answers below follow
        // that order.
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(app.get()).getLastRequestedPermission().requestedPermissions);
        Taps.answer(app, 2, denied, denied);
        assertNull(LedApp.appVariable("denied"));
        Screen.click(root, "Take a picture");
        Taps.answer(app, 2, denied, denied);
        // A second denial of both permissions reports the combined denial.
        assertEquals("CAMERA_STORAGE_DENIED", LedApp.appVariable("denied"));

        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Screen.click(root, "Take a picture");
        Taps.answer(app, 2, denied, granted);
        Screen.click(root, "Take a picture");
        Taps.answer(app, 2, denied, granted);
        // With camera denied and storage granted, the second time reports only the camera, and no
        // camera intent is started.
        assertEquals("CAMERA_DENIED", LedApp.appVariable("denied"));
        assertNull(cameraIntent(app));

        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        Screen.click(root, "Take a picture");
        // With both permissions granted the tap starts the camera at once, with no request to
        // answer.
        assertNotNull(cameraIntent(app));
    }

    /** The camera intent among the activities the app started since last asked, or null. */
    static ShadowActivity.IntentForResult cameraIntent(ActivityController<ClubSaulActivity> app) {
        ShadowActivity.IntentForResult started;
        // Each call to getNextStartedActivityForResult removes the entry it returns, so intents
        // skipped here are gone for later calls.
        while ((started = shadowOf(app.get()).getNextStartedActivityForResult()) != null) {
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(started.intent.getAction())) {
                return started;
            }
        }
        return null;
    }
}
