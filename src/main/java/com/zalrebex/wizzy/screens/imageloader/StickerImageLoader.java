/*
 * Shows message stickers the same way MessageStickerLoader does, but names files directly from the
 * message's msgInfo. The file name is msgInfo plus ".png" for the lookup, the downloading check
 * and the download, while the cache key and task argument are the bare msgInfo. processBitmap adds
 * the ".png" back before calling StickerService.getStickerFile. Downloads come from the fixed
 * stickerFolder plus a density suffix.
 */
package com.zalrebex.wizzy.screens.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.zangi.core.services.StickerService;
import com.zalrebex.zangi.core.utils.MediaUtils;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.io.File;

public class StickerImageLoader extends ImageWorker {
	/**
	 * Download folder prefix; the density suffix is appended on each call.
	 */
	private final String stickerFolder = "missdefaultstickers";
	private StickerService stickerStorage;

	public StickerImageLoader(Context context) {
		super(context, true);
		stickerStorage = NotificationEngine.getInstance2().getStickerService();
	}

	public int readImageHeight(File src) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(src.getPath(), options);
		return options.outHeight;
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		// Example: msgInfo "abc" reaches the task as "abc" and is looked up as "abc.png", the same
		// name used for downloading.
		File file = stickerStorage.getStickerFile(data.toString() + ".png", context);
		if (file == null) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}


	@Override
	public void loadImageWithProgress(ProgressBar progressBar, Object data, ImageView imageView, int imageResourceId) {
		if (data == null) {
			if (loadingBitmap != null) {
				imageView.setImageBitmap(loadingBitmap);
			} else {
				imageView.setImageResource(imageResourceId);
			}
		} else {
			// Hidden only in the file-exists branch, so it stays visible during a download.
			progressBar.setVisibility(View.VISIBLE);
			imageView.getLayoutParams().height = getResourceHeight(imageResourceId);
			imageView.setImageResource(imageResourceId);
			ZangiMessage msg = (ZangiMessage) data;
			String msgInfo = msg.getMsgInfo();
			// msgInfo and msg.getMsgInfo() are the same value here.
			File file = stickerStorage.getStickerFile(msg.getMsgInfo() + ".png", context);
			// A sticker still being downloaded returns here, and the placeholder set above stays
			// until the download's broadcast redraws the row.
			if (stickerStorage.isStickerDownloading(msg.getMsgInfo() + ".png")) {
				return;
			}

			if (!file.exists()) {
				// Passes the same msgInfo + ".png" name that the downloading check tested.
				stickerStorage.downloadFile(stickerFolder + MediaUtils.getDensitySuffix(context), msgInfo.toString() + ".png", msg.getMsgId());
			} else {
				Bitmap bitmap = null;

				if (imageCache != null) {
					// The cache is keyed by the bare msgInfo, not the ".png" file name.
					bitmap = imageCache.getBitmapFromCache(msgInfo);
				}

				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				} else if (cancelPotentialWork(msgInfo, imageView, imageResourceId)) {
					final BitmapWorkerTask task = new BitmapWorkerTask(imageView, imageResourceId);
					final AsyncDrawable asyncDrawable = new AsyncDrawable(resources, loadingBitmap, task);
					imageView.setImageDrawable(asyncDrawable);
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msgInfo);
				}
				progressBar.setVisibility(View.GONE);
				// The height comes from the file header, independent of the async decode.
				imageView.getLayoutParams().height = readImageHeight(file);
			}
		}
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
			// Shows the placeholder at its own height until the file is present and its real
			// height can be read.
			imageView.getLayoutParams().height = getResourceHeight(imageResourceId);
			imageView.setImageResource(imageResourceId);
			ZangiMessage msg = (ZangiMessage) data;
			String msgInfo = msg.getMsgInfo();
			File file = stickerStorage.getStickerFile(msg.getMsgInfo() + ".png", context);
			// A sticker still downloading leaves the placeholder set above in place.
			if (stickerStorage.isStickerDownloading(msg.getMsgInfo() + ".png")) {
				return;
			}
			if (!file.exists()) {
				// Starts the download; a later load finds the file and shows it.
				stickerStorage.downloadFile(stickerFolder + MediaUtils.getDensitySuffix(context), msgInfo.toString() + ".png", msg.getMsgId());
			} else {
				Bitmap bitmap = null;

				if (imageCache != null) {
					bitmap = imageCache.getBitmapFromCache(msgInfo);
				}

				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				} else if (cancelPotentialWork(msgInfo, imageView, imageResourceId)) {
					final BitmapWorkerTask task = new BitmapWorkerTask(imageView, imageResourceId);
					final AsyncDrawable asyncDrawable = new AsyncDrawable(resources, loadingBitmap, task);
					imageView.setImageDrawable(asyncDrawable);
					// The bare msgInfo goes to the task; processBitmap adds ".png".
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msgInfo);
				}
				imageView.getLayoutParams().height = readImageHeight(file);
			}
		}
	}


	/**
	 * Bounds-only decode of a drawable resource, used to size the placeholder.
	 */
	public int getResourceHeight(int id) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), id, options);
		return options.outHeight;
	}
}
