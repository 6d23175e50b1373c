package com.zalrebex.wizzy.screens.settings.free.minutes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.screens.BaseCallFragment;

/**
 * The free-minutes entry of the balance screen when the server offers no way to earn minutes:
 * it says so and nothing more.
 */
public class FreeMinutesFragment extends BaseCallFragment {

    private static final String TAG = FreeMinutesFragment.class.getCanonicalName();

    public FreeMinutesFragment() {
        setPendingNumber(TAG);
        setCurrentScreen(ScreenType.USER_PROMOTIONS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(getActivity());
        text.setText(R.string.free_minutes_alert_text);
        return text;
    }
}
