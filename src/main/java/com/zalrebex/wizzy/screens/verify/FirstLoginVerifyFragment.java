/*
 * Runs the first-login PIN check screen: it shows a countdown, lets the user ask for a new PIN by
 * SMS or by voice call, and sends a four-digit PIN to the server. onCreateView wires the views,
 * stores a request time, starts a 90-second timer and registers a receiver that fills the PIN
 * field from an incoming SMS. Each request button rebuilds and restarts the timer before asking
 * the server in a background task. A stored counter under PIN_SMS_LITE, raised after each answered
 * SMS request, decides which resend options stay visible when the timer ends. When the PIN is
 * accepted, verifyPin writes the identity settings, restarts the connection and shows
 * HomeTabsFragment.
 */
package com.zalrebex.wizzy.screens.verify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.TextCountDownTimer;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.wizzy.screens.HomeTabsFragment;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.connection.keepalive.HttpApiClient;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Constants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.model.http.ServiceResult;

import java.util.Locale;

/**
 * All view fields are set in onCreateView, so the timer callbacks, background tasks and listeners
 * below rely on that method having run first.
 */
public class FirstLoginVerifyFragment extends BaseCallFragment {
    private static String TAG = JoinZangiFragment.class.getCanonicalName();
    private String timerMessage;
    private String identityName;
    private TextView messageText;
    private TextView infoText;
    private EditText pinInput;
    private LinearLayout audioPinButton;
    private LinearLayout smsPinButton;
    private TextView countdownText;
    private LinearLayout secondLayout;
    private LinearLayout resendPinLayout;
    private ScrollView scrollView;
    private CountDownTimer resendTimer;
    /**
     * Read only when createCountdownTimer builds a timer, so a new value takes effect only after
     * the timer is rebuilt; the SMS button sets 90000 and the audio button sets 20000.
     */
    private long timeoutMillis = 90000;
    /**
     * One tick per second, so a 90000 ms timeout gives 90 ticks and a 20000 ms timeout gives 20.
     */
    private final long tickIntervalMillis = 1000;
    private Button continueButton;
    private BroadcastReceiver pinReceiver;

    public FirstLoginVerifyFragment() {
        setPendingNumber(TAG);
        setCurrentScreen(ScreenType.VERIFY_FIRST_LOGIN);
    }

    /**
     * Builds a new timer from the current timeoutMillis and tickIntervalMillis and stores it in
     * resendTimer, replacing the previous one; callers start it themselves.
     */
    private void createCountdownTimer() {
        resendTimer = new TextCountDownTimer(timeoutMillis, tickIntervalMillis, countdownText) {

            // On finish the PIN_SMS_LITE counter picks the layout. At 3 the resend options are
            // hidden for good. At 2 only the SMS button is hidden and an audio-PIN hint is shown.
            // Any other value shows the info text and reopens the resend layout.
            @Override
            public void onFinished() {
                // Worked case for a count of 3: this block hides everything, the else branch below
                // then shows infoText, and the check at the end skips reopening resendPinLayout,
                // so no resend option is left.
                if (Integer.valueOf(getStorageService().getValue("PIN_SMS_LITE", "0")) == 3) {
                    resendPinLayout.setVisibility(View.GONE);
                    secondLayout.setVisibility(View.GONE);
                    // The getActivity checks limit these view changes to times when the fragment
                    // is still attached.
                    if (getActivity() != null) {
                        messageText.setVisibility(View.GONE);
                    }
                }
                if (Integer.valueOf(getStorageService().getValue("PIN_SMS_LITE", "0")) == 2) {
                    smsPinButton.setVisibility(View.GONE);
                    if (getActivity() != null) {
                        messageText.setVisibility(View.GONE);
                        infoText.setVisibility(View.VISIBLE);
                        infoText.setText(getText(R.string.verify_text_audio_pin));
                    }
                } else {
                    if (getActivity() != null) {
                        infoText.setVisibility(View.VISIBLE);
                        messageText.setVisibility(View.GONE);
                    }
                }
                if (Integer.valueOf(getStorageService().getValue("PIN_SMS_LITE", "0")) != 3) {
                    resendPinLayout.setVisibility(View.VISIBLE);
                }
                secondLayout.setVisibility(View.GONE);
                // Clearing PIN_TIMER_STATE records that no countdown is running once it has ended.
                getSettings().putInt(Constants.PIN_TIMER_STATE, 0, true);
                resendTimer.cancel();
            }
        };
    }

