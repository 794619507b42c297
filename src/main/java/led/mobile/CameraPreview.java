/*
 * Hosts the live camera preview on a SurfaceView and connects the caller's frame and autofocus
 * callbacks to the camera. The constructor registers this view as its own surface callback, so the
 * camera is attached only once the surface reports a size. surfaceChanged stops any running
 * preview, sets the orientation, binds the holder, installs the frame callback, starts the preview
 * and asks for one autofocus. The previewing flag is set there and cleared in surfaceDestroyed,
 * and surfaceCreated rebinds the display only while it is set. The camera is supplied by the
 * caller and is never opened or released here.
 */
package led.mobile;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

import led.app2.AppLogger;
import led.app2.LogSink;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder holder;
    private Camera camera;
    private Camera.PreviewCallback previewCallback;
    private Camera.AutoFocusCallback autoFocusCallback;
    /**
     * True from a successful start in surfaceChanged until the surface is destroyed.
     */
    private boolean previewing;

    public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCb,
                         Camera.AutoFocusCallback autoFocusCb) {
        super(context);

        this.camera = camera;
        this.previewCallback = previewCb;
        this.autoFocusCallback = autoFocusCb;

        holder = getHolder();
        holder.addCallback(this);

        // Marks the surface as fed by pushed buffers, the kind of surface the camera preview
        // writes into.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if(previewing){
                camera.setPreviewDisplay(holder);
            }
        } catch (IOException e) {
            LogSink logSink = AppLogger.getInstance();
            if (logSink.isEnabled()) {
                logSink.debug("CameraPreview","Error setting camera preview: " + e.getMessage());
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        previewing = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

        // Checks the holder kept from the constructor, not the argument; without a surface there
        // is nothing to draw into, so the camera is left untouched.
        if (this.holder.getSurface() == null){
            return;
        }

        // Stopping first lets the preview be set up again on every size or format change; any
        // failure here is swallowed so the setup below still runs.
        try {
            camera.stopPreview();
        } catch (Exception e){

        }
        try {
            // The Nexus 5X needs the preview rotated the other way
            if (Build.MODEL.equals("Nexus 5X"))
                camera.setDisplayOrientation(270);
            else
                camera.setDisplayOrientation(90);

            camera.setPreviewDisplay(this.holder);
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
            previewing = true;
            // Autofocus is asked for only after the preview has started; its callback is what
            // keeps later focus requests coming.
            camera.autoFocus(autoFocusCallback);
        } catch (Exception e){
            LogSink logSink = AppLogger.getInstance();
            if (logSink.isEnabled()) {
                logSink.debug("CameraPreview","Error starting camera preview: " + e.getMessage());
            }
        }
    }
}
