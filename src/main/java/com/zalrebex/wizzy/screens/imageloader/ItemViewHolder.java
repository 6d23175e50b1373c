package com.zalrebex.wizzy.screens.imageloader;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one contact row, kept in the row's tag so a recycled row needs no lookups.
 */
public class ItemViewHolder {
	public TextView nameText;
	public ImageView avatarImage;
	public ImageView statusImage;
	public TextView timeText;
}
