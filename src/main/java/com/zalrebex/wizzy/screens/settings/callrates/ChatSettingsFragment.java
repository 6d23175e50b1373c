/*
 * Chat settings screen with a link to the background picker and two switches: the quick chat
 * dialog and the left/right swap. Each switch starts from the MessageStore value, falls back to
 * the Preferences value, and then to a fixed default. Every change is written back to MessageStore
 * as the string "true" or "false". Tapping a row toggles its checkbox, and the checkbox listeners
 * also store any change, so both paths end in the same stored value.
 */
package com.zalrebex.wizzy.screens.settings.callrates;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.wizzy.screens.sms.ScreenChooseBackground;
import com.zalrebex.zangi.core.services.MessageStore;
import com.zalrebex.zangi.core.services.Preferences;
import com.zalrebex.zangi.core.utils.AppConstants;

public class ChatSettingsFragment extends BaseCallFragment {

    private static final String TAG = ChatSettingsFragment.class
            .getCanonicalName();
    private final MessageStore preferences;
    private final Preferences settings;
    private RelativeLayout chatBackgroundLayout;
    private RelativeLayout quickChatDialogLayout;
    private RelativeLayout leftRightSwitchLayout;
    private CheckBox quickDialogCheckBox;
    private CheckBox leftRightCheckBox;

    /**
     * Services are fetched from NotificationEngine once, at construction, so the fields can be
     * final.
     */
    public ChatSettingsFragment() {
        setPendingNumber(TAG);
        this.setCurrentScreen(ScreenType.MORE_T);
        this.preferences = NotificationEngine.getInstance2().getMessageStore();
        this.settings = NotificationEngine.getInstance2().getPreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_settings_fragment, container, false);
        chatBackgroundLayout = (RelativeLayout) view.findViewById(R.id.chat_background);
        quickChatDialogLayout = (RelativeLayout) view.findViewById(R.id.show_quick_chat_dialog);
        leftRightSwitchLayout = (RelativeLayout) view.findViewById(R.id.switch_left_right);
        quickDialogCheckBox = (CheckBox) view.findViewById(R.id.check_box_quick_dialog);
        leftRightCheckBox = (CheckBox) view.findViewById(R.id.check_switch_left_right);
        chatBackgroundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The background is chosen in a separate activity, ScreenChooseBackground, not
                // inside this fragment.
                Intent intent = new Intent(getActivity(), ScreenChooseBackground.class);
                startActivity(intent);
            }
        });
        // When neither store has a value, left/right defaults to off and the quick dialog to on.
        // These setChecked calls run before the checked-change listeners are attached, so loading
        // the initial state writes nothing back.
        leftRightCheckBox.setChecked(preferences.getBoolean(AppConstants.SWITCH_LEFT_RIGHT, settings.getBoolean(AppConstants.SWITCH_LEFT_RIGHT, false)));
        quickDialogCheckBox.setChecked(preferences.getBoolean(AppConstants.SHOW_QUICK_CHAT_DIALOG, settings.getBoolean(AppConstants.SHOW_QUICK_CHAT_DIALOG, true)));
        quickChatDialogLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the box and stores the new value. setChecked also fires the checked-change
                // listener registered below. Presence is published after either change.
                if (quickDialogCheckBox.isChecked()) {
                    quickDialogCheckBox.setChecked(false);
                    preferences.putString(AppConstants.SHOW_QUICK_CHAT_DIALOG, String.valueOf(false));
                    NotificationEngine.getInstance2().getPresenceService().publishPresence();
                } else {
                    quickDialogCheckBox.setChecked(true);
                    preferences.putString(AppConstants.SHOW_QUICK_CHAT_DIALOG, String.valueOf(true));
                    NotificationEngine.getInstance2().getPresenceService().publishPresence();
                }
            }
        });
        leftRightSwitchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same toggle as the quick dialog row, but without publishing presence.
                if (leftRightCheckBox.isChecked()) {
                    leftRightCheckBox.setChecked(false);
                    preferences.putString(AppConstants.SWITCH_LEFT_RIGHT, String.valueOf(false));
                } else {
                    leftRightCheckBox.setChecked(true);
                    preferences.putString(AppConstants.SWITCH_LEFT_RIGHT, String.valueOf(true));
                }
            }
        });
        // Handles toggles of the box itself, so the stored value follows the box however it was
        // changed.
        quickDialogCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        preferences.putString(AppConstants.SHOW_QUICK_CHAT_DIALOG, String.valueOf(isChecked));
                    }
                });
        leftRightCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        preferences.putString(AppConstants.SWITCH_LEFT_RIGHT, String.valueOf(isChecked));

                    }
                });
        return view;
    }
}
