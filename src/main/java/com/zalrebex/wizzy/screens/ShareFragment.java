/*
 * Shows a share prompt whose four buttons each record a state through the injected store, stamped
 * with the current time, then finish the hosting activity. The btn_functional and no_tanks buttons
 * save code 2 with false, the close and btn_later buttons save code 1 with true, and only
 * btn_functional also calls shareInvitation.
 */
package com.zalrebex.wizzy.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.wizzy.R;

public class ShareFragment extends BaseCallFragment {

    private ShareStateStore shareStateStore;

    private String tag = ShareFragment.class.getCanonicalName();

    /**
     * Sets the canonical class name as the pending number and marks the screen as R_SH_IN_SHARE.
     */
    public ShareFragment() {
        setPendingNumber(tag);
        setCurrentScreen(ScreenType.R_SH_IN_SHARE);
    }

    /**
     * Must be called before any button is clicked, since every click handler dereferences this
     * store.
     */
    public void setShareStateStore(ShareStateStore store) {
        this.shareStateStore = store;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LayoutInflater injLayoutInflater = inflater;

        View mView = injLayoutInflater.inflate(R.layout.screen_share_fragment, container, false);



        mView.findViewById(R.id.btn_functional).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is saved before sharing and finishing, so it is recorded first.
                shareStateStore.saveState(2, System.currentTimeMillis(), false);
                shareInvitation("Share");
                getActivity().finish();
            }
        });

        mView.findViewById(R.id.close_rate_share_invite_screen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This records the same state as btn_later, so closing and postponing are stored
                // alike.
                shareStateStore.saveState(1, System.currentTimeMillis(), true);
                getActivity().finish();
            }
        });

        mView.findViewById(R.id.btn_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareStateStore.saveState(1, System.currentTimeMillis(), true);
                getActivity().finish();
            }
        });

        mView.findViewById(R.id.no_tanks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This records the same state as btn_functional, but shareInvitation is not
                // called.
                shareStateStore.saveState(2, System.currentTimeMillis(), false);
                getActivity().finish();
            }
        });

        return mView;
    }

}
