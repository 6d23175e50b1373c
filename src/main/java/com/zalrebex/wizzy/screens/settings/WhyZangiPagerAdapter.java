/*
 * Links a ViewPager and a TabHost in both directions. Swiping calls onPageSelected, which sets the
 * current tab and records currentPage. Choosing a tab calls onTabChanged, which moves the pager.
 * Pages come from getItem, which builds a new page fragment carrying its index, and the page count
 * is fixed at four. addTab gives each tab spec blank content and records a TabInfo and an
 * instantiated fragment for it.
 */
package com.zalrebex.wizzy.screens.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.util.ArrayList;

public class WhyZangiPagerAdapter extends FragmentPagerAdapter implements
		ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener {

	Context context;

	private final TabHost tabHost;
	private final ViewPager viewPager;
	private final ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	private final ArrayList<TabInfo> tabInfos = new ArrayList<>();
	private int currentPage;

	static final class TabInfo {
		private final String tag;
		private final Class<?> fragmentClass;
		private final Bundle arguments;

		TabInfo(String _tag, Class<?> _class, Bundle _arguments) {
			tag = _tag;
			fragmentClass = _class;
			arguments = _arguments;
		}
	}

	/**
	 * Tabs only act as indicators, so each tab's content is an empty view with zero minimum size.
	 */
	static class BlankTabContentFactory implements TabHost.TabContentFactory {
		private final Context context;

		public BlankTabContentFactory(Context ctx) {
			context = ctx;
		}

		public View createTabContent(String tag) {
			View v = new View(context);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}
	
	public int getCurrentPage() {
		return currentPage;
	}

	public WhyZangiPagerAdapter(FragmentManager fm, Context _context, TabHost _host, ViewPager _pager) {
		super(fm);
		context = _context;
		tabHost = _host;
		viewPager = _pager;
		// Registers itself on both widgets. A later setOnTabChangedListener call replaces this
		// registration.
		tabHost.setOnTabChangedListener(this);
		viewPager.setOnPageChangeListener(this);
		// A limit of 3 keeps all four pages in memory.
		viewPager.setOffscreenPageLimit(3);

	}

	public void addTab(TabHost.TabSpec tabSpec, Class<?> _class, Bundle _args) {
		tabSpec.setContent(new BlankTabContentFactory(context));
		String tag = tabSpec.getTag();
		TabInfo info = new TabInfo(tag, _class, _args);
		tabInfos.add(info);
		tabHost.addTab(tabSpec);
		
		Fragment fragment = Fragment.instantiate(context, info.fragmentClass.getName(), info.arguments);
		fragments.add(fragment);

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return 4;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = new WhyZangiPageFragment();

		Bundle args = new Bundle();
		args.putInt("SELECTION_TAB_INFO", position);
		fragment.setArguments(args);
		return fragment;
	}




	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		TabWidget widget = tabHost.getTabWidget();
		int oldFocusability = widget.getDescendantFocusability();
		// Blocks focus from moving into the tab widget while the tab changes, then restores the
		// previous setting.
		widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		tabHost.setCurrentTab(position);
		widget.setDescendantFocusability(oldFocusability);
		// The previous and next buttons read currentPage to work out their target.
		currentPage = position;
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onTabChanged(String tag) {
		// The tag is ignored, and the index is read from the tab host.
		int position = tabHost.getCurrentTab();
		viewPager.setCurrentItem(position);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Titles are numbered from one: position 0 gives "Section 1".
		return "Section " + (position + 1);
	}

}
