/*
 * Shows the user's credit balance and links to free minutes, promo codes, rates and buying credit.
 * The balance is fetched on a worker thread through HttpApiClient.getUserBalance. On success the
 * formatted amount is posted to the UI with runOnUiThread. On failure, when offline, or while a
 * fetch is already running, a retry is scheduled on loaderTimer after 10 seconds. The timer exists
 * only between creation or resume and pause; every scheduling step checks it for null, so nulling
 * it in onPause stops the retries. The static balance and request flag are shared by every
 * instance of the screen.
 */
package com.zalrebex.wizzy.screens.settings.callrates;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.wizzy.screens.RatesFragmentActivity;
import com.zalrebex.wizzy.screens.settings.free.minutes.FreeMinutesFragment;
import com.zalrebex.wizzy.screens.settings.free.minutes.GetFreeMinutesFragment;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ZangiUserBalance;
import com.zalrebex.zangi.core.connection.keepalive.HttpApiClient;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NamedTimer;

import java.util.Locale;
import java.util.TimerTask;

public class BalanceScreen extends BaseCallFragment {
    private static final String TAG = BalanceScreen.class.getCanonicalName();
    private TextView balanceText;
    private Button buyCreditLayout;
    private RelativeLayout myFreeMinutesLayout;
    private RelativeLayout promoCodeLayout;
    private RelativeLayout seeOurRatesLayout;
    private NamedTimer loaderTimer;
    private ProgressBar balanceLoader;
    /**
     * Holds the last fetched amount. It stays -1 until a fetch succeeds.
     */
    private static double balance = -1;
    /**
     * Set on the UI thread before the worker starts and cleared by the worker once the call
     * returns or throws. While it is set, updateBalance takes the retry branch instead of starting
     * a second request.
     */
    private static boolean balanceRequestRunning = false;


    public BalanceScreen() {
        this.setPendingNumber(TAG);
        setCurrentScreen(ScreenType.BALANCE_FRAGMENT);
    }

