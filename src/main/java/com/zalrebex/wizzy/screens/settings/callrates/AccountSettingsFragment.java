/*
 * Shows the signed-in number and referral code, and opens the recent-calls web page or the
 * referral screen. Sign-out first reads the few stored values that must survive, then clears all
 * settings and launch arguments and writes those values back. It then unregisters push and stops
 * the HTTP client, once on an AsyncTask and again on a plain thread. Finally it finishes the open
 * activities, cancels notifications and relaunches MainZangiActivity in a fresh task. The web page
 * is opened by building a login URL from stored identity values and handing it to the system with
 * ACTION_VIEW.
 */
package com.zalrebex.wizzy.screens.settings.callrates;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.a.a.v;
import com.a.a.x;
import com.zalrebex.wizzy.MainZangiActivity;
import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.ZangiMainApplication;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.wizzy.screens.HomeActivity;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.connection.keepalive.HttpApiClient;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Constants;
import com.zalrebex.zangi.core.utils.Logger;

public class AccountSettingsFragment extends BaseCallFragment {
    private static final String TAG = AccountSettingsFragment.class.getCanonicalName();
    private TextView accountText;
    private RelativeLayout signOutButton;
    private String displayName;
    private TextView referralCodeText;
    private RelativeLayout referralCodeLayout;
    private RelativeLayout recentCallsLayout;
    private TextView recentCallsText;
    private ImageView warningIcon;

    /**
     * Tags the fragment with its class name and marks it as the BALANCE_FRAGMENT screen, the same
     * screen type BalanceScreen uses.
     */
    public AccountSettingsFragment() {
        this.setPendingNumber(TAG);
        setCurrentScreen(ScreenType.BALANCE_FRAGMENT);
    }

