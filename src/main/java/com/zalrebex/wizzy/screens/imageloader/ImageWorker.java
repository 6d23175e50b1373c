package com.zalrebex.wizzy.screens.imageloader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;

/**
 * Loads bitmaps into ImageViews off the UI thread. Subclasses say how a bitmap is made from the
 * data (processBitmap); decoded bitmaps are kept in one memory cache shared by all workers, keyed
 * by the data's string form, once addImageCache has made it.
 */
public abstract class ImageWorker {
	private static final int FADE_IN_TIME = 200;

	protected static ImageCache imageCache;

	protected Context context;
	protected Resources resources;
	protected Bitmap loadingBitmap;

	private final boolean useCache;
	private boolean fadeIn;
	private int fadeInTime = FADE_IN_TIME;

	private final Object pauseLock = new Object();
	private boolean paused = false;

	public ImageWorker(Context context, boolean useCache) {
		this(context, useCache, true);
	}

	public ImageWorker(Context context, boolean useCache, boolean fadeIn) {
		this.context = context;
		this.resources = context.getResources();
		this.useCache = useCache;
		this.fadeIn = fadeIn;
	}

	/** A cached worker whose images fade in over fadeInTime milliseconds. */
	public ImageWorker(Context context, int fadeInTime) {
		this(context, true, true);
		this.fadeInTime = fadeInTime;
	}

	/**
	 * Makes the bitmap for data on a worker thread; null leaves the fallback resource in the view.
	 */
	protected abstract Bitmap processBitmap(Object data);

	/**
	 * Makes the shared memory cache, sized to the given part of the app's memory, if there is none
	 * yet. The cache is static, so it outlives the screens of the fragment manager.
	 */
	public static void addImageCache(FragmentManager fragmentManager, float memCacheSizePercent) {
		if (imageCache == null) {
			imageCache = new ImageCache(memCacheSizePercent);
		}
	}

	public static ImageCache getImageCache() {
		return imageCache;
	}

	/** The cache this worker reads and fills, or null. */
	protected ImageCache getCache() {
		return useCache ? imageCache : null;
	}

	public void setFadeIn(boolean fadeIn) {
		this.fadeIn = fadeIn;
	}

	/** While paused (e.g. during a fling), workers wait before decoding. */
	public void setPaused(boolean paused) {
		synchronized (pauseLock) {
			this.paused = paused;
			if (!paused) {
				pauseLock.notifyAll();
			}
		}
	}

	/**
	 * Shows the cached bitmap for data at once, or starts a task that decodes it. With no data the
	 * view gets the loading bitmap or imageResourceId, which also shows when decoding gives
	 * nothing (0 = leave the view empty).
	 */
	public void loadImage(Object data, ImageView imageView, int imageResourceId) {
		if (data == null) {
			if (loadingBitmap != null) {
				imageView.setImageBitmap(loadingBitmap);
			} else {
				imageView.setImageResource(imageResourceId);
			}
			return;
		}
		Bitmap bitmap = null;
		ImageCache cache = getCache();
		if (cache != null) {
			bitmap = cache.getBitmapFromCache(String.valueOf(data));
		}
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else if (cancelPotentialWork(data, imageView, imageResourceId)) {
			final BitmapWorkerTask task = new BitmapWorkerTask(imageView, imageResourceId);
			final AsyncDrawable asyncDrawable = new AsyncDrawable(resources, loadingBitmap, task);
			imageView.setImageDrawable(asyncDrawable);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
		}
	}

	/**
	 * As loadImage. Subclasses that may have to download the item first show the progress bar
	 * meanwhile; here the item is at hand, so the bar is hidden.
	 */
	public void loadImageWithProgress(ProgressBar progressBar, Object data, ImageView imageView, int imageResourceId) {
		progressBar.setVisibility(View.GONE);
		loadImage(data, imageView, imageResourceId);
	}

	/**
	 * Cancels the view's running task if it loads other data. Returns false when a task for the
	 * same data is already running, so none needs to start.
	 */
	public static boolean cancelPotentialWork(Object data, ImageView imageView, int imageResourceId) {
		final BitmapWorkerTask task = getBitmapWorkerTask(imageView);
		if (task != null) {
			if (task.data != null && task.data.equals(data)) {
				return false;
			}
			task.cancel(true);
		}
		return true;
	}

	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				return ((AsyncDrawable) drawable).getBitmapWorkerTask();
			}
		}
		return null;
	}

	private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
		if (fadeIn) {
			final TransitionDrawable td = new TransitionDrawable(new Drawable[] {
					new ColorDrawable(Color.TRANSPARENT), new BitmapDrawable(resources, bitmap) });
			imageView.setImageDrawable(td);
			td.startTransition(fadeInTime);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	/** Decodes one item for one view; the view must still want this task's data when it ends. */
	protected class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {
		private Object data;
		private final WeakReference<ImageView> imageViewReference;
		private final int imageResourceId;

		public BitmapWorkerTask(ImageView imageView, int imageResourceId) {
			this.imageViewReference = new WeakReference<ImageView>(imageView);
			this.imageResourceId = imageResourceId;
		}

		@Override
		protected Bitmap doInBackground(Object... params) {
			data = params[0];
			synchronized (pauseLock) {
				while (paused && !isCancelled()) {
					try {
						pauseLock.wait();
					} catch (InterruptedException e) {
						return null;
					}
				}
			}
			if (isCancelled() || getAttachedImageView() == null) {
				return null;
			}
			Bitmap bitmap = processBitmap(data);
			ImageCache cache = getCache();
			if (bitmap != null && cache != null) {
				cache.addBitmapToCache(String.valueOf(data), bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			final ImageView imageView = getAttachedImageView();
			if (isCancelled() || imageView == null) {
				return;
			}
			if (bitmap != null) {
				setImageBitmap(imageView, bitmap);
			} else if (imageResourceId != 0) {
				imageView.setImageResource(imageResourceId);
			} else {
				imageView.setImageDrawable(null);
			}
		}

		private ImageView getAttachedImageView() {
			final ImageView imageView = imageViewReference.get();
			return this == getBitmapWorkerTask(imageView) ? imageView : null;
		}
	}

	/** Shown in the view while its task runs; it remembers the task. */
	protected static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<BitmapWorkerTask> taskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask task) {
			super(res, bitmap);
			taskReference = new WeakReference<BitmapWorkerTask>(task);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return taskReference.get();
		}
	}

	/** Memory cache of decoded bitmaps, sized in kilobytes. */
	public static class ImageCache {
		private final LruCache<String, Bitmap> memoryCache;

		public ImageCache(float memCacheSizePercent) {
			int sizeKb = Math.round(memCacheSizePercent * Runtime.getRuntime().maxMemory() / 1024);
			memoryCache = new LruCache<String, Bitmap>(Math.max(sizeKb, 1)) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					return Math.max(bitmap.getByteCount() / 1024, 1);
				}
			};
		}

		public Bitmap getBitmapFromCache(String key) {
			return key == null ? null : memoryCache.get(key);
		}

		public void addBitmapToCache(String key, Bitmap bitmap) {
			if (key != null && bitmap != null) {
				memoryCache.put(key, bitmap);
			}
		}

		public void removeBitmapFromCache(String key) {
			memoryCache.remove(key);
		}

		/** Drops every cached bitmap (the images behind the keys have changed). */
		public void clearCache() {
			memoryCache.evictAll();
		}

		/** Frees the memory when the system runs low. */
		public void clearMemory() {
			memoryCache.evictAll();
		}

		/** Nothing to write out: the cache lives in memory only. */
		public void flush() {
		}
	}
}
