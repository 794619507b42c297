/*
 * Shows a dialog that scans a barcode from the live camera and hands the decoded text to a static
 * listener. onResume opens the camera and adds a CameraPreview wired to this dialog's frame and
 * autofocus callbacks. onPause removes pending focus requests, releases the camera and removes the
 * preview, so each resume builds a fresh camera and view. Each preview frame goes to a zbar
 * ImageScanner, and the first frame with a non-zero scan result stops the preview, reports the
 * last symbol and dismisses the dialog. The shared scanning flag halts the autofocus loop once a
 * code is found or the camera is released.
 */
package led.mobile;

import android.app.DialogFragment;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import led.android.GuiGlobals;
import led.app2.AppLogger;
import led.app2.LogSink;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;

public class ScanDialog extends DialogFragment {
    private Camera camera;
    private FrameLayout container;
    private CameraPreview cameraPreview;
    private boolean scanning = true;
    private Handler handler;
    private String title;
    /**
     * Static, so it is shared by every dialog instance; it is called without a null check, so it
     * must be set before any frame decodes.
     */
    public static ScanManager.Instance.ScanCallback scanListener;
    ImageScanner imageScanner;

    /**
     * Posted one second after each autofocus completes, so focus is requested again and again; the
     * flag check ends the loop after a result or a release.
     */
    private Runnable autoFocusRunnable = new Runnable() {
        @Override
        public void run() {
            if (scanning)
                camera.autoFocus(autoFocusCallback);
        }
    };

    Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Wraps the raw frame bytes in a zbar Image sized to the current preview.
            Camera.Size size = camera.getParameters().getPreviewSize();
            Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(data);

            int result = imageScanner.scanImage(barcode);

            if (result != 0) {
                // Clearing the callback and stopping the preview before dismissing keeps later
                // frames from being scanned and reported a second time.
                scanning = false;
                ScanDialog.this.camera.setPreviewCallback(null);
                ScanDialog.this.camera.stopPreview();

                Symbol symbol = null;
                // When several symbols come back, each one is logged but only the last is passed
                // to the listener.
                for (Symbol sym : imageScanner.getResults()) {
                    symbol = sym;
                    LogSink logSink = AppLogger.getInstance();
                    if (logSink.isEnabled()) {
                        logSink.info("ScanDialog", "barcode result " + symbol.getData());
                    }
                }

                if (symbol != null)
                    scanListener.onScanned(symbol.getData());
                dismiss();
            }
        }
    };

    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // Each completed focus, successful or not, schedules the next attempt one second later
            // through autoFocusRunnable.
            handler.postDelayed(autoFocusRunnable, 1000);
        }
    };

    static {
        // A missing native library is logged instead of thrown, so loading the class still
        // succeeds.
        try {
            System.loadLibrary("iconv");
        } catch (UnsatisfiedLinkError e) {
            AppLogger.getInstance().logThrowable("ScanDialog", e);
        }
    }

    public ScanDialog() {
    }

    public ScanDialog(String title) {
        this.title = title;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The title is saved so that a dialog recreated through the no-argument constructor can
        // restore it in onCreate.
        outState.putString("title", title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A title already set by the constructor wins over the saved one.
        if (savedInstanceState != null && title == null)
            title = savedInstanceState.getString("title");
        handler = new Handler();
        imageScanner = new ImageScanner();
        // An X and Y density of 3 makes zbar scan every third column and row of each frame.
        imageScanner.setConfig(0, Config.X_DENSITY, 3);
        imageScanner.setConfig(0, Config.Y_DENSITY, 3);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(title);
        this.container = new FrameLayout(getActivity());
        // The container stays hidden until onResume has added a preview to it.
        this.container.setVisibility(FrameLayout.INVISIBLE);
        return this.container;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The pending focus runnable is removed first, so it cannot call autoFocus on a camera
        // that is about to be released.
        handler.removeCallbacks(autoFocusRunnable);
        releaseCamera();
        container.removeView(cameraPreview);
        container.setVisibility(FrameLayout.INVISIBLE);
    }

    @Override
    public void onResume() {
        scanning = true;
        // openCamera returns null when the camera cannot be opened, and that null is passed on to
        // the new preview.
        camera = openCamera();
        cameraPreview = new CameraPreview(GuiGlobals.getMessageHandler().getBaseContext(), camera, previewCallback, autoFocusCallback);
        container.addView(cameraPreview);
        container.setVisibility(FrameLayout.VISIBLE);
        super.onResume();
    }


    /**
     * Opens the default camera; any exception yields null instead of propagating.
     */
    public static Camera openCamera() {
        Camera result =  null;
        try {
            result = Camera.open();
        }
        catch(Exception ignoreIt) {}
        return result;
    }

    private void releaseCamera() {
        if (camera != null) {
            // Clearing scanning and the preview callback before release keeps late frames and
            // queued focus runs away from the released camera.
            scanning = false;
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }
}
