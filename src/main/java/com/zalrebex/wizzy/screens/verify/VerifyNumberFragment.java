/*
 * Drives the phone-number verification screen. It asks the server for a PIN by SMS or voice call
 * through HttpApiClient on background AsyncTasks, runs a resend countdown shown in timerText, and
 * submits the typed 4-character PIN. onPause saves the countdown's remaining seconds and pause
 * time as navigator values, and onCreateView reads them back to resume or expire the countdown. A
 * string counter "PIN_SMS_LITE" in the contact service counts SMS requests; at 2 the SMS button is
 * hidden, leaving the audio option. After a successful verification the identity values are
 * rewritten, the services are restarted and HomeTabsFragment is opened.
 */
package com.zalrebex.wizzy.screens.verify;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.TextCountDownTimer;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.wizzy.screens.HomeTabsFragment;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Constants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.connection.keepalive.HttpApiClient;
import com.zalrebex.zangi.core.model.http.ServiceResult;

import java.util.Locale;

public class VerifyNumberFragment extends BaseCallFragment {
    /**
     * Serves as the log tag and is also passed to setPendingNumber in the constructor.
     */
    private static String TAG = VerifyNumberFragment.class.getCanonicalName();
    private TextView verifyPageText;
    private TextView infoText;
    private TextView timerText;
    private Button continueButton;
    private EditText pinEditText;
    private String phoneNumber;
    /**
     * Replaced with a new instance by createResendTimer each time a countdown begins.
     * onDestroyView cancels it so no tick writes to a detached view.
     */
    private CountDownTimer resendTimer;
    /**
     * Formatted once in onCreateView with the phone number in bold tags, then rendered through
     * Html.fromHtml.
     */
    private String timerMessage;
    /**
     * Length in milliseconds of the next countdown, read by createResendTimer, so it must be set
     * before that call: 90000 for SMS, 20000 for audio, or the restored remainder.
     */
    private long timerDuration;
    /**
     * One tick per second, so timerText shows whole seconds; onPause parses that text back with
     * Integer.parseInt.
     */
    private final long tickInterval = 1000;
    private LinearLayout resendPinLayout;
    private LinearLayout secondLayout;
    private LinearLayout audioPinButtonLayout;
    private LinearLayout smsPinButtonLayout;
    private ScrollView scrollView;
    private FrameLayout progressLayout;
    /**
     * Set true once a PIN request is sent or a saved countdown resumes. onPause uses it to decide
     * whether to save the remaining seconds; nothing in this class sets it back to false.
     */
    private boolean timerActive = false;

    public VerifyNumberFragment() {
        setPendingNumber(TAG);
        setCurrentScreen(ScreenType.SCREEN_VERIFY_NUMBER);
    }


    /**
     * Wraps the countdown around the current timerDuration and timerText; when it finishes, the
     * waiting layout is swapped for the resend buttons and a new-request prompt.
     */
    private void createResendTimer() {
        resendTimer = new TextCountDownTimer(timerDuration, tickInterval, timerText) {
            @Override
            public void onFinished() {
                resendPinLayout.setVisibility(View.VISIBLE);
                secondLayout.setVisibility(View.GONE);
                // getText needs an attached activity, so the text changes are skipped after the
                // fragment detaches.
                if (getActivity() != null) {
                    verifyPageText.setVisibility(View.GONE);
                    infoText.setVisibility(View.VISIBLE);
                    infoText.setText(getText(R.string.verify_text_new_request));
                }
                resendTimer.cancel();
                // Once two SMS requests have been counted, the SMS button is hidden and the audio
                // prompt shown instead. Example: stored "2" parses to 2, so only the call option
                // stays.
                if (Integer.valueOf(getContactService().getString("PIN_SMS_LITE", "0")) == 2) {
                    smsPinButtonLayout.setVisibility(View.GONE);
                    resendPinLayout.setVisibility(View.VISIBLE);
                    secondLayout.setVisibility(View.GONE);
                    if (getActivity() != null) {
                        verifyPageText.setVisibility(View.GONE);
                        infoText.setVisibility(View.VISIBLE);
                        infoText.setText(getText(R.string.verify_text_audio_pin));
                    }
                }
            }
        };
    }

