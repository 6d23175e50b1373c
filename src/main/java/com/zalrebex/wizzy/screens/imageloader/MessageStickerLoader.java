/*
 * Shows stickers carried in chat messages and downloads the ones that are missing. Both load
 * methods take a ZangiMessage and resolve its msgInfo to a StickerItem through StickerService,
 * then show the placeholder resource at its own height. Next they return if a download is running,
 * start one if the file is absent, or show the cached bitmap or start a BitmapWorkerTask; once the
 * file exists the view height comes from the file. getFileName(true) is the one name used for the
 * lookup, the download, the cache key and the task argument, so all four agree.
 * loadImageWithProgress also shows a ProgressBar and hides it only once the file exists.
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
import com.zalrebex.zangi.core.connection.keepalive.DefaultGroupService.StickerItem;
import com.zalrebex.zangi.core.utils.MediaUtils;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.io.File;

public class MessageStickerLoader extends ImageWorker {

	private StickerService stickerStorage;

	public MessageStickerLoader(Context context) {
		super(context, true, false);
		setFadeIn(true);
		stickerStorage = NotificationEngine.getInstance2().getStickerService();
	}

	/**
	 * Bounds-only decode: reads the height from the file header without loading pixels.
	 */
	public int readImageHeight(File src) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(src.getPath(), options);
		return options.outHeight;
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		// data is the name from getFileName(true) that the load methods pass to the task.
		File file = stickerStorage.getStickerFileByName(data.toString(), context);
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
			// Hidden again only in the file-exists branch, so it stays visible while a download is
			// running or has just been started.
			progressBar.setVisibility(View.VISIBLE);
			// Sized from the placeholder drawable's bounds until the real file is available.
			imageView.getLayoutParams().height = getResourceHeight(imageResourceId);
			imageView.setImageResource(imageResourceId);
			ZangiMessage msg = (ZangiMessage) data;
			String msgInfo = msg.getMsgInfo();

			StickerItem stickerItem = stickerStorage.getStickerItem(msgInfo);

			File file = stickerStorage.getStickerFileByName(stickerItem.getFileName(true), context);

			// A sticker still being downloaded returns here, leaving the placeholder image and its
			// height in place until the download's broadcast redraws the row.
			if (stickerStorage.isStickerDownloading(stickerItem.getFileName(true))) {
				return;
			}

			if (!file.exists()) {
				// Fetches from the item's folder plus a density suffix; the placeholder stays
				// until the file exists on a later load.
				stickerStorage.downloadFile(stickerItem.getFolderName() + MediaUtils.getDensitySuffix(context), stickerItem.getFileName(true), msg.getMsgId());
			} else {
				Bitmap bitmap = null;

				if (imageCache != null) {
					bitmap = imageCache.getBitmapFromCache(stickerItem.getFileName(true));
				}

				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				} else if (cancelPotentialWork(stickerItem.getFileName(true), imageView, imageResourceId)) {
					final BitmapWorkerTask task = new BitmapWorkerTask(imageView, imageResourceId);
					final AsyncDrawable asyncDrawable = new AsyncDrawable(resources, loadingBitmap, task);
					imageView.setImageDrawable(asyncDrawable);
					// The task argument matches the cache key, so processBitmap looks up the same
					// file.
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stickerItem.getFileName(true));
				}
				progressBar.setVisibility(View.GONE);
				// The height is read from the file header here, without waiting for the async
				// decode.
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
			// Same flow as loadImageWithProgress, minus the progress bar.
			imageView.getLayoutParams().height = getResourceHeight(imageResourceId);
			imageView.setImageResource(imageResourceId);
			ZangiMessage msg = (ZangiMessage) data;
			String msgInfo = msg.getMsgInfo();
			StickerItem stickerItem = stickerStorage.getStickerItem(msgInfo);
			File file = stickerStorage.getStickerFileByName(stickerItem.getFileName(true), context);

			if (stickerStorage.isStickerDownloading(stickerItem.getFileName(true))) {
				return;
			}

			if (!file.exists()) {
				stickerStorage.downloadFile(stickerItem.getFolderName() + MediaUtils.getDensitySuffix(context), stickerItem.getFileName(true), msg.getMsgId());
			} else {
				Bitmap bitmap = null;

				if (imageCache != null) {
					bitmap = imageCache.getBitmapFromCache(stickerItem.getFileName(true));
				}

				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				} else if (cancelPotentialWork(stickerItem.getFileName(true), imageView, imageResourceId)) {
					final BitmapWorkerTask task = new BitmapWorkerTask(imageView, imageResourceId);
					final AsyncDrawable asyncDrawable = new AsyncDrawable(resources, loadingBitmap, task);
					imageView.setImageDrawable(asyncDrawable);
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stickerItem.getFileName(true));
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
