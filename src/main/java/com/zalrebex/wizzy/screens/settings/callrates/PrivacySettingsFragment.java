/*
 * Privacy settings screen with four switches (online status, typing, seen, join notification) and
 * a link to the block list. Online status and typing are read from MessageStore with a fallback to
 * Preferences. Seen and join notification are read from MessageStore only, with a default of on.
 * Row taps toggle the boxes, and the boxes' own listeners store each change as "true" or "false".
 * Online status changes also publish presence, and join notification changes are also sent to the
 * server through updateJoinNotification.
 */
package com.zalrebex.wizzy.screens.settings.callrates;

import android.os.AsyncTask;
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
import com.zalrebex.zangi.core.services.MessageStore;
import com.zalrebex.zangi.core.services.Preferences;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.connection.keepalive.HttpApiClient;

public class PrivacySettingsFragment extends BaseCallFragment {
    private static final String TAG = PrivacySettingsFragment.class.getCanonicalName();
    private final Preferences settings;
    private RelativeLayout onlineStatusLayout;
    private RelativeLayout typingLayout;
    private RelativeLayout seenLayout;
    private RelativeLayout joinNotificationLayout;
    private RelativeLayout blockListLayout;
    private CheckBox onlineStatusCheckBox;
    private CheckBox typingCheckBox;
    private CheckBox seenCheckBox;
    private CheckBox joinNotificationCheckBox;
    private final MessageStore preferences;

    /**
     * Saves the value locally first, then sends it to the server on a background task. A failure
     * is only logged, so the local value and the server can differ until the next change.
     */
    private void updateJoinNotification(final boolean enable) {
        preferences.putString(AppConstants.SHOW_JOIN_NOTIFICATION, String.valueOf(enable));
        AsyncTask<Void, Void, Void> joinNotificationTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    HttpApiClient.getInstance().setUserJoin(enable);
                } catch (Exception e) {
                    Logger.error(TAG, "Error"+e.getMessage());
                }
                return null;
            }

        };
        joinNotificationTask.execute();
    }

    /**
     * Services are fetched from NotificationEngine once, at construction.
     */
    public PrivacySettingsFragment() {
        setPendingNumber(TAG);
        this.setCurrentScreen(ScreenType.MORE_T);
        this.preferences = NotificationEngine.getInstance2().getMessageStore();
        this.settings = NotificationEngine.getInstance2().getPreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.privicy_settings_fragment, container, false);
        onlineStatusLayout = (RelativeLayout) view.findViewById(R.id.on_line_status);
        typingLayout = (RelativeLayout) view.findViewById(R.id.typing_layout);
        seenLayout = (RelativeLayout) view.findViewById(R.id.seen_layout);
        joinNotificationLayout = (RelativeLayout) view.findViewById(R.id.show_join_notification);
        blockListLayout = (RelativeLayout) view.findViewById(R.id.block_list);
        onlineStatusCheckBox = (CheckBox) view.findViewById(R.id.check_box_on_line_status);
        joinNotificationCheckBox = (CheckBox) view.findViewById(R.id.check_box_join_notification);
        typingCheckBox = (CheckBox) view.findViewById(R.id.check_box_typing);
        seenCheckBox = (CheckBox) view.findViewById(R.id.check_box_seen);
        // Typing and online status fall back to Preferences and then to true; join and seen
        // default to true directly. The listeners are attached only after these calls, so loading
        // the state triggers no write and no request.
        typingCheckBox.setChecked(preferences.getBoolean("SHOW_TYPING", settings.getBoolean("SHOW_TYPING", true)));
        onlineStatusCheckBox.setChecked(preferences.getBoolean("SHOW_ONLINE_STATUS", settings.getBoolean("SHOW_ONLINE_STATUS", true)));
        joinNotificationCheckBox.setChecked(preferences.getBoolean(AppConstants.SHOW_JOIN_NOTIFICATION, true));
        seenCheckBox.setChecked(preferences.getBoolean("SHOW_SEEN", true));

        onlineStatusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the box, stores the value, then publishes presence. setChecked also
                // fires the checked-change listener registered below.
                if (onlineStatusCheckBox.isChecked()) {
                    onlineStatusCheckBox.setChecked(false);
                    preferences.putString("SHOW_ONLINE_STATUS", String.valueOf(false));
                    NotificationEngine.getInstance2().getPresenceService().publishPresence();
                } else {
                    onlineStatusCheckBox.setChecked(true);
                    preferences.putString("SHOW_ONLINE_STATUS", String.valueOf(true));
                    NotificationEngine.getInstance2().getPresenceService().publishPresence();
                }
            }
        });
        typingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Typing and seen rows only store the value; neither publishes presence nor
                // contacts the server.
                if (typingCheckBox.isChecked()) {
                    typingCheckBox.setChecked(false);
                    preferences.putString("SHOW_TYPING", String.valueOf(false));
                } else {
                    typingCheckBox.setChecked(true);
                    preferences.putString("SHOW_TYPING", String.valueOf(true));
                }
            }
        });
        seenLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (seenCheckBox.isChecked()) {
                    seenCheckBox.setChecked(false);
                    preferences.putString("SHOW_SEEN", String.valueOf(false));
                } else {
                    seenCheckBox.setChecked(true);
                    preferences.putString("SHOW_SEEN", String.valueOf(true));
                }
            }
        });

        // Goes through updateJoinNotification so the server is told as well as the local store.
        joinNotificationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (joinNotificationCheckBox.isChecked()) {
                    joinNotificationCheckBox.setChecked(false);
                    updateJoinNotification(false);
                } else {
                    joinNotificationCheckBox.setChecked(true);
                    updateJoinNotification(true);
                }
            }
        });
        // Online status is the only switch whose listener republishes presence.
        onlineStatusCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        preferences.putString("SHOW_ONLINE_STATUS", String.valueOf(isChecked));
                        NotificationEngine.getInstance2().getPresenceService().publishPresence();
                    }
                });

        typingCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        preferences.putString("SHOW_TYPING", String.valueOf(isChecked));

                    }
                });
        seenCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        preferences.putString("SHOW_SEEN", String.valueOf(isChecked));
                    }
                });
        // Any change of the join box, from a row tap or a direct tap on the box, is sent to the
        // server.
        joinNotificationCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        updateJoinNotification(isChecked);
                    }
                });

        // Opens BlockedContactsFragment, which loads its own list from the server.
        blockListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadContacts().openScreen(BlockedContactsFragment.class);
            }
        });
        return view;
    }
}
