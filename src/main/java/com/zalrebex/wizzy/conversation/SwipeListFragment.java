/*
 * Wraps a ListFragment's list in a SwipeRefreshLayout so that a downward pull at the top of the
 * list starts a refresh. onCreateView builds the wrapper, and the nested layout subclass asks
 * canScrollUp whether the list can still move up, which decides whether a pull scrolls the list or
 * starts the refresh gesture. Subclasses set colors and the listener through the helpers below,
 * which need onCreateView to have run first.
 */
package com.zalrebex.wizzy.conversation;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class SwipeListFragment extends ListFragment {
	private SwipeRefreshLayout refreshLayout;

	/**
	 * On API 14 and later the support helper answers directly; older versions infer it from the
	 * first visible position or from the first child's top lying above the top padding. An empty
	 * list on older versions yields false.
	 */
	private static boolean canScrollUp(ListView listView) {
		boolean result = false;
		if (Build.VERSION.SDK_INT >= 14) {
			result = ViewCompat.canScrollVertically(listView, -1);
		} else if (listView.getChildCount() > 0) {
			result = listView.getFirstVisiblePosition() > 0 || listView.getChildAt(0).getTop() < listView.getPaddingTop();
		}
		return result;
	}

	/**
	 * This setter and setOnRefreshListener use refreshLayout without a check, so call them only
	 * after onCreateView, for example from onViewCreated; setRefreshing alone tolerates being
	 * called earlier.
	 */
	public void setColorScheme(final int colorRes1, final int colorRes2, final int colorRes3, final int colorRes4) {
		refreshLayout.setColorScheme(colorRes1, colorRes2, colorRes3, colorRes4);
	}

	public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
		refreshLayout.setOnRefreshListener(listener);
	}

	public void setRefreshing(boolean refreshing) {
		if (refreshLayout != null) {
			refreshLayout.setRefreshing(refreshing);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// The superclass's view becomes the only child of the refresh layout, filling it;
		// container must be non-null because its context builds the layout.
		refreshLayout = new SwipeLayout(container.getContext());
		refreshLayout.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		refreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return refreshLayout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	private class SwipeLayout extends SwipeRefreshLayout {

		public SwipeLayout(final Context context) {
			super(context);
		}

		@Override
		public boolean canChildScrollUp() {
			final ListView listView = SwipeListFragment.this.getListView();
			// A hidden list counts as scrolled to the top, so the pull gesture stays available.
			return listView.getVisibility() == View.VISIBLE ? canScrollUp(listView) : false;
		}
	}

}
