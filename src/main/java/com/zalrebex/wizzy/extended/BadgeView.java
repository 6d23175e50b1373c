package com.zalrebex.wizzy.extended;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TabWidget;
import android.widget.TextView;

/**
 * Count badge placed in the top right corner of one tab's indicator. It is hidden until show is
 * called.
 */
public class BadgeView extends TextView {

	/**
	 * The indicator view of tab tabIndex must be a ViewGroup; the badge is added to it as its last
	 * child, so it is drawn above the indicator's own views.
	 */
	public BadgeView(Context context, TabWidget tabWidget, int tabIndex) {
		super(context);
		float density = getResources().getDisplayMetrics().density;
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.RED);
		background.setCornerRadius(10 * density);
		setBackgroundDrawable(background);
		setTextColor(Color.WHITE);
		setTypeface(Typeface.DEFAULT_BOLD);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		setGravity(Gravity.CENTER);
		setMinWidth((int) (20 * density));
		int padding = (int) (5 * density);
		setPadding(padding, 0, padding, 0);
		setVisibility(View.GONE);

		ViewGroup tab = (ViewGroup) tabWidget.getChildTabViewAt(tabIndex);
		ViewGroup.MarginLayoutParams params;
		if (tab instanceof RelativeLayout) {
			RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params = rl;
		} else {
			params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
		}
		tab.addView(this, params);
	}

	/**
	 * Distances in pixels from the right and the top edge of the tab.
	 */
	public void setBadgeMargin(int horizontal, int vertical) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
		params.rightMargin = horizontal;
		params.topMargin = vertical;
		setLayoutParams(params);
	}

	public void show(Animation animation) {
		setVisibility(View.VISIBLE);
		startAnimation(animation);
	}

	public void hide() {
		clearAnimation();
		setVisibility(View.GONE);
	}
}
