/*
 * Shows the invite step of the rate/share/invite prompt in the shared share layout. Each button
 * records the prompt's next state through the ShareStateStore and then finishes the host activity.
 * Sending the SMS and "no thanks" both save state 3 without counting; "later" and the close button
 * save state 2 and count it.
 */
package com.zalrebex.wizzy.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.wizzy.R;

/** The "invite friends" step of the rate/share/invite prompt: opens the invitation SMS. */
public class InviteFragment extends BaseCallFragment {

    /**
     * Must be set through setStateStore before any button is pressed, because every click handler
     * uses it without a null check.
     */
    private ShareStateStore stateStore;

    private String tag = InviteFragment.class.getCanonicalName();

    public InviteFragment() {
        setPendingNumber(tag);
        setCurrentScreen(ScreenType.R_SH_IN_SHARE);
    }

    public void setStateStore(ShareStateStore store) {
        this.stateStore = store;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.screen_share_fragment, container, false);
        mView.findViewById(R.id.btn_functional).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stateStore.saveState(3, System.currentTimeMillis(), false);
                sendInvitationSms("");
                getActivity().finish();
            }
        });
        View.OnClickListener later = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stateStore.saveState(2, System.currentTimeMillis(), true);
                getActivity().finish();
            }
        };
        // The close icon and the later button share one listener, so dismissing the screen counts
        // the same as choosing later.
        mView.findViewById(R.id.close_rate_share_invite_screen).setOnClickListener(later);
        mView.findViewById(R.id.btn_later).setOnClickListener(later);
        mView.findViewById(R.id.no_tanks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stateStore.saveState(3, System.currentTimeMillis(), false);
                getActivity().finish();
            }
        });
        return mView;
    }
}
