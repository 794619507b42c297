/*
 * Drives the j50.led app's Scan button under Robolectric and checks the scanned text, the dialog
 * and the camera afterwards. The camera preview callback is fed NV21 frames built by frame, with
 * or without a QR code drawn in. ShadowSurfaceViewWithSurface, installed by @Config for every
 * SurfaceView, gives the preview a holder with a real Surface so the preview can start. The
 * surface must be reported changed before frames are fed, as previewing begins only then. camera
 * reads ScanDialog's private camera field by reflection.
 */
package led.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import led.android.LedApp;
import led.android.clubsaul.ClubSaulActivity;
import led.gui.Screen;

/** A camera preview frame holding a QR code is decoded and its text reaches the LED program. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScanTest.ShadowSurfaceViewWithSurface.class)
public class ScanTest {

    /** Robolectric's surface holder has no Surface; the device's has one once the view is laid out. */
    @Implements(SurfaceView.class)
    public static class ShadowSurfaceViewWithSurface extends ShadowSurfaceView {
        /**
         * One holder per shadowed view, returned by both getHolder and getFakeSurfaceHolder, so
         * the callbacks the preview registers are the ones emitSurfaceChanged later calls; its
         * Surface is backed by SurfaceTexture 0.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            private final Surface surface = new Surface(new SurfaceTexture(0));

            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }

        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() {
            return holder;
        }
    }

    /** A grey (Y plane) camera frame of the given size; with text, a QR code of it in the middle. */
    static byte[] frame(int width, int height, String text) throws Exception {
        // An NV21 frame holds width*height Y bytes followed by half as many interleaved chroma
        // bytes; 640x480, for example, gives 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // Every byte starts at 0xff, so the Y plane is white; the chroma bytes are never written
        // again.
        Arrays.fill(frame, (byte) 0xff);
        if (text != null) {
            // The code spans three quarters of the shorter side and is centred; at 640x480 it is
            // 360 pixels wide, with left 140 and top 60.
            int side = Math.min(width, height) * 3 / 4;
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            int left = (width - side) / 2;
            int top = (height - side) / 2;
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    if (code.get(x, y)) {
                        // Dark modules set Y to 0; since top+y stays below height, only the Y
                        // plane is written.
                        frame[(top + y) * width + left + x] = 0;
                    }
                }
            }
        }
        return frame;
    }

    @Test
    public void frameWithAQrCodeReachesTheProgramAndOneWithoutGivesNothing() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<ClubSaulActivity> app = LedApp.start("j50.led");
        View root = app.get().getWindow().getDecorView();
        Screen.click(root, "Scan");

        ScanDialog dialog = (ScanDialog) app.get().getFragmentManager().findFragmentByTag("dialog");
        assertTrue(dialog.isResumed());
        CameraPreview preview = (CameraPreview) ((ViewGroup) dialog.getView()).getChildAt(0);
        Camera.Size size = camera(dialog).getParameters().getPreviewSize();
        // The preview size comes from the dialog's own camera so the frames below match it; the
        // surface change starts the preview.
        shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(ImageFormat.NV21, size.width, size.height);
        assertTrue(shadowOf(camera(dialog)).isPreviewing());

        // A blank frame decodes to nothing: no variable is set and the dialog stays open.
        shadowOf(camera(dialog)).invokePreviewCallback(frame(size.width, size.height, null));
        ShadowLooper.idleMainLooper();
        assertNull(LedApp.appVariable("scanned"));
        assertTrue(dialog.isResumed());

        // The camera is kept before the decoding frame so that it can still be checked once the
        // dialog is gone.
        Camera camera = camera(dialog);
        shadowOf(camera).invokePreviewCallback(frame(size.width, size.height, "CLUB-SAUL-4711"));
        ShadowLooper.idleMainLooper();
        // A decoded frame sets the variable, removes the dialog and releases the camera.
        assertEquals("CLUB-SAUL-4711", LedApp.appVariable("scanned"));
        assertFalse(dialog.isAdded());
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void grantedCameraOpensTheScanAndASecondDenialReachesOnPermissionDenied() throws Exception {
        Taps.freshPreferences();
        ActivityController<ClubSaulActivity> app = LedApp.start("j50.led");
        View root = app.get().getWindow().getDecorView();
        Screen.click(root, "Scan");
        // The number 1 passed to Taps.answer belongs to the Scan button's request.
        Taps.answer(app, 1, PackageManager.PERMISSION_DENIED);
        assertNull(LedApp.appVariable("denied"));
        Screen.click(root, "Scan");
        Taps.answer(app, 1, PackageManager.PERMISSION_DENIED);
        assertEquals("CAMERA_DENIED", LedApp.appVariable("denied"));
        // After the second denial no scan dialog is opened.
        assertNull(app.get().getFragmentManager().findFragmentByTag("dialog"));

        Screen.click(root, "Scan");
        // Granting on the shadow first makes the granted answer agree with the permission state;
        // the dialog then opens with its title.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Taps.answer(app, 1, PackageManager.PERMISSION_GRANTED);
        ScanDialog dialog = (ScanDialog) app.get().getFragmentManager().findFragmentByTag("dialog");
        assertTrue(dialog.isResumed());
        assertEquals("Scan the code", dialog.getDialog().getWindow().getAttributes().getTitle().toString());
    }

    static Camera camera(ScanDialog dialog) throws Exception {
        Field camera = ScanDialog.class.getDeclaredField("camera");
        camera.setAccessible(true);
        return (Camera) camera.get(dialog);
    }
}
