/*
 * A pager adapter whose page count is the number of tabs added, not the size of tabInfo. Each
 * addTab adds a TabHost tab with an empty content view, raises the count, registers this adapter
 * as the pager's page listener and notifies the pager. Page i is built from tabInfo item i, so
 * tabs must be added in tabInfo's order and never outnumber its items. Selecting a page selects
 * the tab at the same index, and onTabChanged moves the pager to the current tab.
 */
package com.zalrebex.wizzy.screens.stikers;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TabHost;

import com.zalrebex.zangi.core.model.http.StickersTabInfoItem;

import java.util.List;

/**
 * The market's tabs: page i is a StickerListFragment of the server's tab i (its key as
 * "SELECTION_TAB_LIST"); the TabHost and the ViewPager follow each other.
 */
public class StickersPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
	private final List<StickersTabInfoItem> tabInfo;
	private final Context context;
	private final TabHost tabHost;
	private final ViewPager viewPager;
	/**
	 * Raised by one on each addTab and returned by getCount.
	 */
	private int tabCount;

	public StickersPagerAdapter(FragmentManager fm, List<StickersTabInfoItem> tabInfo, Context context, TabHost tabHost, ViewPager viewPager) {
		super(fm);
		this.tabInfo = tabInfo;
		this.context = context;
		this.tabHost = tabHost;
		this.viewPager = viewPager;
	}

	/** The tab's content is an empty view: the pages are the ViewPager's. */
	public void addTab(TabHost.TabSpec spec, Class<?> fragmentClass, Bundle args) {
		spec.setContent(new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				return new View(context);
			}
		});
		tabHost.addTab(spec);
		tabCount++;
		// Set again on every call, and the adapter is the listener each time.
		viewPager.setOnPageChangeListener(this);
		// Lets the ViewPager see the new page count.
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		Bundle args = new Bundle();
		args.putString("SELECTION_TAB_LIST", tabInfo.get(position).getKey());
		// FragmentPagerAdapter calls this only when it has no fragment yet for the position.
		return Fragment.instantiate(context, StickerListFragment.class.getName(), args);
	}

	@Override
	public int getCount() {
		return tabCount;
	}

	/**
	 * Moves the pager to the tab now selected, index for index.
	 */
	public void onTabChanged(String tabId) {
		viewPager.setCurrentItem(tabHost.getCurrentTab());
	}

	@Override
	public void onPageSelected(int position) {
		tabHost.setCurrentTab(position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
