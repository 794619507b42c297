// Stand-in for Fresco's com.facebook.drawee.backends.pipeline.Fresco (image loading library): holds the one image pipeline.
package com.facebook.drawee.backends.pipeline;

import android.content.Context;

import com.facebook.imagepipeline.core.ImagePipeline;

public class Fresco {
    private static ImagePipeline imagePipeline;

    public static synchronized void initialize(Context context) {
        if (imagePipeline == null) {
            imagePipeline = new ImagePipeline();
        }
    }

    public static synchronized ImagePipeline getImagePipeline() {
        if (imagePipeline == null) {
            throw new NullPointerException("Fresco was not initialized");
        }
        return imagePipeline;
    }
}
