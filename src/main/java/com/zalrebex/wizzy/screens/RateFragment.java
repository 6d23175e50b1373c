/*
 * Shows the rate step of the rate/share/invite prompt in the shared share layout. Each button
 * records the prompt's next state through the ShareStateStore and then finishes the host activity.
 * Rating and "no thanks" both save state 1 without counting; "later" and the close button save
 * state 0 and count it. This step reports the same screen type, R_SH_IN_SHARE, as the invite step.
 */
package com.zalrebex.wizzy.screens;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.wizzy.R;

/** The "rate the app" step of the rate/share/invite prompt: opens the app's store page. */
public class RateFragment extends BaseCallFragment {

    /**
     * Must be set through setStateStore before a button is pressed, because the handlers use it
     * unchecked.
     */
    private ShareStateStore stateStore;

    private String tag = RateFragment.class.getCanonicalName();

    public RateFragment() {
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
                stateStore.saveState(1, System.currentTimeMillis(), false);
                try {
                    // The market: URI names this app's own package. When no installed app can
                    // handle it, the exception is swallowed, so the state saved above still stands
                    // and the activity still finishes.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));
                } catch (ActivityNotFoundException e) {
                    // no app on this device can open the store page
                }
                getActivity().finish();
            }
        });
        View.OnClickListener later = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stateStore.saveState(0, System.currentTimeMillis(), true);
                getActivity().finish();
            }
        };
        mView.findViewById(R.id.close_rate_share_invite_screen).setOnClickListener(later);
        mView.findViewById(R.id.btn_later).setOnClickListener(later);
        mView.findViewById(R.id.no_tanks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stateStore.saveState(1, System.currentTimeMillis(), false);
                getActivity().finish();
            }
        });
        return mView;
    }
}