    /**
     * Asks the server for a PIN by voice call in the device's language. This path never raises the
     * PIN_SMS_LITE counter, so audio requests do not count toward the SMS limit.
     */
    private void requestAudioPin() {
        new AsyncTask<Void, Void, ServiceResult<String>>() {

            @Override
            protected ServiceResult<String> doInBackground(Void... params) {
                String language = Locale.getDefault().getLanguage();
                ServiceResult<String> result = HttpApiClient.getInstance().getVerifyCodeAudio(identityName, language, "audio", false);
                return result;
            }

            @Override
            protected void onPostExecute(ServiceResult<String> serReult) {
                super.onPostExecute(serReult);
                if (serReult != null) {
                    long timeInMilliseconds2 = System.currentTimeMillis();
                    getStorageService().putValue("LAST_REQUEST_TIME_SEC", String.valueOf(timeInMilliseconds2));
                    if (!serReult.isOk()) {
                        // On the daily limit the resend options and the timer layout are hidden,
                        // the stored timer state and start time are cleared, the running timer is
                        // cancelled and an alert explains the limit.
                        if (serReult.getMessage() != null && serReult.getMessage().equals("daily limit reached")) {
                            resendPinLayout.setVisibility(View.GONE);
                            secondLayout.setVisibility(View.GONE);
                            if (getActivity() != null) {
                                messageText.setVisibility(View.GONE);
                            }
                            getSettings().putInt(Constants.PIN_TIMER_STATE, 0, true);
                            getSettings().putLong(Constants.PIN_TIMER_START_TIME, 0L, true);
                            resendTimer.cancel();
                            showAlert(R.string.titel_zangi, R.string.audio_pin_limit_text);

                        }
                        // A server answer saying the user exists only shows a toast; the screen
                        // stays open.
                        if (serReult.getMessage() != null && serReult.getMessage().equals("User already exists")) {
                            showToastResource(R.string.old_user);
                        }
                    }
                }
            }

        }.execute();
    }


    /**
     * Asks the server for a PIN by SMS in the device's language, then raises the stored SMS
     * counter that the timer's finish step reads.
     */
    private void requestSmsPin() {
        new AsyncTask<Void, Void, ServiceResult<String>>() {

            @Override
            protected ServiceResult<String> doInBackground(Void... params) {
                String language = Locale.getDefault().getLanguage();
                ServiceResult<String> result = HttpApiClient.getInstance().getVerifyCode(identityName, language, false);
                return result;
            }

            @Override
            protected void onPostExecute(ServiceResult<String> serReult) {
                super.onPostExecute(serReult);
                if (serReult != null) {
                    long timeInMilliseconds2 = System.currentTimeMillis();
                    // The counter is stored as a string, so it is parsed, raised by one and
                    // written back; after two answered SMS requests it holds 2 and the next timer
                    // end hides the SMS button.
                    getStorageService().putValue("PIN_SMS_LITE", "" + (Integer.valueOf(getStorageService().getValue("PIN_SMS_LITE", "0")) + 1));
                    // Holds System.currentTimeMillis, so the value is in milliseconds even though
                    // the key says seconds.
                    getStorageService().putValue("LAST_REQUEST_TIME_SEC", String.valueOf(timeInMilliseconds2));
                    if (!serReult.isOk()) {
                        // Same daily-limit handling as the audio request, but the stored timer
                        // state and start time are left as they are.
                        if (serReult.getMessage() != null && serReult.getMessage().equals("daily limit reached")) {
                            resendPinLayout.setVisibility(View.GONE);
                            secondLayout.setVisibility(View.GONE);
                            if (getActivity() != null) {
                                messageText.setVisibility(View.GONE);
                            }
                            resendTimer.cancel();
                            showAlert(R.string.titel_zangi, R.string.audio_pin_limit_text);

                        }
                        if (serReult.getMessage() != null && serReult.getMessage().equals("User already exists")) {
                            showToastResource(R.string.old_user);
                        }
                    }
                }
            }

        }.execute();
    }

