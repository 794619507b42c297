// Stand-in for Fresco's com.facebook.imagepipeline.image.CloseableBitmap: a decoded bitmap; closing lets go of it (views that show it keep it).
package com.facebook.imagepipeline.image;

import android.graphics.Bitmap;

import java.io.Closeable;

public class CloseableBitmap implements Closeable {
    private Bitmap bitmap;

    public CloseableBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public synchronized Bitmap getUnderlyingBitmap() {
        return bitmap;
    }

    @Override
    public synchronized void close() {
        bitmap = null;
    }
}
