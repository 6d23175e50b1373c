/*
 * Loads thumbnails for message file attachments. loadImage first looks in the ImageWorker memory
 * cache under String.valueOf(data). On a miss it installs an AsyncDrawable and starts a
 * BitmapWorkerTask on the thread pool, and that task calls processBitmap to decode the file's
 * thumbnail path.
 */
package com.zalrebex.wizzy.screens.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;

public class MessageFileImageLoader extends ImageWorker {
	
	public MessageFileImageLoader(Context context) {
		super(context, true, false);
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		// Any non-null data that is not a ZangiMessageFile throws ClassCastException here.
		ZangiMessageFile file = (ZangiMessageFile) data;
		if (file == null) {
			return null;
		}
		// BitmapFactory.decodeFile returns null when the path can't be decoded.
		return BitmapFactory.decodeFile(file.getThumbPath());
	}

	@Override
	public void loadImage(Object data, ImageView imageView, int imageResourceId) {
		if (data == null) {
			if (loadingBitmap != null) {
				imageView.setImageBitmap(loadingBitmap);
			} else {
				imageView.setImageResource(imageResourceId);
			}
		} else {
			Bitmap bitmap = null;

			if (imageCache != null) {
				bitmap = imageCache.getBitmapFromCache(String.valueOf(data));
			}

			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else if (cancelPotentialWork(data, imageView, imageResourceId)) {
				final BitmapWorkerTask task = new BitmapWorkerTask(imageView, imageResourceId);
				final AsyncDrawable asyncDrawable = new AsyncDrawable(resources, loadingBitmap, task);
				imageView.setImageDrawable(asyncDrawable);
				// THREAD_POOL_EXECUTOR lets decodes run in parallel instead of queuing on
				// AsyncTask's serial default executor.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);

			}
		}

	}
}