    /**
     * Rates open only when the messaging service reports it is online; otherwise a no-internet
     * toast is shown.
     */
    private View.OnClickListener ratesClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (NotificationEngine.getInstance().getMessagingService().isOnline()) {
                openRates(Locale.getDefault().getLanguage());
            } else {
                showToastResource(R.string.settings_referral_nointernet_alert_text);
            }
        }
    };

    private View.OnClickListener buyCreditClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            openBuyCreditPage(false);
        }
    };

    /**
     * The four counters default to 0 when unset. If all are 0, FreeMinutesFragment opens. Any
     * nonzero value, such as GET_FREE_MINUTE_2 = 3, opens GetFreeMinutesFragment instead.
     */
    private View.OnClickListener freeMinutesClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int getFreeMinute1 = getNavigator().getInt(AppConstants.GET_FREE_MINUTE_1, 0);
            int getFreeMinute2 = getNavigator().getInt(AppConstants.GET_FREE_MINUTE_2, 0);
            int getFreeMinuteIOS1 = getNavigator().getInt(AppConstants.GET_FREE_MINUTE_IOS_1, 0);
            int getFreeMinuteIOS2 = getNavigator().getInt(AppConstants.GET_FREE_MINUTE_IOS_2, 0);

            if (getFreeMinute1 == 0 && getFreeMinute2 == 0 && getFreeMinuteIOS1 == 0 && getFreeMinuteIOS2 == 0) {
                loadContacts().show(FreeMinutesFragment.class);
            } else {
                loadContacts().show(GetFreeMinutesFragment.class);
            }
        }
    };

    /**
     * Every caller runs on the UI thread: onCreateView, onResume and the timer task through
     * runOnUiThread. So the flag check and set here are not raced by another caller.
     */
    private void updateBalance() {
        if (isNetworkConnected() && getConnectionService().isConnected() && !balanceRequestRunning) {
            balanceRequestRunning = true;
            // The amount stays hidden and the loader shows until a response arrives.
            balanceText.setVisibility(View.INVISIBLE);
            balanceLoader.setVisibility(View.VISIBLE);
            Thread thread = new Thread("get balance thread") {
                public void run() {
                    super.run();
                    Logger.debug(TAG, "Balance request!!!!!!!!!!");
                    ServiceResult<ZangiUserBalance> balanceResult = null;
                    try {
                        boolean isUpdate = true;
                        balanceResult = HttpApiClient.getInstance().getUserBalance(isUpdate);
                    } catch (Exception e) {
                        Logger.error(TAG, "Error" + e.getMessage());
                    }
                    // The flag is cleared before the result is checked, so a retry scheduled from
                    // the failure branch can start a new request.
                    balanceRequestRunning = false;

                    // Success needs a non-null result with isOk, a body and a balance. If any of
                    // these is missing, the code takes the retry branch.
                    if (balanceResult != null && balanceResult.isOk() && balanceResult.getBody() != null && balanceResult.getBody().getBalance() != null) {
                        if (balanceResult.isOk() && balanceResult.getBody() != null && balanceResult.getBody().getBalance() != null) {
                            balance = balanceResult.getBody().getBalance().doubleValue();
                            // Formats with the default locale to two decimals. For example, 12.5
                            // and "USD" give "12.50 USD", or "12,50 USD" where a comma is the
                            // decimal mark.
                            final String balanceStr = String.format("%.2f %s", balance, balanceResult.getBody().getCurrencyCode());
                            // A currency code is stored only if none is stored yet, so the first
                            // code returned is the one kept.
                            int currencyCodeCount = getContactService().getString(AppConstants.CURRENCY_CODE, "").length();
                            if (currencyCodeCount < 1) {
                                getContactService().putString(AppConstants.CURRENCY_CODE, balanceResult.getBody().getCurrencyCode());
                            }
                            // getActivity returns null once the fragment is detached, and then the
                            // UI update is skipped.
                            final Activity activity = getActivity();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        balanceText.setText(balanceStr);
                                        balanceLoader.setVisibility(View.INVISIBLE);
                                        balanceText.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        }
                    } else {
                        final Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // loaderTimer is null after onPause, so no retry is scheduled
                                    // once the screen is paused.
                                    if (loaderTimer != null) {
                                        // Retry the request in 10 seconds
                                        loaderTimer.schedule(createBalanceTask(), 10000);
                                        balanceLoader.setVisibility(View.VISIBLE);
                                        balanceText.setVisibility(View.INVISIBLE);
                                    }
                                }
                            });
                        }
                    }
                }
            };
            thread.start();
        } else if (loaderTimer != null) {
            loaderTimer.schedule(createBalanceTask(), 10000);
            balanceLoader.setVisibility(View.VISIBLE);
            balanceText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The task runs on the timer's thread, so it posts updateBalance to the UI thread, which
     * touches views. If the fragment is detached, the retry chain ends here.
     */
    private TimerTask createBalanceTask() {
        return new TimerTask() {
            @Override
            public void run() {
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateBalance();
                        }
                    });
                }
            }
        };

    }

    /**
     * Builds the same login URL as the account screen, with the country code removed from the
     * front of the number. This screen always passes false, so the path is "buy-credit".
     */
    private void openBuyCreditPage(boolean isRecents) {
        String nmber = getNavigator().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
        String passwordDef = getNavigator().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "");
        String zipCode = getNavigator().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");
        // Drop the country code prefix from the stored number
        String newNumber = nmber.substring(zipCode.length(), nmber.length());
        Uri uri;
        if (isRecents) {
            uri = Uri.parse("https://credit.voipshop.example/login/loginr?username=" + newNumber + "&password=" + passwordDef + "&country=" + zipCode + "&uri_string=" + "recents");
        } else {
            uri = Uri.parse("https://credit.voipshop.example/login/loginr?username=" + newNumber + "&password=" + passwordDef + "&country=" + zipCode + "&uri_string=" + "buy-credit");
        }
        // ACTION_VIEW hands the URL to whichever app handles it.
        Intent buyCreditIntent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(buyCreditIntent);
    }

    private void openRates(String currentLanguage) {
        Intent intent = new Intent(getActivity(), RatesFragmentActivity.class);
        // Opens RatesFragmentActivity in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.screen_balance_fragment, container, false);
        myFreeMinutesLayout = (RelativeLayout) convertView.findViewById(R.id.my_free_minuts);
        buyCreditLayout = (Button) convertView.findViewById(R.id.buy_credit_layout);
        promoCodeLayout = (RelativeLayout) convertView.findViewById(R.id.promo_code);
        seeOurRatesLayout = (RelativeLayout) convertView.findViewById(R.id.see_our_rates);
        balanceLoader = (ProgressBar) convertView.findViewById(R.id.balance_loader);
        balanceText = (TextView) convertView.findViewById(R.id.balance);
        myFreeMinutesLayout.setOnClickListener(freeMinutesClickListener);
        buyCreditLayout.setOnClickListener(buyCreditClickListener);
        seeOurRatesLayout.setOnClickListener(ratesClickListener);
        // The timer is created before updateBalance runs below, so a failed first fetch can
        // schedule its retry.
        loaderTimer = new NamedTimer("Loader Timer");
        balanceText.setText("");
        balanceText.setVisibility(View.INVISIBLE);
        balanceLoader.setVisibility(View.VISIBLE);

        // The promo code screen opens only when online, in the same way as the rates link.
        promoCodeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (NotificationEngine.getInstance().getMessagingService().isOnline()) {
                    loadContacts().show(PromoCodeFragment.class);
                } else {
                    showToastResource(R.string.settings_referral_nointernet_alert_text);
                }
            }
        });

        updateBalance();

        return convertView;
    }

    /**
     * Cancelling and nulling the timer makes the null checks in updateBalance and in the failure
     * callback skip any further retries.
     */
    @Override
    public void onPause() {
        if (loaderTimer != null) {
            loaderTimer.cancel();
            loaderTimer = null;
        }
        super.onPause();
    }

    /**
     * Just after onCreateView the timer already exists, so no second fetch starts. Only after a
     * pause has nulled it does resume create a new timer and fetch again.
     */
    @Override
    public void onResume() {
        if (loaderTimer == null) {
            loaderTimer = new NamedTimer("Loader Timer");
            updateBalance();
        }
        super.onResume();
    }
}
