/*
 * Drives a PIN-entry step. It requests a PIN by SMS or audio call through HttpApiClient, runs a
 * resend countdown shown in timerText, and sends a 4-digit entry for verification, opening
 * ForgotPasswordFragment on success. A counter stored under PIN_SMS_LITE counts SMS requests; it
 * is reset to 0 when the last request is at least dayInMillis old, and once it reaches 2 the SMS
 * button is hidden so only audio remains. onPause saves the remaining seconds and the save time to
 * the navigator, and onCreateView reads them back to resume the countdown or show the resend
 * options. Network calls run in AsyncTasks that update views in onPostExecute.
 */
package com.zalrebex.wizzy.screens.verify;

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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.TextCountDownTimer;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.utils.Constants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.connection.keepalive.HttpApiClient;
import com.zalrebex.zangi.core.model.http.ServiceResult;

import java.util.Locale;

public class EnterPinFragment extends BaseCallFragment
{
    private static String TAG = EnterPinFragment.class.getCanonicalName();
    private TextView verifyPageText;
    private TextView infoText;
    private TextView timerText;
    private Button continueButton;
    private LinearLayout resendLayout;
    private LinearLayout secondLayout;
    private LinearLayout audioPinButtonLayout;
    private LinearLayout smsPinButtonLayout;
    /**
     * Rebuilt by createCountDownTimer each time a countdown starts, so countDownMillis must be set
     * before that call.
     */
    private CountDownTimer resendTimer;
    /**
     * Length of the next countdown: 90000 ms for SMS, 20000 ms for audio, or the saved remaining
     * seconds times 1000 when a countdown is resumed.
     */
    private long countDownMillis;
    /**
     * One-second ticks; onPause parses timerText as an integer number of remaining seconds.
     */
    private final long tickIntervalMillis = 1000L;
    private ScrollView scrollView;
    private EditText pinEditText;
    private String phoneNumber;
    private String verifyText;
    /**
     * Set when a PIN is requested or a countdown is resumed. It decides whether onPause saves the
     * remaining time or zeroes the saved-at time.
     */
    private boolean pinRequested = false;

    public EnterPinFragment()
    {
        setPendingNumber(TAG);
        setCurrentScreen(BaseCallFragment.ScreenType.ENTER_PIN_FRAGMENT);
    }

    /**
     * Builds the timer without starting it, using countDownMillis as it is at this moment; callers
     * call start themselves. When the countdown ends, the resend choices replace the waiting
     * layout, and a counter value of 2 also hides the SMS button and switches the text to the
     * audio wording.
     */
    private void createCountDownTimer()
    {
        resendTimer = new TextCountDownTimer(countDownMillis, tickIntervalMillis, timerText)
        {
            @Override
            public void onFinished()
            {
                resendLayout.setVisibility(LinearLayout.VISIBLE);
                secondLayout.setVisibility(LinearLayout.GONE);
                // getText needs an attached fragment, so the text changes are skipped if the timer
                // finishes after detach.
                if (getActivity() != null)
                {
                    verifyPageText.setVisibility(TextView.GONE);
                    infoText.setVisibility(TextView.VISIBLE);
                    infoText.setText(getText(R.string.verify_text_new_request));
                }
                resendTimer.cancel();
                // The counter is stored as a string and defaults to "0" when unset.
                int qIntValue = Integer.valueOf(getContactService().readString("PIN_SMS_LITE", "0"));
                if (qIntValue == 2)
                {
                    smsPinButtonLayout.setVisibility(LinearLayout.GONE);
                    resendLayout.setVisibility(LinearLayout.VISIBLE);
                    secondLayout.setVisibility(LinearLayout.GONE);
                    if (getActivity() != null)
                    {
                        verifyPageText.setVisibility(TextView.GONE);
                        infoText.setVisibility(TextView.VISIBLE);
                        infoText.setText(getText(R.string.verify_text_audio_pin));
                    }
                }
            }
        };
    }

