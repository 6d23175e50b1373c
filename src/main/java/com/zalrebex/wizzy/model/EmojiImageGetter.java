package com.zalrebex.wizzy.model;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.TypedValue;

/**
 * Gives Html.fromHtml the emoticon drawables that SmileyParser names in its img tags
 * ("heart_smile" is R.drawable.heart_smile), sized for message rows or, small, for list rows.
 */
public class EmojiImageGetter implements Html.ImageGetter {

	private static final int SIZE_DP = 22;
	private static final int SMALL_SIZE_DP = 16;
	private final Resources resources;
	private final int size;

	public EmojiImageGetter(Resources resources, boolean small) {
		this.resources = resources;
		this.size = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				small ? SMALL_SIZE_DP : SIZE_DP, resources.getDisplayMetrics()));
	}

	@Override
	public Drawable getDrawable(String source) {
		int id = resources.getIdentifier(source, "drawable", "com.zalrebex.wizzy");
		if (id == 0) {
			return null;
		}
		Drawable drawable = resources.getDrawable(id);
		drawable.setBounds(0, 0, size, size);
		return drawable;
	}
}
