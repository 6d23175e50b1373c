/*
 * Keeps a TabHost and a ViewPager in step: each tab is backed by a fragment shown in the pager,
 * and the tab itself gets only an empty placeholder view. Swiping the pager selects the matching
 * tab and, when needed, animates the horizontal scroll view holding the tab strip so nearby tabs
 * stay visible; tapping a tab moves the pager. lastPosition holds the last selected index so
 * onPageSelected can tell which way the user moved. Tabs and fragments are appended together, so a
 * tab's index and its fragment's index must stay equal.
 */
package com.zalrebex.wizzy.adapter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.util.List;
import java.util.Vector;

/**
 * This demonstrates how you can implement switching between the tabs of a
 * TabHost through fragments. It uses a trick (see the code below) to allow the
 * tabs to switch between fragments instead of simple views.
 */

public class TabPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener {
	private final Context context;
	private final TabHost tabHost;
	private final ViewPager viewPager;
	private final HorizontalScrollView scrollView;
	/**
	 * Index i holds the fragment for tab i; addTab and addTabClass append to the tab host and to
	 * this list in the same call.
	 */
	private final List<Fragment> fragments = new Vector<Fragment>();

	public TabPagerAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager, Fragment parent, HorizontalScrollView scrollView) {
		super(parent.getFragmentManager());
		this.context = activity;
		this.tabHost = tabHost;
		this.viewPager = pager;
		// The adapter listens to both widgets, and that is what keeps them synchronised.
		this.tabHost.setOnTabChangedListener(this);
		this.viewPager.setOnPageChangeListener(this);
		this.viewPager.setOffscreenPageLimit(1);
		this.scrollView = scrollView;
	}

	public void addTab(TabHost.TabSpec tabSpec, Fragment fragment) {
		// TabHost needs content for every tab; a zero-size blank view satisfies it while the pager
		// shows the real content.
		tabSpec.setContent(new DummyTabContentFactory(context));
		String tag = tabSpec.getTag();
		tabHost.addTab(tabSpec);
		fragments.add(fragment);
		this.notifyDataSetChanged();
	}

	public void addTabClass(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
		tabSpec.setContent(new DummyTabContentFactory(context));
		String tag = tabSpec.getTag();

		TabInfo info = new TabInfo(tag, clss, args);
		tabHost.addTab(tabSpec);
		// The fragment is created right away with the given arguments, so it exists before the
		// pager first asks for it.
		fragments.add(Fragment.instantiate(context, info.fragmentClass.getName(), info.arguments));
		this.notifyDataSetChanged();
	}

	class DummyTabContentFactory implements TabHost.TabContentFactory {
		private final Context context;

		public DummyTabContentFactory(Context context) {
			this.context = context;
		}

		@Override
		public View createTabContent(String tag) {
			View v = new View(context);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}

	private class TabInfo {
		private String tag;
		private Class<?> fragmentClass;
		private Bundle arguments;

		TabInfo(String tag, Class<?> fragmentClass, Bundle args) {
			this.tag = tag;
			this.fragmentClass = fragmentClass;
			this.arguments = args;
		}
	}

	@Override
	public Fragment getItem(int position) {
		// Returns the stored instance rather than creating a new one.
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		View currentView;
		TabWidget widget;
		int width;
		Rect rect;
		// Moving left, the code checks the tab two places back. If that tab exists but is
		// off-screen, the strip scrolls so the tab just left of the selected one sits at its left
		// edge. At positions 0 and 1 that tab does not exist (getChildAt returns null), so the
		// strip scrolls to 0.
		if (position < lastPosition) {
			if (scrollView.canScrollHorizontally(-1)) {
				widget = tabHost.getTabWidget();
				currentView = widget.getChildAt(position - 2);
				if (currentView != null) {
					rect = new Rect();
					scrollView.getHitRect(rect);
					if (!currentView.getLocalVisibleRect(rect)) {
						int left = widget.getChildAt(position - 1).getLeft();

						ObjectAnimator anim = ObjectAnimator.ofInt(scrollView, "scrollX", new int[] { left });
						anim.setStartDelay(100);
						anim.setDuration(100);
						anim.start();
					}
				} else {
					ObjectAnimator anim = ObjectAnimator.ofInt(scrollView, "scrollX", new int[] { 0 });
					anim.setStartDelay(100);
					anim.setDuration(100);
					anim.start();

				}
			}
		} else {
			// Moving right: if the tab two places ahead is hidden, scroll on by the selected tab's
			// width. Past the last tab, scroll to the right end of the strip.
			if (scrollView.canScrollHorizontally(1)) {

				widget = tabHost.getTabWidget();
				currentView = widget.getChildAt(position + 2);
				if (currentView != null) {
					rect = new Rect();
					scrollView.getHitRect(rect);
					if (!currentView.getLocalVisibleRect(rect)) {
						width = widget.getChildAt(position).getWidth();
						// Example: with scrollX 300 and a selected tab 120 wide, the strip
						// animates to 420.
						ObjectAnimator anim = ObjectAnimator.ofInt(scrollView, "scrollX", new int[] { width + scrollView.getScrollX() });
						anim.setStartDelay(100);
						anim.setDuration(100);
						anim.start();
					}
				} else {
					// This is the end of the scroll range: content width minus the scroll view's
					// width, plus its horizontal padding.
					ObjectAnimator anim = ObjectAnimator.ofInt(scrollView, "scrollX", new int[] { scrollView.getChildAt(0).getWidth() - scrollView.getWidth() + scrollView.getPaddingLeft() + scrollView.getPaddingRight() });
					anim.setStartDelay(100);
					anim.setDuration(100);
					anim.start();
				}
			}
		}
		widget = tabHost.getTabWidget();
		// Descendant focus is blocked while the tab changes, so the tab widget's children do not
		// take focus. The earlier setting is restored right after.
		int oldFocusability = widget.getDescendantFocusability();
		widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		tabHost.setCurrentTab(position);
		widget.setDescendantFocusability(oldFocusability);
		// Stored so the next selection is compared against this page.
		lastPosition = position;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onTabChanged(String tabId) {
		// Copies a tab tap into the pager and sets lastPosition to the chosen tab.
		int position = tabHost.getCurrentTab();
		viewPager.setCurrentItem(position);
		lastPosition = position;
	}

	/**
	 * Starts at 0, which matches the first tab.
	 */
	int lastPosition = 0;
}