    /**
     * Asks the server for a PIN delivered by call, passing the default locale's language code,
     * such as "en", from a background thread.
     */
    private void requestAudioPin() {
        timerActive = true;
        new AsyncTask<Void, Void, ServiceResult<String>>() {

            @Override
            protected ServiceResult<String> doInBackground(Void... param) {
                String localString = Locale.getDefault().getLanguage();
                ServiceResult<String> pendingResprResult = HttpApiClient.getInstance().getVerifyCodeAudio(phoneNumber, localString, "audio", false);
                return pendingResprResult;
            }

            @Override
            protected void onPostExecute(ServiceResult<String> result) {
                super.onPostExecute(result);
                // A null result means no response; nothing is recorded and the running countdown
                // is left alone.
                if (result == null) {
                    return;
                }
                // Stores the time of this request so the daily reset in onCreateView measures from
                // it; this happens whether or not the server accepted the request.
                long northDate = System.currentTimeMillis();
                getContactService().putString("LAST_REQUEST_TIME_SEC", String.valueOf(northDate));
                if (!result.isOk()) {
                    // On the daily limit, both layouts are hidden and the saved timer seconds and
                    // pause time are zeroed, so a recreated screen does not resume a countdown;
                    // then the countdown stops and an alert shows.
                    if ("daily limit reached".equals(result.getMessage())) {
                        resendPinLayout.setVisibility(View.GONE);
                        secondLayout.setVisibility(View.GONE);
                        if (getActivity() != null) {
                            verifyPageText.setVisibility(View.GONE);
                        }
                        getNavigator().putValue(Constants.PIN_TIMER_SECONDS, 0, true);
                        getNavigator().putValue(Constants.PIN_TIMER_PAUSE_TIME, 0L, true);
                        resendTimer.cancel();
                        showAlert(R.string.titel_zangi, R.string.audio_pin_limit_text);
                    }
                    // The number is already registered, so the user is sent back to
                    // UserNumberScreen.
                    if ("User already exists".equals(result.getMessage())) {
                        showToastResource(R.string.old_user);
                        loadContacts().openScreen(UserNumberScreen.class);
                    }
                }
            }
        }.execute();
    }

    /**
     * Same request flow as requestAudioPin, but for an SMS PIN, and each non-null response also
     * raises the SMS counter.
     */
    private void requestSmsPin() {
        timerActive = true;
        new AsyncTask<Void, Void, ServiceResult<String>>() {

            @Override
            protected ServiceResult<String> doInBackground(Void... param) {
                String localString = Locale.getDefault().getLanguage();

                ServiceResult<String> pendingResprResult = HttpApiClient.getInstance().getVerifyCode(phoneNumber, localString, false);
                return pendingResprResult;
            }

            @Override
            protected void onPostExecute(ServiceResult<String> result) {
                super.onPostExecute(result);
                if (result == null) {
                    return;
                }
                long nowDate = System.currentTimeMillis();
                // The counter is a string, so it is parsed, raised and stored again, whether the
                // result is ok or not. Example: "1" becomes "2", after which the SMS option is
                // hidden.
                getContactService().putString("PIN_SMS_LITE", "" + (Integer.valueOf(getContactService().getString("PIN_SMS_LITE", "0")) + 1));
                getContactService().putString("LAST_REQUEST_TIME_SEC", String.valueOf(nowDate));
                if (!result.isOk()) {
                    if ("daily limit reached".equals(result.getMessage())) {
                        resendPinLayout.setVisibility(View.GONE);
                        secondLayout.setVisibility(View.GONE);
                        if (getActivity() != null) {
                            verifyPageText.setVisibility(View.GONE);
                        }
                        resendTimer.cancel();
                        showAlert(R.string.titel_zangi, R.string.audio_pin_limit_text);
                    }
                    if ("User already exists".equals(result.getMessage())) {
                        showToastResource(R.string.old_user);
                        loadContacts().openScreen(UserNumberScreen.class);
                    }
                }
            }
        }.execute();
    }


