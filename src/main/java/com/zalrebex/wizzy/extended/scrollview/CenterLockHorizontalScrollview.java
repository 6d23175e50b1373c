package com.zalrebex.wizzy.extended.scrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Horizontal strip of pages that always comes to rest with one page in the middle. The pages are
 * the children of its single LinearLayout child (made here if the layout has none). When the
 * finger lifts, the page nearest the middle is centred.
 */
public class CenterLockHorizontalScrollview extends HorizontalScrollView {

	public CenterLockHorizontalScrollview(Context context) {
		super(context);
	}

	public CenterLockHorizontalScrollview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private ViewGroup getPages(Context context) {
		if (getChildCount() == 0) {
			LinearLayout pages = new LinearLayout(context);
			pages.setOrientation(LinearLayout.HORIZONTAL);
			addView(pages);
		}
		return (ViewGroup) getChildAt(0);
	}

	/**
	 * Adds one page per item of the adapter, after the pages already there.
	 */
	public void setAdapter(Context context, CustomListAdapter adapter) {
		ViewGroup pages = getPages(context);
		for (int i = 0; i < adapter.getCount(); i++) {
			pages.addView(adapter.getView(i, null, pages));
		}
	}

	/**
	 * Scrolls page index to the middle once the strip is laid out again, so pages just removed or
	 * added count. An index below 0 means the first page, one past the end the last.
	 */
	public void setCenter(final int index) {
		post(new Runnable() {
			@Override
			public void run() {
				ViewGroup pages = getPages(getContext());
				if (pages.getChildCount() == 0) {
					return;
				}
				View page = pages.getChildAt(Math.max(0, Math.min(index, pages.getChildCount() - 1)));
				smoothScrollTo(page.getLeft() + page.getWidth() / 2 - getWidth() / 2, 0);
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = super.onTouchEvent(event);
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			ViewGroup pages = getPages(getContext());
			int middle = getScrollX() + getWidth() / 2;
			int nearest = -1;
			int nearestDistance = Integer.MAX_VALUE;
			for (int i = 0; i < pages.getChildCount(); i++) {
				View page = pages.getChildAt(i);
				int distance = Math.abs(page.getLeft() + page.getWidth() / 2 - middle);
				if (distance < nearestDistance) {
					nearestDistance = distance;
					nearest = i;
				}
			}
			if (nearest >= 0) {
				setCenter(nearest);
			}
		}
		return handled;
	}
}
