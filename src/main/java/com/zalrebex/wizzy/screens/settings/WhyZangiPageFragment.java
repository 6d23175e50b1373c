/*
 * Builds one information page whose layout and learn-more link are chosen by the
 * "SELECTION_TAB_INFO" index from its arguments. The constructor sets the pending number and the
 * current screen type on the base fragment. The learn-more button opens the page's web address
 * with an ACTION_VIEW intent.
 */
package com.zalrebex.wizzy.screens.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.screens.BaseCallFragment;

public class WhyZangiPageFragment extends BaseCallFragment {

	private static String logTag = WhyZangiPageFragment.class.getCanonicalName();
	private int selectedTab;
	private View pageView;
	private TextView learnMoreButton;
	
	public WhyZangiPageFragment(){
		setPendingNumber(logTag);
		setCurrentScreen(ScreenType.GETTING_STARTED_FRAGMENT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Requires arguments; the adapter's getItem always supplies this index.
		selectedTab = getArguments().getInt("SELECTION_TAB_INFO");
		// Only indexes 0 to 3 have a layout; any other value leaves pageView unset.
		switch (selectedTab) {
		case 0:// Low Internet Data Usage
			pageView = inflater.inflate(
					R.layout.why_zangi_low_internet, container, false);
			break;
		case 1: // Lowest Bandwidth Usage
			pageView = inflater.inflate(
					R.layout.why_zangi_lowest_bandwidth, container, false);
			break;
		case 2:// Lowest Battery Usage
			pageView = inflater.inflate(
					R.layout.why_zangi_battery_usage, container, false);
			break;
		case 3: //Free Voice Video
			pageView = inflater.inflate(
					R.layout.why_zangi_video_calls, container, false);
			break;
		}
		
		learnMoreButton = (TextView) pageView.findViewById(R.id.learn_more_button);

        learnMoreButton.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
				Uri webpage = null;
				// Reads selectedTab at click time. Indexes 0 and 1 open the same address.
				switch (selectedTab) {
				case 0:// Low Internet Data Usage
					webpage = Uri.parse("http://www.product.example/features/bandwidth-usage");
					break;
				case 1: // Lowest Bandwidth Usage
					webpage = Uri.parse("http://www.product.example/features/bandwidth-usage");
					break;
				case 2:// Lowest Battery Usage
					webpage = Uri.parse("http://www.product.example/features/battery-usage");
					break;
				case 3: //Free Voice Video
					webpage = Uri.parse("http://www.product.example/features/free-voice-and-video-chat");
					break;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
				startActivity(intent);
        	}
		});

		return pageView;
	}
}
