// Stand-in for Fresco's com.facebook.imagepipeline.common.ResizeOptions: the size an image is wanted at.
package com.facebook.imagepipeline.common;

public class ResizeOptions {
    public final int width;
    public final int height;

    public ResizeOptions(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
