package com.zalrebex.wizzy.screens.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.zalrebex.zangi.EngineManager;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;

/**
 * Loads the thumbnail of an image or video message, given the message id, from the message store.
 */
public class MessageFileImageWorker extends ImageWorker {

	public MessageFileImageWorker(Context context) {
		super(context, true, false);
	}

	/**
	 * As loadImage; with refresh the cached thumbnail is dropped first, e.g. once the file has
	 * been downloaded and its thumbnail made anew.
	 */
	public void loadImageOptionalCache(String msgId, ImageView imageView, int imageResourceId, boolean refresh) {
		ImageCache cache = getCache();
		if (refresh && cache != null && msgId != null) {
			cache.removeBitmapFromCache(msgId);
		}
		loadImage(msgId, imageView, imageResourceId);
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		ZangiMessage message = EngineManager.getInstance().getRegistrationService().getMessage((String) data);
		if (!(message instanceof ZangiMessageFile)) {
			return null;
		}
		return ((ZangiMessageFile) message).getThumbnail(context);
	}
}
