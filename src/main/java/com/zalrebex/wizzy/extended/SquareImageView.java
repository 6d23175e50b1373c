/*
 * An ImageView that keeps its measured width and sets its measured height to match it, so it is
 * drawn as a square.
 */
package com.zalrebex.wizzy.extended;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {

	public SquareImageView(Context context) {
		super(context);
	}

	public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The width from the normal measure pass is used for both sides, and the height the parent
		// offered is ignored.
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
	}

}
