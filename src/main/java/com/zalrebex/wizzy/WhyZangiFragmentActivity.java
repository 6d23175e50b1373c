/*
 * Shows a WhyZangiFragment inside the why_zangi_fragment_activity layout.
 */
package com.zalrebex.wizzy;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.zalrebex.wizzy.screens.settings.WhyZangiFragment;

public class WhyZangiFragmentActivity extends FragmentActivity {

    private static String TAG = WhyZangiFragmentActivity.class.getCanonicalName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.why_zangi_fragment_activity);
        WhyZangiFragment whyZangiFragment = new WhyZangiFragment();
        // Adding the fragment and running pending transactions at once makes it attached before
        // onCreate returns, even if state was already saved.
        getSupportFragmentManager().beginTransaction().add(R.id.main_layout_general, whyZangiFragment).commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();

    }
}
