package com.zalrebex.wizzy.extended;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Round button floating above a list: its icon (android:src) sits unscaled in the middle of a
 * filled circle, unless the layout gives a background of its own. It is clickable and casts a
 * shadow where the platform draws one.
 */
public class FloatingActionButton extends ImageView {

	private static final int DEFAULT_COLOR = 0xFF2196F3;

	public FloatingActionButton(Context context) {
		super(context);
		init();
	}

	public FloatingActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setClickable(true);
		setFocusable(true);
		setScaleType(ScaleType.CENTER);
		if (getBackground() == null) {
			GradientDrawable circle = new GradientDrawable();
			circle.setShape(GradientDrawable.OVAL);
			circle.setColor(DEFAULT_COLOR);
			setBackgroundDrawable(circle);
		}
		if (Build.VERSION.SDK_INT >= 21) {
			setElevation(6 * getResources().getDisplayMetrics().density);
		}
	}
}
