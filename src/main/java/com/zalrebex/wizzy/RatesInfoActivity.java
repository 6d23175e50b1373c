/*
 * Hosts a CallRateInfoFragment in the rate_share_invite layout and closes the screen on the back
 * key.
 */
package com.zalrebex.wizzy;

import android.os.Bundle;
import android.view.KeyEvent;

import com.zalrebex.wizzy.screens.settings.CallRateInfoFragment;

public class RatesInfoActivity extends AbstractZangiActivity {

    private static String TAG = RatesInfoActivity.class.getCanonicalName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rate_share_invite);
        CallRateInfoFragment callRateInfoFragment = new CallRateInfoFragment();
        // executePendingTransactions runs the add at once, so the fragment is attached before
        // onCreate returns.
        getSupportFragmentManager().beginTransaction().add(R.id.main_layout_general, callRateInfoFragment).commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
    }


    @Override
    public boolean processKeyDown(int keyCode, KeyEvent event) {
        boolean b = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            b = true;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                b = true;
                break;
        }
        return b;
    }

}