    /**
     * The order matters: kept values are read before the clear and written back after it, because
     * the clear wipes them.
     */
    private void signOut() {
        // Disabling the button stops a second tap from starting another sign-out while this one
        // runs.
        signOutButton.setEnabled(false);
        v.a("Sign Out", x.Info);
        getNavigator().putBoolean(AppConstants.IS_LOGGED_IN, false);

        // The display name is written back below under the last-username key, so it survives the
        // clear.
        String savedValue = getNavigator().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
        String previousVersion = getNavigator().getString(AppConstants.PREVIOUS_VERSION, "default");
        final String regId = getNavigator().getString(Constants.REG_ID, "");
        // Read with a null default, so the check below can tell whether any value was stored under
        // this key before the clear.
        String newVersionCode = getNavigator().getString(Constants.REG_ID, null);
        int version = getNavigator().getInt(AppConstants.APP_VERSION, 0);

        // Clear all settings but keep the values needed after sign out
        MainZangiActivity.getArguments().clear();
        // Everything is wiped here; only the values restored on the next three lines and the flags
        // set further down remain.
        getNavigator().clear();
        getNavigator().putString("LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b", savedValue, true);
        getNavigator().putInt(AppConstants.APP_VERSION, version);
        getNavigator().putString(AppConstants.PREVIOUS_VERSION, previousVersion);

        // If a value existed under REG_ID before the clear, the localization language is reset to
        // "en".
        if (newVersionCode != null) {
            getNavigator().putString("LOCALIZATION_LANGUAGE", "en");
        }

        Logger.error(TAG, "AsyncTaskAsyncTask start");
        (new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                // The raw AsyncTask passes Object[], but execute is called with new Void[0], so
                // the array really is a Void[] and the cast succeeds.
                return runInBackground((Void[]) params);
            }

            protected Void runInBackground(Void[] params) {
                // Exceptions are logged and swallowed, so a failed unregister does not stop the
                // sign-out.
                try {
                    Logger.error(TAG, "ZangiHTTPServicesZangiHTTPServices");
                    HttpApiClient.getInstance().unregisterPush(regId, false);
                    HttpApiClient.getInstance().stop();
                } catch (Exception ex) {
                    Logger.error(TAG, "Error" + ex.getMessage());
                }
                return null;
            }
        }).execute(new Void[0]);

        // These flags are written after the clear, so they are not wiped by it.
        getNavigator().putBoolean("isRegistred", false, true);
        getNavigator().putBoolean("GETTING_STARTED_IS_ENDED", true, true);
        getNavigator().putBoolean("continue", false, true);

        MainZangiActivity.firstLogin = true;
        MainZangiActivity.actionHandled = false;

        MainZangiActivity.getArguments().putBoolean("com.zalrebex.wizzy.fromLogin", false);

        // Finishes the home activity if one is alive and drops the static reference, so a finished
        // instance is not reused.
        if (HomeActivity.sInstance != null) {
            HomeActivity.sInstance.finish();
            HomeActivity.sInstance = null;
        }

        // Finishes the activity held by the notification engine if there is one; otherwise this
        // fragment's own activity is finished.
        if (NotificationEngine.getInstance().getActivity() != null) {
            NotificationEngine.getInstance().getActivity().finish();
            NotificationEngine.getInstance().setActivity(null);
        } else {
            getActivity().finish();
        }
        ((NotificationEngine) NotificationEngine.getInstance()).cancelAllNotifications();

        // This thread is not joined, so the relaunch below goes ahead without waiting for the
        // stops to finish.
        Thread thread = new Thread(new Runnable() {

            public void run() {
                HttpApiClient.getInstance().unregisterPush(regId, false);
                NotificationEngine.getInstance().stop();
                HttpApiClient.getInstance().stop();
            }
        });
        thread.start();

        Intent intent = new Intent(ZangiApplication.getContext(), MainZangiActivity.class);
        // CLEAR_TASK together with NEW_TASK makes the new MainZangiActivity the root of a fresh
        // task and removes the remaining activities. NEW_TASK is also needed when starting from an
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ZangiMainApplication.getContext().startActivity(intent);
    }

    /**
     * The text and the layout both use this listener, so either one opens the recents page.
     */
    private View.OnClickListener recentCallsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            openCreditPage(true);
        }
    };

    /**
     * Removes the stored country code from the front of the stored number to get the username. For
     * example, number "37491123456" with code "374" gives username "91123456". If the code is
     * empty, the full number is used.
     */
    private void openCreditPage(boolean isRecents) {
        String nmber = getNavigator().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
        String passwordDef = getNavigator().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "");
        String zipCode = getNavigator().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");
        // Drop the country code prefix from the stored number
        String newNumber = nmber.substring(zipCode.length(), nmber.length());
        Uri uri;
        // isRecents only picks the uri_string value, "recents" or "buy-credit". This screen always
        // passes true.
        if (isRecents) {
            uri = Uri.parse("https://credit.voipshop.example/login/loginr?username=" + newNumber + "&password=" + passwordDef + "&country=" + zipCode + "&uri_string=" + "recents");
        } else {
            uri = Uri.parse("https://credit.voipshop.example/login/loginr?username=" + newNumber + "&password=" + passwordDef + "&country=" + zipCode + "&uri_string=" + "buy-credit");
        }
        Intent buyCreditIntent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(buyCreditIntent);
    }

    /**
     * Inflates the layout, binds the views, fills in the account and referral texts and wires up
     * the click listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.screen_my_account, container, false);
        signOutButton = (RelativeLayout) convertView.findViewById(R.id.sign_out_btn);
        accountText = (TextView) convertView.findViewById(R.id.account);
        warningIcon = (ImageView) convertView.findViewById(R.id.warning_icon);
        recentCallsLayout = (RelativeLayout) convertView.findViewById(R.id.my_recent_calls);
        referralCodeLayout = (RelativeLayout) convertView.findViewById(R.id.referral_code_layout);
        recentCallsText = (TextView) convertView.findViewById(R.id.my_recent_calls_text);
        this.displayName = getNavigator().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");

        // The stored number is shown with a leading "+". If nothing is stored, the text is just
        // "+".
        accountText.setText("+" + displayName);

        signOutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                signOut();
            }
        });

        referralCodeText = (TextView) convertView.findViewById(R.id.referral_code_text);
        // A missing or empty referral code has length 0, so the "none" string resource is shown
        // instead.
        int refferal_code_lenght = getContactService().getString(AppConstants.REFERRAL_CODE, "").length();
        if (refferal_code_lenght > 0) {
            referralCodeText.setText(getContactService().getString(AppConstants.REFERRAL_CODE, ""));
        } else {
            referralCodeText.setText(R.string.settings_referral_menu_none);
        }
        // A resource id of 0 removes any background from the warning icon.
        warningIcon.setBackgroundResource(0);

        referralCodeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadContacts().show(ReferralCodeFragment.class);
            }
        });

        recentCallsText.setOnClickListener(recentCallsClickListener);
        recentCallsLayout.setOnClickListener(recentCallsClickListener);

        return convertView;
    }
}
