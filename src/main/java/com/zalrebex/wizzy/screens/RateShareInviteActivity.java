/*
 * Shows one of three prompts, rate, share or invite, picked by a state number kept in the
 * registration service's settings; any other state finishes the activity at once. The shown
 * fragment gets this activity as its state store and reports back through saveState, which also
 * runs on back press. saveState stores the state, a timestamp and a counter that lets the same
 * prompt be dismissed several times before the state moves to the next prompt.
 */
package com.zalrebex.wizzy.screens;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.R;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;

public class RateShareInviteActivity extends FragmentActivity implements ShareStateStore{

    public static final int STATE_RATE = 0;
    public static final int STATE_SHARE = 1;
    public static final int STATE_INVITE = 2;
    public static final int STATE_NOSTATE = 3;
    int mCurrentState;
    private String TAG = RateShareInviteActivity.class.getCanonicalName();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back press records the dismissal with the counter increment on and the current time as
        // the last-shown time.
        saveState(mCurrentState, System.currentTimeMillis(), true);
        Logger.d(TAG, "onBackPressed(), last_show_time = " + System.currentTimeMillis());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rate_share_invite);
        // Both settings default to "0", so with neither stored the activity starts at STATE_RATE
        // with a zero counter; increment is only logged here.
        mCurrentState = Integer.valueOf(NotificationEngine.getInstance2().getRegistrationService().getSetting(AppConstants.STATE_PREFERENCE, "0"));
        int increment = Integer.valueOf(NotificationEngine.getInstance2().getRegistrationService().getSetting(AppConstants.INCREMENT, "0"));

        Logger.d(TAG, "State = " + mCurrentState);
        Logger.d(TAG, "Increment = " + increment);
        switch (mCurrentState){
            case STATE_RATE: {
                RateFragment rateFragment = new RateFragment();
                rateFragment.setStateStore(this);
                getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, rateFragment)
                        .commitAllowingStateLoss();
                // The commit runs at once, so the fragment is in place before onCreate returns;
                // commitAllowingStateLoss avoids the exception a plain commit throws after state
                // has been saved.
                getSupportFragmentManager().executePendingTransactions();
                break;
            }
            case STATE_SHARE: {
                ShareFragment shareFragment = new ShareFragment();
                shareFragment.setShareStateStore(this);
                getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, shareFragment)
                        .commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                break;
            }
            case STATE_INVITE: {
                InviteFragment inviteFragment = new InviteFragment();
                inviteFragment.setStateStore(this);
                getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, inviteFragment)
                        .commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                break;
            }
            // STATE_NOSTATE and any higher value close the activity without showing a prompt.
            default:
                this.finish();
                break;
        }

    }

    @Override
    public void saveState(int state, long time, boolean increment) {
        int num = 0;
        int current = Integer.valueOf(NotificationEngine.getInstance2().getRegistrationService().getSetting(AppConstants.INCREMENT, "0"));
        // With increment the counter goes 0, 1, 2, 3; at 3 the next call raises state by one and
        // resets the counter, so STATE_RATE at count 3 becomes STATE_SHARE at 0. Without increment
        // the counter is written as 0.
        if (increment) {
            if (current >= 3) {
                state++;
            } else {
                num = current + 1;
            }
        }
        NotificationEngine.getInstance2().getRegistrationService().putSetting(AppConstants.STATE_PREFERENCE, "" + state);
        NotificationEngine.getInstance2().getRegistrationService().putSetting(AppConstants.LAST_SENT_TIME, "" + time);
        NotificationEngine.getInstance2().getRegistrationService().putSetting(AppConstants.INCREMENT, "" + num);
    }
}
