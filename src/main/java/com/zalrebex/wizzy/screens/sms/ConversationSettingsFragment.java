/*
 * Edits the settings of one conversation; only its background row is wired up. onResume takes the
 * ChatSettings from MainZangiActivity's arguments bundle, falling back to a new instance. Tapping
 * the background row passes that object on through the shared arguments and then starts
 * ScreenChooseBackground.
 */
package com.zalrebex.wizzy.screens.sms;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zalrebex.wizzy.MainZangiActivity;
import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.model.sms.ChatSettings;

public class ConversationSettingsFragment extends BaseCallFragment {
    private static final String TAG = ConversationSettingsFragment.class.getCanonicalName();
    private RelativeLayout backgroundLayout;
    private int mode = 1;
    /**
     * Set on each onResume, so it holds a value before the background row can be tapped.
     */
    ChatSettings chatSettings;

    public ConversationSettingsFragment() {
        setPendingNumber(TAG);
        setCurrentScreen(ScreenType.CHAT_SETTING_T);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.conversation_settings, container, false);
        backgroundLayout = (RelativeLayout) v.findViewById(R.id.background_layout);
        backgroundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent chooseBackgroundIntent = new Intent(getActivity(), ScreenChooseBackground.class);
                // The settings are stored in the shared arguments bundle before startActivity; the
                // intent itself carries no extras.
                getSharedArgs().putSerializable(AppConstants.EXTRA_CHAT_SETTINGS, chatSettings);
                startActivity(chooseBackgroundIntent);
            }
        });
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle args = MainZangiActivity.getArguments();
        chatSettings = (ChatSettings) args.getSerializable(AppConstants.EXTRA_CHAT_SETTINGS);
        // When the arguments hold no settings, a new ChatSettings with its defaults is used
        // instead.
        if (chatSettings == null) {
            chatSettings = new ChatSettings();
        }
    }
}
