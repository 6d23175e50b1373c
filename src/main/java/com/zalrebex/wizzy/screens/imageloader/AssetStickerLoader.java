/*
 * Loads sticker PNGs that ship in the app's assets for an ImageWorker subclass, and keeps a lazily
 * built table mapping built-in sticker names to id strings. processBitmap and readAssetHeight
 * build the same asset path (the sticker dir, "/", data.toString(), ".png") and open it through
 * the application's AssetManager. processBitmap decodes the full image, while readAssetHeight
 * decodes only the bounds. Both then release the stream through closeStream.
 */
package com.zalrebex.wizzy.screens.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.utils.MediaUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.TreeMap;

public class AssetStickerLoader extends ImageWorker {
	/**
	 * Stays null until the first getStickerIds call, which builds the map; later calls reuse it.
	 */
	private TreeMap<String, String> stickerIds = null;

	public AssetStickerLoader(Context context) {
		super(context, true, false);
		setFadeIn(true);
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		// Example: data whose toString() is "abc" gives the sticker dir followed by "/abc.png".
		String path = MediaUtils.getAssetStickerDir(context) + "/" + data.toString() + ".png";
		InputStream is = null;
		try {
			is = ZangiApplication.getInstance().getAssets().open(path);
		} catch (IOException e) {
			// The exception is only printed and not rethrown, so is stays null and is still passed
			// to decodeStream and closeStream.
			e.printStackTrace();
		}
		Bitmap bitmap = BitmapFactory.decodeStream(is);
		closeStream(is);
		return bitmap;
	}

	public int readAssetHeight(Object data) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeStream fills outHeight and outWidth without
		// allocating pixel memory, so the height comes cheaply.
		options.inJustDecodeBounds = true;
		String path = MediaUtils.getAssetStickerDir(context) + "/" + data.toString() + ".png";
		InputStream is = null;
		try {
			is = ZangiApplication.getInstance().getAssets().open(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
		BitmapFactory.decodeStream(is, null, options);
		closeStream(is);
		return options.outHeight;
	}

	private static void closeStream(InputStream is) {
		// Lets callers hand over a stream that was never opened because the open failed.
		if (is == null) {
			return;
		}
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public TreeMap<String, String> getStickerIds() {
		// The same instance is returned on every later call, so a caller that changes the map
		// changes it for all callers.
		if (stickerIds == null) {

			stickerIds = new TreeMap<String, String>();
			stickerIds.put("yes", "1000_1002");
			stickerIds.put("zangi", "1000_1004");
			stickerIds.put("no", "1000_1003");
			stickerIds.put("sheep", "1000_1036");
			stickerIds.put("worm_apple", "1000_1011");
			stickerIds.put("scul", "1000_1013");
			stickerIds.put("cat", "1000_1042");
			stickerIds.put("cactoos", "1000_1005");
			stickerIds.put("iceman", "1000_1037");
			stickerIds.put("ok", "1000_1000");
			stickerIds.put("hahaha", "1000_1030");
			stickerIds.put("wtf", "1000_1024");
			stickerIds.put("wow", "1000_1001");
			stickerIds.put("great", "1000_1023");
			stickerIds.put("of", "1000_1010");
			stickerIds.put("crash", "1000_1031");
			stickerIds.put("hello", "1000_1014");
			stickerIds.put("bye", "1000_1015");
			stickerIds.put("thanku", "1000_1007");
			stickerIds.put("callme", "1000_1012");
			// TreeMap keys are case-sensitive, so "callme" and "callMe" are two separate entries
			// that share one id.
			stickerIds.put("callMe", "1000_1012");
			stickerIds.put("beer", "1000_1039");
			stickerIds.put("lips", "1000_1018");
			stickerIds.put("hearts", "1000_1008");
			stickerIds.put("box", "1000_1026");
			stickerIds.put("flower_stik", "1000_1044");
			stickerIds.put("clock", "1000_1029");
			stickerIds.put("cup", "1000_1028");
		}
		return stickerIds;
	}
}
