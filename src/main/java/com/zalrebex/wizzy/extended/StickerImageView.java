/*
 * Maps sticker resource names to drawable ids through one static lookup shared by all instances,
 * and falls back to a fixed drawable when a name has no entry.
 */
package com.zalrebex.wizzy.extended;

import android.content.Context;
import android.widget.ImageView;

import com.zalrebex.wizzy.R;

import java.util.HashMap;
import java.util.Map;

public class StickerImageView extends ImageView {
	
	private static final String TAG = StickerImageView.class.getCanonicalName();
	
	private static Map<String, Integer> stickersMap = new HashMap<String, Integer>();

	public StickerImageView(Context context) {
		super(context);
	}

	/**
	 * A name with no entry in stickersMap resolves to R.drawable.notfound instead of a missing id.
	 */
	public static int getStickerResourceId(String resName) {
		Integer result = stickersMap.get(resName);
		if (result==null) {
			result = R.drawable.notfound;
		}
		
		return result;
	}

}
