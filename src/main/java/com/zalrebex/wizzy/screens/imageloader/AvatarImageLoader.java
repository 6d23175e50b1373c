package com.zalrebex.wizzy.screens.imageloader;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Contact avatars (see ContactImageWorker) scaled to a square of the given size in pixels, the
 * height of the list rows that show them.
 */
public class AvatarImageLoader extends ContactImageWorker {
	private final int size;

	public AvatarImageLoader(Context context, int size, int defaultImageResourceId) {
		super(context, defaultImageResourceId);
		this.size = size;
	}

	public static AvatarImageLoader newInstance(Context context, int size, int defaultImageResourceId) {
		return new AvatarImageLoader(context, size, defaultImageResourceId);
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		Bitmap bitmap = super.processBitmap(data);
		if (bitmap == null || size <= 0 || (bitmap.getWidth() == size && bitmap.getHeight() == size)) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, size, size, true);
	}
}