    /**
     * Sets pinRequested before the call, so onPause saves the timer even while the request is
     * pending. The device language code (for example "en") and the type "audio" go to the server
     * with the phone number.
     */
    private void requestAudioPin()
    {
        this.pinRequested = true;
        new AsyncTask<Void, Void, ServiceResult<String>>()
        {
            @Override
            protected ServiceResult<String> doInBackground(Void... params)
            {
                String language = Locale.getDefault().getLanguage();
                return HttpApiClient.getInstance().getVerifyCodeAudio(phoneNumber, language, "audio", false);
            }

            @Override
            protected void onPostExecute(ServiceResult<String> result)
            {
                super.onPostExecute(result);
                if (result != null)
                {
                    // Any non-null response records the current time in milliseconds under
                    // LAST_REQUEST_TIME_SEC; onCreateView subtracts it from the current
                    // milliseconds.
                    long requestTimeInSeconds = System.currentTimeMillis();
                    getContactService().writeString("LAST_REQUEST_TIME_SEC", String.valueOf(requestTimeInSeconds));
                    if (!result.isOk())
                    {
                        // Only the "daily limit reached" failure changes the screen; other
                        // failures and a null result leave it as it is.
                        if (result.getMessage() != null && result.getMessage().equals("daily limit reached"))
                        {
                            resendLayout.setVisibility(LinearLayout.GONE);
                            secondLayout.setVisibility(LinearLayout.GONE);
                            if (getActivity() != null)
                                verifyPageText.setVisibility(TextView.GONE);
                            // Zeroing the saved seconds and the saved-at time leaves the stored
                            // countdown with nothing remaining.
                            getNavigator().putInt(Constants.PIN_TIMER_SECONDS, 0, true);
                            getNavigator().putLong(Constants.PIN_TIMER_SAVED_AT, 0L, true);
                            resendTimer.cancel();
                            showAlert(R.string.titel_zangi, R.string.audio_pin_limit_text);
                        }
                    }
                }
            }
        }.execute();
    }

    /**
     * Same flow as requestAudioPin but through getVerifyCode. Each non-null response, success or
     * failure, raises the counter: the first makes it 1, the second 2, after which the SMS button
     * is hidden.
     */
    private void requestSmsPin()
    {
        this.pinRequested = true;
        new AsyncTask<Void, Void, ServiceResult<String>>()
        {
            @Override
            protected ServiceResult<String> doInBackground(Void... params)
            {
                String language = Locale.getDefault().getLanguage();
                return HttpApiClient.getInstance().getVerifyCode(phoneNumber, language, false);
            }

            @Override
            protected void onPostExecute(ServiceResult<String> result)
            {
                super.onPostExecute(result);
                if (result != null)
                {
                    long requestTimeInSeconds = System.currentTimeMillis();
                    // Counts SMS pin requests made since the last reset
                    getContactService().writeString("PIN_SMS_LITE", "" + (Integer.valueOf(getContactService().readString("PIN_SMS_LITE", "0")) + 1));
                    getContactService().writeString("LAST_REQUEST_TIME_SEC", String.valueOf(requestTimeInSeconds));
                    // The limit alert uses the same message as the audio path.
                    if (!result.isOk())
                    {
                        if (result.getMessage() != null && result.getMessage().equals("daily limit reached"))
                        {
                            resendLayout.setVisibility(LinearLayout.GONE);
                            secondLayout.setVisibility(LinearLayout.GONE);
                            if (getActivity() != null)
                                verifyPageText.setVisibility(TextView.GONE);
                            getNavigator().putInt(Constants.PIN_TIMER_SECONDS, 0, true);
                            getNavigator().putLong(Constants.PIN_TIMER_SAVED_AT, 0L, true);
                            resendTimer.cancel();
                            showAlert(R.string.titel_zangi, R.string.audio_pin_limit_text);
                        }
                    }
                }
            }
        }.execute();
    }

