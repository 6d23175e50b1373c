/*
 * Keeps a TabHost and a ViewPager on the same position: page swipes select the matching tab, and
 * tab clicks set the matching page. Pages come from getItem as GettingStartedFragment instances
 * given their position, with the count fixed at four. addTab registers each tab spec with an empty
 * content view and records a TabInfo and an instantiated fragment per tab. The constructor
 * installs this object as the listener on both widgets.
 */
package com.zalrebex.wizzy.screens.verify;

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

public class TabsPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener {
        Context context;
        private final TabHost tabHost;
        private final ViewPager viewPager;
        /**
         * Holds one entry per addTab call, at the same index as the matching entry in fragments.
         */
        private final ArrayList<TabInfo> tabInfos = new ArrayList<>();
        private final ArrayList<Fragment> fragments = new ArrayList<>();
        /**
         * Changed only in onPageSelected, so it holds the last page the pager selected.
         */
        private int currentPosition;
        private RegistrationScreen callback;

        public TabsPagerAdapter(FragmentManager fm, Context context, TabHost tabHost, ViewPager viewPager, RegistrationScreen callback) {
            super(fm);
            this.context = context;
            this.tabHost = tabHost;
            this.viewPager = viewPager;
            this.callback = callback;
            this.tabHost.setOnTabChangedListener(this);
            this.viewPager.setOnPageChangeListener(this);
            // With four pages, an offscreen limit of 3 keeps every page alive from any current
            // page, so switching does not recreate their views.
            this.viewPager.setOffscreenPageLimit(3);
        }

        public int getCurrentPosition() {
            return currentPosition;
        }

        public void addTab(TabHost.TabSpec spec, Class<?> clss, Bundle args) {
            // TabHost needs content for each spec; the empty view fills that slot while the
            // ViewPager shows the real page.
            spec.setContent(new EmptyTabContentFactory(context));
            String tag = spec.getTag();

            TabInfo info = new TabInfo(tag, clss, args);
            tabInfos.add(info);
            this.tabHost.addTab(spec);

            // The fragment is built by class name with the tab's arguments and stored at the same
            // index as its TabInfo.
            fragments.add(Fragment.instantiate(context, info.contentClass.getName(), info.args));
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public Fragment getItem(int position) {
            // Builds a new fragment on each call and passes its position as SELECTION_TAB_INFO,
            // which GettingStartedFragment reads to pick its layout. FragmentPagerAdapter calls
            // this only when no fragment exists yet for that position.
            Fragment fragment = new GettingStartedFragment();
            Bundle args = new Bundle();
            args.putInt("SELECTION_TAB_INFO", position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "Section " + (position + 1);
        }

        /**
         * Blocking descendant focus while the tab changes stops the tab widget from taking focus
         * during the switch; the old setting is restored afterwards. setCurrentTab fires
         * onTabChanged, which sets the pager back to the same position.
         */
        @Override
        public void onPageSelected(int position) {
            TabWidget widget = tabHost.getTabWidget();
            int oldFocusability = widget.getDescendantFocusability();
            widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            tabHost.setCurrentTab(position);
            widget.setDescendantFocusability(oldFocusability);
            currentPosition = position;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onTabChanged(String tabId) {
            // The current tab index is used rather than tabId, so tab order has to match page
            // order.
            int position = this.tabHost.getCurrentTab();
            this.viewPager.setCurrentItem(position);
        }

    static final class TabInfo {
        private final String tag;
        private final Class<?> contentClass;
        private final Bundle args;

        TabInfo(String tag, Class<?> contentClass, Bundle args) {
            this.tag = tag;
            this.contentClass = contentClass;
            this.args = args;
        }
    }

    /**
     * Supplies the blank, zero-minimum-size view each tab spec needs, since the visible pages live
     * in the ViewPager.
     */
    static class EmptyTabContentFactory implements TabHost.TabContentFactory {

        private final Context context;

        public EmptyTabContentFactory(Context context) {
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
}
