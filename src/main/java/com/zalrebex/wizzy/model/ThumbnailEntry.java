/*
 * Pairs a Bitmap with a caption, both private, set once in the constructor and read through
 * getters.
 */
package com.zalrebex.wizzy.model;

import android.graphics.Bitmap;

public class ThumbnailEntry {

	private Bitmap bitmap;
	private String caption;

	public ThumbnailEntry(Bitmap bitmap, String caption) {
		this.bitmap = bitmap;
		this.caption = caption;
	}

	public String getCaption() {
		return caption;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

}
