/*
 * Hosts four swipeable information pages with a row of tab indicators and previous/next buttons.
 * The adapter is built with the tab host and pager and is set on the pager; setupTabs then adds
 * one tab per page. Tab changes, whether from the tab row or the buttons, reach the pager through
 * the adapter and then update the arrows. Swipes call the adapter's onPageSelected, which sets the
 * current tab and so triggers the same path.
 */
package com.zalrebex.wizzy.screens.settings;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.screens.BaseCallFragment;

public class WhyZangiFragment extends BaseCallFragment {

	private static String logTag = WhyZangiFragment.class.getCanonicalName();
	private ImageView closeButton;
	private ViewPager pager;
	private WhyZangiPagerAdapter pagerAdapter;
	private TabHost tabHost;
	private TabWidget tabWidget;
	private TextView previewButton;
	private TextView nextButton;
	private ImageView prevArrow;
	private ImageView nextArrow;
	/**
	 * The bounds 0 and 3 match the adapter's fixed count of four pages. For example, position 2
	 * shows both arrows and position 3 hides the next arrow.
	 */
	private void updateArrows(int position){
		if(position == 0){
			previewButton.setVisibility(View.GONE);
			prevArrow.setVisibility(View.GONE);
		}
		else{
			previewButton.setVisibility(View.VISIBLE);
			prevArrow.setVisibility(View.VISIBLE);
		}
		
		if(position == 3){
			nextButton.setVisibility(View.GONE);
			nextArrow.setVisibility(View.GONE);
		}
		else{
			nextButton.setVisibility(View.VISIBLE);
			nextArrow.setVisibility(View.VISIBLE);
		}
	}
	
	private void setupTabs() {
		tabHost.setup();
		// Tab tags are the index strings "0" to "3". onTabChanged parses them back with
		// Integer.valueOf, so the tags must stay numeric. getItem(i) is called only to get the
		// page class.
		for (int i=0; i<pagerAdapter.getCount(); i++) { 
			TabSpec tab = tabHost.newTabSpec(""+i);
			RelativeLayout newTab = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.getting_starred_tab_indikator,null);
			tab.setIndicator(newTab);
			pagerAdapter.addTab(tab, pagerAdapter.getItem(i).getClass(), null);
		}
		tabHost.setCurrentTab(0);
		// This listener replaces the one the adapter registered in its constructor, so it has to
		// forward to pagerAdapter.onTabChanged itself.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabTag) {	
				pagerAdapter.onTabChanged(tabTag);
				
				int selectedTab = Integer.valueOf(tabTag);
				updateArrows(selectedTab);
			}
		});

	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.why_zangi_fragment, container,
				false);

		closeButton = (ImageView) v.findViewById(R.id.close_button);
		pager = (ViewPager) v.findViewById(R.id.view_pager);
		tabHost = (TabHost) v.findViewById(R.id.tab_host);
		tabWidget = (TabWidget) v.findViewById(android.R.id.tabs);
		
		previewButton = (TextView) v.findViewById(R.id.preview_button_id);
		nextButton = (TextView) v.findViewById(R.id.next_button_id);
		prevArrow = (ImageView) v.findViewById(R.id.prev_button_image_view);
		nextArrow = (ImageView) v.findViewById(R.id.next_button_image_view);

		pagerAdapter = new WhyZangiPagerAdapter(getFragmentManager(), getActivity(), tabHost, pager);
		pager.setAdapter(pagerAdapter);
		// setupTabs needs pagerAdapter, so the adapter has to be created first.
		setupTabs();

		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		
		previewButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Selecting a page through the adapter sets the current tab. That fires the tab
				// listener, which moves the pager and updates the arrows.
				if(pagerAdapter.getCurrentPage() > 0){
					pagerAdapter.onPageSelected(pagerAdapter.getCurrentPage()-1);
				}
			}
		});
		
		nextButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Moves forward by calling onPageSelected with the next index, following the same
				// path as the previous button.
				if(pagerAdapter.getCurrentPage() < pagerAdapter.getCount()){
					pagerAdapter.onPageSelected(pagerAdapter.getCurrentPage()+1);
				}
			}
		});

		return v;
	}
}