    /**
     * Only a PIN of exactly four characters reaches the server; any other length gets a toast and
     * no request is made.
     */
    private void verifyPin() {
        if (pinInput.getText().length() == 4) {
            hideKeyboard(pinInput);
            new AsyncTask<Void, Void, ServiceResult<String>>() {
                @Override
                protected ServiceResult<String> doInBackground(Void... params) {
                    // The button is disabled through the UI thread because view changes cannot be
                    // made from the background thread; onPostExecute enables it again after the
                    // answer arrives.
                    android.app.Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                continueButton.setEnabled(false);
                            }
                        });
                    }
                    // The stored password is read under the same key used as its default value.
                    ServiceResult<String> verResult = HttpApiClient.getInstance().setVerifyCode(identityName, getSettings().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "IDENTITY_PASSWORD.com.beint.zangi.core.c.b"), pinInput.getText().toString(), false);
                    // A success is an OK result whose message is not the invalid-code text. The
                    // server can answer OK with that message, so isOk alone does not mean the PIN
                    // was accepted.
                    if (verResult != null && verResult.isOk() && !"ERROR: invalide verifycode".equals(verResult.getMessage())) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // The connection is stopped before the identity settings
                                    // change and started again only after they are written, so it
                                    // comes back up after the new values are stored.
                                    getConnectionService().stop();
                                    // The trimmed identity name becomes both display name and user
                                    // name, and a fixed SIP host is stored with them.
                                    getSettings().putString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", identityName.trim(), true);
                                    getSettings().putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", identityName.trim(), true);
                                    getSettings().putString("SIP_HOST.com.beint.zangi.core.c.b", "sip2.voice-host.example", true);
                                    // Writes the stored password back under the same key, with an
                                    // empty string as the fallback.
                                    getSettings().putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", getSettings().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", ""), true);
                                    getSettings().putBoolean(AppConstants.LOGIN_REQUIRED, false, true);
                                    NotificationEngine engineForReg = getAppInstance();
                                    // Core services are started only if the engine is not already
                                    // running, so a second start is avoided.
                                    if (!engineForReg.isStarted()) {
                                        Logger.info(TAG, "Starts the engine from the splash screen");
                                        engineForReg.startCoreServices();
                                    }
                                    getConnectionService().start();
                                }
                            });
                        }
                    }
                    return verResult;
                }

                @Override
                protected void onPostExecute(ServiceResult<String> verifyResult) {
                    super.onPostExecute(verifyResult);
                    // Enabled here whatever the outcome, so the user can retry after a failed
                    // check.
                    continueButton.setEnabled(true);
                    // Three outcomes. A null result means no server answer and shows a connection
                    // alert. An OK result with the invalid-code message shows the wrong-PIN toast.
                    // Any other OK result ends first registration and moves to the home tabs. A
                    // failed result shows a toast only for the invalid-PIN message.
                    if (verifyResult != null) {
                        if (verifyResult.isOk()) {
                            if (verifyResult.getMessage() != null && verifyResult.getMessage().equals("ERROR: invalide verifycode")) {
                                showToastResource(R.string.invalid_pin_resset_password);
                            } else {
                                getSettings().setBoolean(AppConstants.IS_FIRST_REGISTRATION, false);
                                loadContacts().show(HomeTabsFragment.class);
                            }
                        } else {
                            if (verifyResult.getMessage() != null && verifyResult.getMessage().equals("Pin code is not valid")) {
                                showToastResource(R.string.invalid_pin_resset_password);
                            }
                        }
                    } else {
                        showAlertMessage(R.string.not_connected_server_error);
                    }
                }

            }.execute();
        } else {
            // An empty field gets the short-PIN toast; any other length other than four gets the
            // invalid-PIN toast.
            if (pinInput.getText().length() == 0) {
                showToastResource(R.string.short_pin);
            } else {
                showToastResource(R.string.invalid_pin_resset_password);
            }
        }
    }

    @Override
    protected void showAlert(int title, int msg) {
        if (getActivity() != null) {
            android.app.AlertDialog.Builder alertDialog = ZangiApplication.getAlertDialog(getActivity());
            alertDialog.setTitle(title);
            alertDialog.setMessage(msg);
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    countdownText.setText("0");
                }
            });
            android.app.AlertDialog alert = alertDialog.create();
            alert.show();
            // Registers the dialog with the application as the current dialog.
            ZangiApplication.setCurrentDialog(alert);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.verify_fragmrnt_first_login, container, false);
        // identityName is read once here; verifyPin and both PIN requests use this value.
        identityName = getSettings().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
        messageText = (TextView) view.findViewById(R.id.text_view_first_first_login);
        countdownText = (TextView) view.findViewById(R.id.timer_text_id_first_first_login);
        infoText = (TextView) view.findViewById(R.id.info_text_verify_fragment_first_login);
        pinInput = (EditText) view.findViewById(R.id.verify_pin_number_first_first_login);
        // The PIN that SmsListener finds in an incoming SMS fills the field.
        pinReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                pinInput.setText(intent.getStringExtra(AppConstants.SMS_PIN));
            }
        };
        // The receiver is registered on the activity here and unregistered in onDestroyView, so
        // each created view adds exactly one registration.
        getActivity().registerReceiver(pinReceiver, new IntentFilter("com.zalrebex.wizzy.pin_from_sms_receiver"));
        resendPinLayout = (LinearLayout) view.findViewById(R.id.resend_pin_layout_first_first_login);
        audioPinButton = (LinearLayout) view.findViewById(R.id.audio_pin_button_first_first_login);
        smsPinButton = (LinearLayout) view.findViewById(R.id.sms_pin_button_first_first_login);
        secondLayout = (LinearLayout) view.findViewById(R.id.second_layout_first_first_login);
        scrollView = (ScrollView) view.findViewById(R.id.scroll_view_first_first_login);
        continueButton = (Button) view.findViewById(R.id.continue_verify_button_first_first_login);
        // The phone number is wrapped in bold tags with a leading plus sign and put into the timer
        // message; Html.fromHtml turns the tags into styled text.
        timerMessage = String.format(getResources().getString(R.string.verify_text_in_timer), "<b> +" + identityName + "</b>");
        messageText.setText(Html.fromHtml(timerMessage));

        long timeInMilliseconds = System.currentTimeMillis();
        // Opening the screen counts as a PIN request, so the request time is stored before the
        // first countdown starts.
        getStorageService().putValue("LAST_REQUEST_TIME_SEC", String.valueOf(timeInMilliseconds));

        // The timer must be built before it is started, because createCountdownTimer assigns the
        // resendTimer field that the next line uses.
        createCountdownTimer();

        resendTimer.start();

        smsPinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendPinLayout.setVisibility(View.GONE);
                getSettings().putInt(Constants.PIN_TIMER_STATE, 0, true);
                // The audio button leaves timeoutMillis at 20000, so it is reset to 90000 before
                // the timer is rebuilt.
                timeoutMillis = 90000;
                createCountdownTimer();
                resendTimer.start();
                getSettings().putBoolean(Constants.IS_AUDIO_PIN, false, true);
                secondLayout.setVisibility(View.VISIBLE);
                infoText.setVisibility(View.GONE);
                messageText.setVisibility(View.VISIBLE);
                messageText.setText(Html.fromHtml(timerMessage));
                requestSmsPin();
            }
        });
        audioPinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendPinLayout.setVisibility(View.GONE);
                getSettings().putInt(Constants.PIN_TIMER_STATE, 0, true);
                // Sets the audio-PIN flag to true, as the SMS button sets it to false, so the
                // chosen method is stored before the request goes out.
                getSettings().putBoolean(Constants.IS_AUDIO_PIN, true, true);

                // Voice calls get a 20-second countdown instead of 90.
                timeoutMillis = 20000;
                createCountdownTimer();
                resendTimer.start();
                secondLayout.setVisibility(View.VISIBLE);
                infoText.setVisibility(View.GONE);
                messageText.setVisibility(View.VISIBLE);
                messageText.setText(R.string.verify_text_in_timer_call);
                requestAudioPin();
            }
        });
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyPin();
            }
        });
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                view.getWindowVisibleDisplayFrame(r);
                int screenHeight = view.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - (r.bottom - r.top);

                // The status bar also takes part of the screen, so its height is found by resource
                // name and subtracted; if no such resource exists it counts as 0.
                int statusBarHeight = 0;
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                }
                // Continuing the example with a 63 px status bar gives 820 - 63 = 757. With no
                // keyboard and the frame from 63 to 1920, the result is 1920 - 1857 - 63 = 0.
                int actualHeight = keypadHeight - statusBarHeight;

                // The 100 px threshold tells a keyboard apart from small gaps such as the status
                // bar.
                if (actualHeight > 100) {
                    // keyboard is opened
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, scrollView.getBottom());
                        }
                    });
                }
            }
        });
        // pinWatcher is a field initializer, so it already exists when this line runs.
        pinInput.addTextChangedListener(pinWatcher);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Unregisters the SMS receiver only if it is still set and the activity is present, then
        // clears the field so a second call does nothing.
        if (pinReceiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(pinReceiver);
            pinReceiver = null;
        }
        // Cancelling the timer stops its finish callback from touching views that are being
        // destroyed.
        if (resendTimer != null) {
            resendTimer.cancel();
        }
        super.onDestroyView();
    }

    /**
     * Changes only how the button looks: under four characters it looks disabled, at exactly four
     * it looks active, and above four it keeps its last look. Clicks are still allowed, because
     * verifyPin checks the length itself.
     */
    private TextWatcher pinWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the text from the field and not from the callback argument; both hold the same
            // new text at this point.
            String str = pinInput.getText().toString();
            if (str.length() < 4) {
                continueButton.setBackgroundResource(R.drawable.login_registration_screens_disable_button);
                continueButton.setTextColor(getResources().getColor(R.color.login_registration_disable_button_text_color));
            }
            if (str.length() == 4) {
                continueButton.setBackgroundResource(R.drawable.login_registration_active_raund_corners_button);
                continueButton.setTextColor(getResources().getColor(R.color.application_active_rounded_corners_button_text_color));
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