    /**
     * The PIN and both country ISO values are read on the UI thread before the task starts, so the
     * task uses the values from the moment of the click.
     */
    private void verifyPin() {
        final String pinCode = pinEditText.getText().toString();
        final String oldIso = getNavigator().getValue("ACTIVE_COUNTRY_ISO", "");
        final String newIso = getNavigator().getValue("CURRENT_COUNTRY_ISO", "");
        // Decides whether the call service is restarted and the country data marked unsynced after
        // success.
        final boolean countryChanged = !oldIso.equals(newIso);
        // Only exactly 4 characters are sent; empty input shows short_pin, and any other length
        // shows the invalid PIN toast without a request.
        if (pinEditText.getText().length() == 4) {
            hideKeyboard(pinEditText);
            // The progress overlay stays until onPostExecute hides it.
            progressLayout.setVisibility(View.VISIBLE);
            new AsyncTask<Void, Void, ServiceResult<String>>() {

                @Override
                protected ServiceResult<String> doInBackground(Void... param) {
                    // Runs on the background thread, so every view and service change below is
                    // posted through runOnUiThread.
                    ServiceResult<String> pendingResprResult = HttpApiClient.getInstance().setVerifyCode(phoneNumber, getNavigator().getValue("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", ""), pinCode, false);
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                continueButton.setEnabled(false);
                            }
                        });
                    }
                    // Read again because the fragment may have detached while the request was in
                    // flight.
                    activity = getActivity();
                    // Only a non-null, ok result applies the new identity, and only while an
                    // activity is attached.
                    if (pendingResprResult != null && pendingResprResult.isOk() && activity != null) {
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // A changed country copies the active ISO into the current ISO and
                                // clears COUNTRY_DATA_SYNCED; the call service stops now and
                                // restarts at the end of this runnable.
                                if (countryChanged) {
                                    getNavigator().putValue(AppConstants.COUNTRY_DATA_SYNCED, false);
                                    getNavigator().putValue("CURRENT_COUNTRY_ISO", getNavigator().getValue("ACTIVE_COUNTRY_ISO", ""));
									getCallService().stop();
								}
								// The connection service is stopped here and started again at the
								// end, with the identity values written in between.
								getConnectionService().stop();

								// The trimmed phone number becomes both display name and username;
								// the password is written back with its present value.
								getNavigator().putValue("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", phoneNumber.trim(), true);
								getNavigator().putValue("IDENTITY_USERNAME.com.beint.zangi.core.c.b", phoneNumber.trim(), true);
								getNavigator().putValue("SIP_HOST.com.beint.zangi.core.c.b", "sip.server.example", true);
								getNavigator().putValue("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", getNavigator().getValue("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", ""), true);
								// Clearing VERIFICATION_PENDING marks this number as verified.
								getNavigator().putValue(AppConstants.VERIFICATION_PENDING, false, true);
								NotificationEngine notificationEngine = getAppInstance();
								// Core services are started only if the engine reports it is not
								// running.
								if (!notificationEngine.isStarted()) {
									Logger.log(TAG, "Starts the engine from the splash screen");
									notificationEngine.startCoreServices();
								}
                                if (countryChanged) {
                                    getCallService().start();
                                }
                                getConnectionService().start();
                            }
                        });
                    }
                    return pendingResprResult;
                }

                @Override
                protected void onPostExecute(ServiceResult<String> newNumberResult) {
                    super.onPostExecute(newNumberResult);
                    progressLayout.setVisibility(View.GONE);
                    continueButton.setEnabled(true);
                    if (newNumberResult != null) {
                        if (newNumberResult.isOk()) {
                            if (newNumberResult.getMessage() != null && newNumberResult.getMessage().equals("ERROR: invalide verifycode")) {
                                showToastResource(R.string.invalid_pin_resset_password);
                            } else {
                                loadContacts().openScreen(HomeTabsFragment.class);
                            }
                        } else {
                            if (newNumberResult.getMessage() != null && newNumberResult.getMessage().equals("Pin code is not valid")) {
                                showToastResource(R.string.invalid_pin_resset_password);
                            }
                        }
                    } else {
                        showAlertMessage(R.string.not_connected_server_error);
                    }
                }
            }.execute();
        } else if (pinEditText.getText().length() == 0) {
            showToastResource(R.string.short_pin);
        } else {
            showToastResource(R.string.invalid_pin_resset_password);
        }
    }

    @Override
    protected void showAlert(int title, int message) {
        if (getActivity() != null) {
            AlertDialog.Builder builder = ZangiApplication.getAlertDialog(getActivity());
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    timerText.setText("0");
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            ZangiApplication.setCurrentDialog(alertDialog);
        }
    }

    /**
     * Restyles the continue button only: it looks disabled below 4 characters and active at
     * exactly 4, and above 4 it keeps the last style. verifyPin enforces the length itself.
     */
    private TextWatcher pinTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            String pinInput = pinEditText.getText().toString();
            if (pinInput.length() < 4) {
                continueButton.setBackgroundResource(R.drawable.login_registration_screens_disable_button);
                continueButton.setTextColor(getResources().getColor(R.color.login_registration_disable_button_text_color));
            }
            if (pinInput.length() == 4) {
                continueButton.setBackgroundResource(R.drawable.login_registration_active_raund_corners_button);
                continueButton.setTextColor(getResources().getColor(R.color.application_active_rounded_corners_button_text_color));
            }
        }

        @Override
        public void afterTextChanged(Editable arg0) {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.verify_number_fragment, container, false);
        verifyPageText = (TextView) view.findViewById(R.id.text_view_verify_page_fragment);
        infoText = (TextView) view.findViewById(R.id.info_text_verify_fragment);
        timerText = (TextView) view.findViewById(R.id.timer_text_id_fragment);
        continueButton = (Button) view.findViewById(R.id.continue_verify_button_fragment);
        resendPinLayout = (LinearLayout) view.findViewById(R.id.resend_pin_layout_fragment);
        secondLayout = (LinearLayout) view.findViewById(R.id.second_layout_fragment);
        audioPinButtonLayout = (LinearLayout) view.findViewById(R.id.audio_pin_button_fragment);
        smsPinButtonLayout = (LinearLayout) view.findViewById(R.id.sms_pin_button_fragment);
        pinEditText = (EditText) view.findViewById(R.id.verify_pin_number_fragment);
        progressLayout = (FrameLayout) view.findViewById(R.id.progress_layout);
        // VERIFY_OWN_NUMBER, true by default, chooses between the stored identity number and
        // NEW_VERIFY_NUMBER as the number to verify.
        if (getNavigator().getValue(Constants.VERIFY_OWN_NUMBER, true)) {
            phoneNumber = getNavigator().getValue("IDENTITY_VERIFY_NUMBER.com.beint.zangi.core.c.b", "");
        } else {
            phoneNumber = getNavigator().getValue(Constants.NEW_VERIFY_NUMBER, "");
        }
        scrollView = (ScrollView) view.findViewById(R.id.scroll_view_verify_fragment);
        // The number is inserted as bold HTML with a leading plus; for "123" the argument is "<b>
        // +123</b>".
        timerMessage = String.format(getResources().getString(R.string.verify_text_in_timer), "<b>" + " +" + phoneNumber + "</b>");
        infoText.setVisibility(View.GONE);
        verifyPageText.setVisibility(View.VISIBLE);
        verifyPageText.setText(Html.fromHtml(timerMessage));
        // Reset the SMS pin counter once enough time has passed since the last request
        if (System.currentTimeMillis() - getContactService().getLong("LAST_REQUEST_TIME_SEC", 0L) >= dayInMillis) {
            // The counter is kept as a string and parsed with Integer.valueOf wherever it is
            // compared.
            getContactService().putString("PIN_SMS_LITE", "0");
        }
        // A saved countdown exists. difference is the time in milliseconds since onPause stored
        // the pause time.
        if (getNavigator().getValue(Constants.PIN_TIMER_STARTED, false)) {
            long currentTime = System.currentTimeMillis();
            long difference = currentTime - getNavigator().getValue(Constants.PIN_TIMER_PAUSE_TIME, 0L);
            // Integer division on the elapsed time. Example: 60 saved seconds, paused 25000 ms
            // ago, gives 25, not over 60, so the countdown resumes with (60 - 25) * 1000 = 35000
            // ms. Paused 70000 ms ago gives 70, so it counts as expired.
            if (difference / 1000 > getNavigator().getValue(Constants.PIN_TIMER_SECONDS, 0)) {
                // Counter 0 means no SMS was sent yet: send one and start a 90-second countdown.
                // Counter 2 shows only the audio option. Any other value, such as 1, shows the
                // resend buttons.
                if (Integer.valueOf(getContactService().getString("PIN_SMS_LITE", "0")) == 0) {
                    requestSmsPin();
                    timerDuration = 90 * 1000;
                    createResendTimer();
                    resendTimer.start();
                } else if (Integer.valueOf(getContactService().getString("PIN_SMS_LITE", "0")) == 2) {
                    smsPinButtonLayout.setVisibility(View.GONE);
                    if (getActivity() != null) {
                        verifyPageText.setVisibility(View.GONE);
                        infoText.setVisibility(View.VISIBLE);
                        infoText.setText(getText(R.string.verify_text_audio_pin));
                    }
                    resendPinLayout.setVisibility(View.VISIBLE);
                    secondLayout.setVisibility(View.GONE);
                } else {
                    if (getActivity() != null) {
                        verifyPageText.setVisibility(View.GONE);
                        infoText.setVisibility(View.VISIBLE);
                        infoText.setText(getText(R.string.verify_text_new_request));
                    }
                    resendPinLayout.setVisibility(View.VISIBLE);
                    secondLayout.setVisibility(View.GONE);
                }
            } else {
                // PIN_BY_CALL picks the call wording or the SMS wording for the resumed countdown.
                if (getNavigator().getValue(Constants.PIN_BY_CALL, false)) {
                    verifyPageText.setText(R.string.verify_text_in_timer_call);
                } else {
                    verifyPageText.setText(Html.fromHtml(timerMessage));
                }
                timerActive = true;
                timerDuration = (getNavigator().getValue(Constants.PIN_TIMER_SECONDS, 0) - difference / 1000) * 1000;
                createResendTimer();
                resendTimer.start();
            }
        } else {
            // No saved countdown: the same three-way choice on the SMS counter as the expired case
            // above.
            if (Integer.valueOf(getContactService().getString("PIN_SMS_LITE", "0")) == 0) {
                requestSmsPin();
                timerDuration = 90 * 1000;
                createResendTimer();
                resendTimer.start();
            } else if (Integer.valueOf(getContactService().getString("PIN_SMS_LITE", "0")) == 2) {
                smsPinButtonLayout.setVisibility(View.GONE);
                resendPinLayout.setVisibility(View.VISIBLE);
                secondLayout.setVisibility(View.GONE);
                verifyPageText.setVisibility(View.GONE);
                infoText.setVisibility(View.VISIBLE);
                infoText.setText(getText(R.string.verify_text_audio_pin));

            } else {
                if (getActivity() != null) {
                    verifyPageText.setVisibility(View.GONE);
                    infoText.setVisibility(View.VISIBLE);
                    infoText.setText(getText(R.string.verify_text_new_request));
                }
                resendPinLayout.setVisibility(View.VISIBLE);
                secondLayout.setVisibility(View.GONE);
            }
        }
        // Resending by SMS zeroes the saved seconds, starts a 90-second countdown, clears
        // PIN_BY_CALL so a restored screen shows SMS wording, and then sends the request.
        smsPinButtonLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                resendPinLayout.setVisibility(View.GONE);
                getNavigator().putValue(Constants.PIN_TIMER_SECONDS, 0, true);
                timerDuration = 90 * 1000;
                createResendTimer();
                resendTimer.start();
                getNavigator().putValue(Constants.PIN_BY_CALL, false, true);
                secondLayout.setVisibility(View.VISIBLE);
                infoText.setVisibility(View.GONE);
                verifyPageText.setVisibility(View.VISIBLE);
                verifyPageText.setText(Html.fromHtml(timerMessage));
                requestSmsPin();
            }
        });
        // Requesting a call uses a 20-second countdown and sets PIN_BY_CALL so a restored screen
        // shows the call wording.
        audioPinButtonLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                resendPinLayout.setVisibility(View.GONE);
                getNavigator().putValue(Constants.PIN_TIMER_SECONDS, 0, true);
                getNavigator().putValue(Constants.PIN_BY_CALL, true, true);
                timerDuration = 20 * 1000;
                createResendTimer();
                resendTimer.start();
                secondLayout.setVisibility(View.VISIBLE);
                infoText.setVisibility(View.GONE);
                verifyPageText.setVisibility(View.VISIBLE);
                verifyPageText.setText(R.string.verify_text_in_timer_call);
                requestAudioPin();
            }
        });
        continueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                verifyPin();
            }
        });
        // Scroll to the bottom when the soft keyboard takes up the screen
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // heightDiff is the root height minus the visible frame height, less the status
                // bar height when that system dimen exists. Example: 1920 - 1100 - 60 = 760, over
                // 100, so the keyboard is taken as open.
                Rect r = new Rect();
                view.getWindowVisibleDisplayFrame(r);
                int heightDiff = view.getRootView().getHeight() - (r.bottom - r.top);
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    heightDiff -= getResources().getDimensionPixelSize(resourceId);
                }
                final int threshold = 100;
                if (heightDiff > threshold) {
                    // Posting the scroll makes it run after the current layout pass, when the
                    // scroll view's bottom is settled.
                    scrollView.post(new Runnable() {

                        @Override
                        public void run() {
                            scrollView.scrollTo(0, scrollView.getBottom());
                        }
                    });
                }
            }
        });
        pinEditText.addTextChangedListener(pinTextWatcher);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (timerActive) {
            getNavigator().putValue(Constants.PIN_TIMER_SECONDS, Integer.parseInt(timerText.getText().toString()), true);
            getNavigator().putValue(Constants.PIN_TIMER_PAUSE_TIME, System.currentTimeMillis(), true);
        } else {
            getNavigator().putValue(Constants.PIN_TIMER_PAUSE_TIME, 0L, true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (resendTimer != null) {
            resendTimer.cancel();
        }
    }
}
