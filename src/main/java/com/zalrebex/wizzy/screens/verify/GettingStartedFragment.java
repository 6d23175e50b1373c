/*
 * Inflates one of four getting-started pages, picked by the integer "SELECTION_TAB_INFO" argument
 * that TabsPagerAdapter.getItem sets to the pager position. The constructor registers the screen
 * name and type with the base fragment before any view exists.
 */
package com.zalrebex.wizzy.screens.verify;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.screens.BaseCallFragment;

public class GettingStartedFragment extends BaseCallFragment {

    private static String className = GettingStartedFragment.class.getCanonicalName();
    private int selectedTab;

    private View pageView;

    public GettingStartedFragment() {
        setPendingNumber(className);
        setCurrentScreen(ScreenType.GETTING_STARTED_FRAGMENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must be set before the view is created. Positions 0 to 3 map, in order, to
        // the video, audio, message and stickers layouts.
        selectedTab = getArguments().getInt("SELECTION_TAB_INFO");
        switch (selectedTab) {
            case 0:
                pageView = inflater.inflate(R.layout.getting_started_video_page, container, false);
                break;
            case 1:
                pageView = inflater.inflate(R.layout.getting_started_audio_page, container, false);
                break;
            case 2:
                pageView = inflater.inflate(R.layout.getting_started_message_page, container, false);
                break;
            case 3:
                pageView = inflater.inflate(R.layout.getting_started_stickers_page, container, false);
                break;
        }
        return pageView;
    }

}