    /**
     * Views may only be touched on the UI thread, so the button is disabled from doInBackground
     * via runOnUiThread; onPostExecute enables it again. The empty second argument is passed to
     * setVerifyCode as it stands.
     */
    private void verifyPin(final String verifyCode)
    {
        new AsyncTask<Void, Void, ServiceResult<String>>()
        {
            @Override
            protected ServiceResult<String> doInBackground(Void... params)
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        continueButton.setEnabled(false);
                    }
                });
                return HttpApiClient.getInstance().setVerifyCode(phoneNumber, "", verifyCode, false);
            }

            @Override
            protected void onPostExecute(ServiceResult<String> result)
            {
                super.onPostExecute(result);
                continueButton.setEnabled(true);
                if (result != null)
                {
                    // An OK result carrying "ERROR: invalide verifycode" still counts as a wrong
                    // PIN, so the message is checked before treating it as success.
                    if (result.isOk())
                    {
                        if (result.getMessage() != null && result.getMessage().equals("ERROR: invalide verifycode"))
                            showToastResource(R.string.invalid_pin_resset_password);
                        else
                        {
                            // The verified PIN is stored before moving on to ForgotPasswordFragment.
                            getNavigator().putString("VERIFY_USER_PIN.com.beint.zangi.core.c.b", verifyCode, true);
                            loadContacts().openScreen(ForgotPasswordFragment.class);
                        }
                    } else if (result.getMessage() != null && result.getMessage().equals("Pin code is not valid"))
                        showToastResource(R.string.invalid_pin_resset_password);
                } else
                    showToastResource(R.string.not_connected_server_error);
            }
        }.execute();
    }

    /**
     * Only restyles the button: fewer than 4 characters gives the disabled look and exactly 4 the
     * active look. The button stays clickable, so the continue handler checks the length itself.
     */
    private TextWatcher pinTextWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {
            String pinLength = pinEditText.getText().toString();
            if (pinLength.length() < 4)
            {
                continueButton.setBackgroundResource(R.drawable.login_registration_screens_disable_button);
                continueButton.setTextColor(getResources().getColor(R.color.login_registration_disable_button_text_color));
            }
            if (pinLength.length() == 4)
            {
                continueButton.setBackgroundResource(R.drawable.login_registration_active_raund_corners_button);
                continueButton.setTextColor(getResources().getColor(R.color.application_active_rounded_corners_button_text_color));
            }
        }

        @Override
        public void afterTextChanged(Editable editable)
        {
        }
    };

    /**
     * The dialog cannot be cancelled. Pressing OK writes "0" into timerText, so a later onPause
     * saves 0 remaining seconds. The dialog is skipped when the fragment is detached.
     */
    @Override
    protected void showAlert(int title, int messageText)
    {
        if (getActivity() != null)
        {
            AlertDialog.Builder alert = ZangiApplication.getAlertDialog(getActivity());
            alert.setTitle(title);
            alert.setMessage(messageText);
            alert.setCancelable(false);
            alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    timerText.setText("0");
                }
            });
            AlertDialog alertDialog = alert.create();
            alertDialog.show();
            ZangiApplication.setCurrentDialog(alertDialog);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View root = inflater.inflate(R.layout.enter_pin_for_verify_fragment, container, false);
        verifyPageText = (TextView) root.findViewById(R.id.text_view_verify_page);
        infoText = (TextView) root.findViewById(R.id.info_text_enter_pin_fragment);
        timerText = (TextView) root.findViewById(R.id.timer_text_id);
        continueButton = (Button) root.findViewById(R.id.continue_verify_button);
        resendLayout = (LinearLayout) root.findViewById(R.id.resend_pin_layout);
        secondLayout = (LinearLayout) root.findViewById(R.id.second_layout);
        audioPinButtonLayout = (LinearLayout) root.findViewById(R.id.audio_pin_button);
        smsPinButtonLayout = (LinearLayout) root.findViewById(R.id.sms_pin_button);
        pinEditText = (EditText) root.findViewById(R.id.verify_pin_number);
        scrollView = (ScrollView) root.findViewById(R.id.scroll_view_enter_pin);

        // Defaults to an empty string when no number is stored.
        phoneNumber = getNavigator().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
        // Puts the number, prefixed with " +", in bold HTML inside the verify_text_in_timer
        // string.
        verifyText = String.format(getResources().getString(R.string.verify_text_in_timer), "<b>"
                + " +" + phoneNumber + "</b>");

        infoText.setVisibility(TextView.GONE);
        verifyPageText.setVisibility(TextView.VISIBLE);

        long currentTime = System.currentTimeMillis();
        long lastReqTime = getContactService().readLong("LAST_REQUEST_TIME_SEC", 0L);

        // After at least dayInMillis since the last request, the SMS counter starts again from 0.
        if (currentTime - lastReqTime >= dayInMillis)
            getContactService().writeString("PIN_SMS_LITE", "0");

        verifyPageText.setText(Html.fromHtml(verifyText));
        // A saved countdown is resumed by comparing the seconds elapsed since its save time with
        // the seconds it had left.
        if (getNavigator().getBoolean(Constants.PIN_TIMER_ACTIVE, false))
        {
            long currentTimeMillis = System.currentTimeMillis();
            long retrieve = getNavigator().getLong(Constants.PIN_TIMER_SAVED_AT, 0L);
            // Example: a save 15000 ms ago gives 15 elapsed seconds.
            long millis = currentTimeMillis - retrieve;
            long seconds = millis / 1000;
            // Elapsed time strictly greater than the saved seconds means the countdown has run
            // out; equal values resume with a zero-length timer.
            if (seconds > getNavigator().getInt(Constants.PIN_TIMER_SECONDS, 0))
            {
                int requestCount = Integer.valueOf(getContactService().readString("PIN_SMS_LITE", "0"));
                // With the counter at 0 no SMS has been sent within the day, so one is sent at
                // once with a 90-second countdown; otherwise the resend options are shown.
                if (requestCount == 0)
                {
                    this.requestSmsPin();
                    countDownMillis = 90000;
                    createCountDownTimer();
                    resendTimer.start();
                } else
                {
                    if (Integer.valueOf(getContactService().readString("PIN_SMS_LITE", "0")) == 2)
                    {
                        smsPinButtonLayout.setVisibility(LinearLayout.GONE);
                        if (getActivity() != null)
                        {
                            verifyPageText.setVisibility(TextView.GONE);
                            infoText.setVisibility(TextView.VISIBLE);
                            infoText.setText(getText(R.string.verify_text_audio_pin));
                        }
                    } else
                    {
                        if (getActivity() != null)
                        {
                            verifyPageText.setVisibility(TextView.GONE);
                            infoText.setVisibility(TextView.VISIBLE);
                            infoText.setText(getText(R.string.verify_text_new_request));
                        }
                    }
                    resendLayout.setVisibility(LinearLayout.VISIBLE);
                    secondLayout.setVisibility(LinearLayout.GONE);
                }
            } else
            {
                // PIN_BY_CALL selects the call wording for the waiting text.
                boolean verifyButClicked = getNavigator().getBoolean(Constants.PIN_BY_CALL, false);
                if (verifyButClicked)
                    verifyPageText.setText(R.string.verify_text_in_timer_call);
                else
                    verifyPageText.setText(Html.fromHtml(verifyText));
                this.pinRequested = true;
                // Example: 40 saved seconds minus 15 elapsed gives 25, so the countdown restarts
                // at 25000 ms.
                long debens = getNavigator().getInt(Constants.PIN_TIMER_SECONDS, 0) - seconds;
                countDownMillis = debens * 1000;
                createCountDownTimer();
                resendTimer.start();
            }
        } else
        {
            // With no saved countdown, a counter of 0 sends the first SMS immediately; any other
            // value goes straight to the resend options.
            if (Integer.valueOf(getContactService().readString("PIN_SMS_LITE", "0")) == 0)
            {
                this.requestSmsPin();
                countDownMillis = 90000;
                createCountDownTimer();
                resendTimer.start();
            } else
            {
                int qIntValue = Integer.valueOf(getContactService().readString("PIN_SMS_LITE", "0"));
                if (qIntValue == 2)
                {
                    smsPinButtonLayout.setVisibility(LinearLayout.GONE);
                    resendLayout.setVisibility(LinearLayout.VISIBLE);
                    secondLayout.setVisibility(LinearLayout.GONE);
                    verifyPageText.setVisibility(TextView.GONE);
                    infoText.setVisibility(TextView.VISIBLE);
                    infoText.setText(getText(R.string.verify_text_audio_pin));
                } else
                {
                    if (getActivity() != null)
                    {
                        verifyPageText.setVisibility(TextView.GONE);
                        infoText.setVisibility(TextView.VISIBLE);
                        infoText.setText(getText(R.string.verify_text_new_request));
                    }
                }
                resendLayout.setVisibility(LinearLayout.VISIBLE);
                secondLayout.setVisibility(LinearLayout.GONE);
            }
        }
        // Zeroes the saved seconds, starts a fresh 90-second countdown, records that SMS was
        // chosen and restores the waiting layout before sending the request.
        smsPinButtonLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                resendLayout.setVisibility(LinearLayout.GONE);
                getNavigator().putInt(Constants.PIN_TIMER_SECONDS, 0, true);
                countDownMillis = 90000;
                createCountDownTimer();
                resendTimer.start();
                getNavigator().putBoolean(Constants.AUDIO_PIN_SELECTED, false, true);
                secondLayout.setVisibility(LinearLayout.VISIBLE);
                infoText.setVisibility(TextView.GONE);
                verifyPageText.setVisibility(TextView.VISIBLE);
                verifyPageText.setText(Html.fromHtml(verifyText));
                requestSmsPin();
            }
        });
        // Same flow as the SMS button with a 20-second countdown, the call wording and
        // AUDIO_PIN_SELECTED set to true.
        audioPinButtonLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                resendLayout.setVisibility(LinearLayout.GONE);
                getNavigator().putInt(Constants.PIN_TIMER_SECONDS, 0, true);
                countDownMillis = 20000;
                createCountDownTimer();
                resendTimer.start();
                secondLayout.setVisibility(LinearLayout.VISIBLE);
                infoText.setVisibility(TextView.GONE);
                verifyPageText.setVisibility(TextView.VISIBLE);
                verifyPageText.setText(getText(R.string.verify_text_in_timer_call));
                getNavigator().putBoolean(Constants.AUDIO_PIN_SELECTED, true, true);
                requestAudioPin();
            }
        });
        continueButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Exactly 4 characters are sent; an empty field shows the short-PIN toast; 1 to 3
                // or more than 4 characters show the invalid-PIN toast.
                if (pinEditText.length() == 4)
                {
                    String verifyCode = pinEditText.getText().toString();
                    verifyPin(verifyCode);
                } else if (pinEditText.length() == 0)
                    showToastResource(R.string.short_pin);
                else
                    showToastResource(R.string.invalid_pin_resset_password);
            }
        });
        // Scroll to the bottom when the soft keyboard takes up screen space
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Hidden height is the root view height minus the visible frame, minus the status
                // bar height when that dimension exists. For example, 1920 minus 1100 visible
                // minus 63 gives 757, which is above 100, so the view scrolls.
                Rect r = new Rect();
                root.getWindowVisibleDisplayFrame(r);
                int screenHeight = root.getRootView().getHeight();
                int heightDiff = screenHeight - (r.bottom - r.top);
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0)
                    heightDiff = heightDiff - getResources().getDimensionPixelSize(resourceId);
                if (heightDiff > 100)
                    scrollView.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Posted so the scroll runs after the current layout pass.
                            scrollView.scrollTo(0, scrollView.getBottom());
                        }

                    });

            }
        });
        pinEditText.addTextChangedListener(pinTextWatcher);

        return root;
    }

    @Override
    public void onPause()
    {
        // Example: with timerText showing "37", 37 seconds and the current time are saved, and
        // resuming 10 seconds later counts down from 27. When no PIN was requested, a saved-at
        // time of 0 is stored instead.
        super.onPause();
        if (pinRequested)
        {
            getNavigator().putInt(Constants.PIN_TIMER_SECONDS, Integer.parseInt(timerText.getText().toString()), true);
            getNavigator().putLong(Constants.PIN_TIMER_SAVED_AT, System.currentTimeMillis(), true);
        } else
            getNavigator().putLong(Constants.PIN_TIMER_SAVED_AT, 0L, true);
        Logger.d("ENTER PIN FRAGMENT", "ON PAUSE" + timerText.getText().toString());
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Cancelling stops onFinished from running against views that no longer exist.
        if (resendTimer != null)
            resendTimer.cancel();
    }

}
