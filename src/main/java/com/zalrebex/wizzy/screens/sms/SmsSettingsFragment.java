/*
 * Serves as the SMS settings screen that ConversationListFragment's settings button opens. Both
 * overrides only call the superclass, so it behaves exactly like SettingsFragment.
 */
package com.zalrebex.wizzy.screens.sms;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.wizzy.screens.settings.callrates.SettingsFragment;

public class SmsSettingsFragment extends SettingsFragment {
    private static final String TAG = SmsSettingsFragment.class.getCanonicalName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


}
