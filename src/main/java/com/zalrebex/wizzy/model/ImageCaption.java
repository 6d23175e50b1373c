/*
 * Pairs a Bitmap with a caption string, both set in the constructor. There are no setters, but the
 * fields are package-private.
 */
package com.zalrebex.wizzy.model;

import android.graphics.Bitmap;

public class ImageCaption {
    Bitmap bitmap;
    String caption;

    public ImageCaption(Bitmap bitmap, String caption) {
        this.bitmap = bitmap;
        this.caption = caption;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getCaption() {
        return caption;
    }
}
