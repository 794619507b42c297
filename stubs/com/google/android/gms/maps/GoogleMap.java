// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap (renderer, not served): keeps the markers and the camera and draws nothing; a(CameraUpdate) moves the camera, b(CameraUpdate) animates it and a(boolean) turns the my-location layer on or off, the names its callers use.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.c;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    final List<c> markers = new ArrayList<c>();
    LatLngBounds camera;
    boolean myLocationEnabled;
    private OnCameraMoveListener cameraMoveListener;

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public c addMarker(MarkerOptions options) {
        c marker = new c(markers, options);
        markers.add(marker);
        return marker;
    }

    public void a(CameraUpdate update) {
        camera = update.bounds;
        // As on a real map, the listener hears of the move afterwards, on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                cameraMoved();
            }
        });
    }

    public void b(CameraUpdate update) {
        // Without a renderer the animation ends at once.
        a(update);
    }

    public void a(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /** Tells the listener that the camera moved, as the map does when it first shows. */
    void cameraMoved() {
        if (cameraMoveListener != null) {
            cameraMoveListener.onCameraMove();
        }
    }
}
