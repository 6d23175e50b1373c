/*
 * Sign-in screen that checks a typed password, stores the identity in preferences and registers
 * with the server on a background task. On success it saves promotion values, a fresh device id
 * and the screen size, then opens the home tabs. The Enter button and the keyboard's Done action
 * both schedule a delayed login on a timer, which hops back to the UI thread to run performLogin.
 * Broadcast receivers registered in onCreateView, and removed in onDestroyView, restore the form
 * when registration fails. The forgot-password link and the error dialog's negative button apply
 * the same rule: reuse a recent PIN, confirm the number, or open a separate recovery screen.
 */
package com.zalrebex.wizzy.screens.verify;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalrebex.wizzy.LoginPreferences;
import com.zalrebex.wizzy.NativeService;
import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.wizzy.screens.HomeTabsFragment;
import com.zalrebex.wizzy.text.BitmapUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.services.Preferences;
import com.zalrebex.zangi.core.connection.keepalive.HttpApiClient;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Constants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NamedTimer;
import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.model.http.LoginResultItem;
import com.zalrebex.zangi.core.model.http.PromotionData;
import com.zalrebex.zangi.core.model.http.ServiceResult;

import java.util.TimerTask;
import java.util.UUID;

public class SignInScreen extends BaseCallFragment {

    /**
     * Used both as the log tag and as the value the constructor passes to setPendingNumber.
     */
    private static String logTag = SignInScreen.class.getCanonicalName();

    private RelativeLayout mainLayout;
    private RelativeLayout progressBar;
    private RelativeLayout enterBlock;
    private RelativeLayout picCodeProgressBar;
    private CheckBox showPasswordCheckBox;
    private Button enterButton;
    private EditText pinCodeField;
    private TextView forgotPasswordView;
    private ScrollView scrollView;
    private String displayName;
    private NamedTimer animationTimer;
    /**
     * A new timer is created on every Enter or Done that passes the keyboard check, and it
     * replaces the previous reference.
     */
    private NamedTimer loginTimer;
    /**
     * Read once in the constructor, so getAppInstance must already return a usable instance when
     * the fragment is constructed.
     */
    private final Preferences settings;

    public SignInScreen() {
        setPendingNumber(logTag);
        setCurrentScreen(ScreenType.SIGN_IN);
        this.settings = getAppInstance().getPreferences();
    }

    /**
     * Only when hideKeyboardConsumed returns true does this schedule the login, 500 ms later on
     * the timer thread; createLoginTimerTask then moves the work onto the UI thread.
     */
    private View.OnClickListener enterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (hideKeyboardConsumed(pinCodeField)) {
                loginTimer = new NamedTimer("Animation Timer");
                loginTimer.schedule(createLoginTimerTask(), 500);
            }
        }
    };

    /**
     * Changes only the button's drawable and text colour at a length of 6; for example 5
     * characters show the disabled style and 6 the active one. The button stays clickable, so
     * performLogin enforces the length itself.
     */
    private TextWatcher pinTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (pinCodeField.getText().toString().length() >= 6) {
                enterButton.setBackgroundResource(R.drawable.login_registration_active_raund_corners_button);
                enterButton.setTextColor(getActivity().getResources().getColor(R.color.application_active_rounded_corners_button_text_color));
            } else {
                enterButton.setBackgroundResource(R.drawable.login_registration_screens_disable_button);
                enterButton.setTextColor(getActivity().getResources().getColor(R.color.login_registration_disable_button_text_color));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Confirm copies the current display name into CHANGED_DISPLAY_NAME and clears
     * USE_EXISTING_PIN before opening EnterPinFragment, so a later forgot-password check finds the
     * two names equal. Edit number goes back one screen.
     */
    private void showApproveNumberDialog() {
        AlertDialog.Builder adb = ZangiApplication.getAlertDialog(getActivity());
        adb.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String displayNameGlobal = getNavigator().getValue("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
                getNavigator().putValue(Constants.CHANGED_DISPLAY_NAME, displayNameGlobal);
                getNavigator().putValue(Constants.USE_EXISTING_PIN, false);
                loadContacts().showScreen(EnterPinFragment.class);
            }
        });
        adb.setNegativeButton(R.string.edit_number, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                loadContacts().goBack();
            }
        });
        adb.setTitle(R.string.approve_number);
        String displayName = getNavigator().getValue("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
        // For a stored display name of 12345 the message reads the first string, three spaces,
        // "+12345", a line break, then the second string.
        String message = getString(R.string.send_pin_code_1) + "   " + "+" + displayName + "\n" + getString(R.string.send_pin_code_2);
        adb.setMessage(message);
        AlertDialog dialog = adb.create();
        // The form is re-enabled before the dialog appears, so it is usable whichever button is
        // pressed.
        setViewEnabled(mainLayout, true);
        dialog.show();
    }

    private BroadcastReceiver stateReceiver;

    /**
     * If the native service is running, the login flag is checked once, immediately. Otherwise a
     * receiver does the same check on every state event. stateReceiver is set only in the second
     * case, which is why onDestroyView null-checks it.
     */
    private void registerStateReceiver() {
        if (NativeService.isRunning()) {
            if (this.settings.getValue("login", false)) {
                hideKeyboard(pinCodeField);
            }
        } else {
            stateReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    if (SignInScreen.this.settings.getValue("login", false)) {
                        hideKeyboard(pinCodeField);
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter();

            intentFilter.addAction(NativeService.ACTION_STATE_EVENT);

            getActivity().registerReceiver(stateReceiver, intentFilter);
        }
    }

    private BroadcastReceiver registrationReceiver;

    /**
     * Only CONNECTION_NOK and REGISTRATION_NOK are handled; other event types leave the progress
     * bar and form as they are.
     */
    private void registerRegistrationReceiver() {
        registrationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.zalrebex.wizzy.ACTION_REGISTRATION_CHANGED".equals(action)) {
                    ZangiRegistrationEventArgs args = intent.getParcelableExtra(ZangiEventArgs.EXTRA_ARGS);
                    // When args are missing the event is logged and otherwise ignored, so a
                    // visible progress bar stays visible.
                    if (args == null)
                        Logger.error(logTag, "Invalid event args");
                    else {
                        switch (args.getEventType()) {
                            case CONNECTION_NOK:
                                progressBar.setVisibility(View.GONE);
                                setViewEnabled(mainLayout, true);
                                break;
                            // Beyond restoring the form, a rejected registration clears the
                            // password and puts focus back on the field.
                            case REGISTRATION_NOK:
                                progressBar.setVisibility(View.GONE);
                                setViewEnabled(mainLayout, true);
                                pinCodeField.setText("");
                                enterBlock.findViewById(R.id.enter_block);
                                pinCodeField.setFocusable(true);
                                pinCodeField.requestFocus();
                                break;
                        }
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zalrebex.wizzy.ACTION_REGISTRATION_CHANGED");

        getActivity().registerReceiver(registrationReceiver, intentFilter);
    }

    /**
     * Timer tasks run off the UI thread, while performLogin touches views, hence runOnUiThread. If
     * the fragment is detached, getActivity returns null and the login is silently dropped.
     */
    private TimerTask createLoginTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                Activity mainActivity = getActivity();
                if (mainActivity != null) {
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            performLogin();
                        }
                    });
                }
            }
        };
    }

    /**
     * The checks run in order and each stops at its own message: no network, empty field, a space
     * in the text, then fewer than 6 characters. For example "abc def" is cleared with a toast,
     * and "abc12" opens the invalid-password dialog.
     */
    private void performLogin() {
        if (!isNetworkConnected()) {
            showAlertMessage(R.string.not_connected);
            return;
        }
        EditText enterText = pinCodeField;
        if (enterText.getText().length() == 0) {
            showAlertMessage(R.string.activation_zip_code);
            return;
        }
        if (!BitmapUtils.hasNoSpaces(pinCodeField.getText().toString())) {
            pinCodeField.setText("");
            showToastResource(R.string.space_in_password);
            return;
        }
        if (pinCodeField.getText().length() < 6) {
            showErrorDialog(R.string.invalid_passweord, R.string.password_not_correct, R.string.button_try_again, R.string.forgot_pass_btn);
            return;
        }
        // The progress bar and disabled layout set here are undone in onPostExecute by the
        // null-result and failure paths, and in onResume.
        progressBar.setVisibility(View.VISIBLE);
        setViewEnabled(mainLayout, false);
        displayName = this.settings.getValue("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
        String password = pinCodeField.getText().toString().trim();
        // Username, host, password and reset flag are written to preferences before the request is
        // sent.
        this.settings.putValue("IDENTITY_USERNAME.com.beint.zangi.core.c.b", displayName.trim(), true);
        this.settings.putValue("SIP_HOST.com.beint.zangi.core.c.b", "sip.voip-host.example", true);
        this.settings.putValue("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", password, true);
        this.settings.putValue(AppConstants.LOGIN_RESET_FLAG, false, true);
        // doInBackground makes the network call off the UI thread, and onPostExecute handles the
        // result on the UI thread. The password travels as a captured local, the display name as
        // the field set just above.
        new AsyncTask<String, Void, ServiceResult<LoginResultItem>>() {

            @Override
            protected ServiceResult<LoginResultItem> doInBackground(
                    String... params) {
                ServiceResult<LoginResultItem> result = HttpApiClient.getInstance().register(displayName, password, "3.6.3");
                return result;
            }

            @Override
            protected void onPostExecute(ServiceResult<LoginResultItem> result) {
                super.onPostExecute(result);
                // A detached fragment skips all UI work, including navigation.
                if (getActivity() == null) {
                    return;
                }
                // A null result is treated as an unreachable server: the form is restored and a
                // toast is shown.
                if (result == null) {
                    progressBar.setVisibility(View.GONE);
                    setViewEnabled(mainLayout, true);
                    showToastResource(R.string.not_connected_server_error);
                    return;
                }
                // An ok result with a non-null message counts as incomplete, and only the exact
                // text "Please verify user." navigates to UserNumberScreen. An ok result with a
                // null message is full success.
                if (result.isOk()) {
                    if (result.getMessage() != null) {
                        if (result.getMessage() != null && result.getMessage().equals("Please verify user.")) {
                            loadContacts().showScreen(UserNumberScreen.class);
                        }

                    } else {
                        // Each promotion value from the response body is copied into the
                        // navigator's value store under its own AppConstants key.
                        PromotionData promotionData = result.getBody().getPromotionData();
                        getNavigator().putValue(AppConstants.PROMOTION_MINING, promotionData.getMining());
                        getNavigator().putValue(AppConstants.PROMOTION_SHARE, promotionData.getShare());
                        getNavigator().putValue(AppConstants.PROMOTION_GIFT, promotionData.getGift());
                        getNavigator().putValue(AppConstants.PROMOTION_RATE, promotionData.getRate());
                        getNavigator().putValue(AppConstants.PROMOTION_MINING_LIMIT, promotionData.getMiningLimit());
                        getNavigator().putValue(AppConstants.PROMOTION_SHARE_COUNT, promotionData.getShareCount());
                        getNavigator().putValue(AppConstants.PROMOTION_GIFT_COUNT, promotionData.getGiftCount());
                        getNavigator().putValue(AppConstants.PROMOTION_RATE_COUNT, promotionData.getRateCount());
                        getNavigator().putValue(AppConstants.PROMOTION_MINING_COEF, promotionData.getMiningCoef());


                        // A new random UUID is generated on every successful sign-in and
                        // overwrites the stored one.
                        String deviceId = UUID.randomUUID().toString();
                        SignInScreen.this.settings.putValue("PHONE_UDID.com.beint.zangi.core.c.b", deviceId, true);
                        int[] size = BitmapUtils.getScreenSize(getActivity());
                        // Sizes are rewritten only when the stored height differs from the current
                        // one. On a first run the stored value defaults to 0, so, for example, 0
                        // versus 1920 triggers the four writes.
                        int realScreenHeight = SignInScreen.this.settings.getValue("SCREEN_REAL_HEIGHTcom.beint.zangi.core.c.b", 0);
                        if (realScreenHeight != size[1]) {
                            int[] realSize = BitmapUtils.getRealScreenSize(getActivity());
                            SignInScreen.this.settings.putValue("SCREEN_WIDHT.com.beint.zangi.core.c.b", realSize[0]);
                            SignInScreen.this.settings.putValue("SCREEN_HEIGHT.com.beint.zangi.core.c.b", realSize[1]);
                            SignInScreen.this.settings.putValue("SCREEN_REAL_WIDHTcom.beint.zangi.core.c.b", size[0]);
                            SignInScreen.this.settings.putValue("SCREEN_REAL_HEIGHTcom.beint.zangi.core.c.b", size[1]);
                        }
                        LoginPreferences.saveCredentials(displayName, password, getActivity());


                        // This flag is cleared just before navigating to the home tabs.
                        getNavigator().putValue("IS_FROM_FIRST_LOGIN", false);

                        loadContacts().showScreen(HomeTabsFragment.class);
                    }

                } else {
                    // On a failed result the form is restored. Only the exact message "Invalid ID
                    // or password." turns the text red and shows the dialog; any other failure
                    // returns silently to the form.
                    progressBar.setVisibility(View.GONE);
                    setViewEnabled(mainLayout, true);
                    if ("Invalid ID or password.".equals(result.getMessage())) {
                        pinCodeField.setTextColor(Color.RED);
                        showErrorDialog(R.string.invalid_passweord, R.string.password_not_correct_invalid, R.string.button_try_again, R.string.forgot_pass_btn);
                    }
                }
            }
        }.execute();
    }

    /**
     * Does nothing when detached. The dialog cannot be cancelled, the positive button only
     * dismisses it, and the negative button runs the forgot-password rule. The dialog is
     * registered as the application's current dialog.
     */
    protected void showErrorDialog(int title, int message, int postiveButtonText, int negativeButtonText) {
        if (getActivity() != null) {
            AlertDialog.Builder adb = ZangiApplication.getAlertDialog(getActivity());
            adb.setTitle(title);
            adb.setMessage(message);
            adb.setCancelable(false);
            adb.setPositiveButton(postiveButtonText,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
            adb.setNegativeButton(negativeButtonText,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // When the ZANGI_USER preference is unset it defaults to true, which
                            // selects the PIN branch.
                            if (SignInScreen.this.settings.getValue("ZANGI_USER.com.beint.zangi.core.c.b", true)) {
                                // The result is in milliseconds. If no PIN was ever requested, the
                                // 0 default makes it equal to the current epoch time, far larger
                                // than any usual validity window.
                                long timeSinceLastPin = System.currentTimeMillis() - getNavigator().getValue(Constants.LAST_PIN_REQUEST_TIME, 0l);
                                String changedDisplayName = getNavigator().getValue(Constants.CHANGED_DISPLAY_NAME, "");
                                String displayName = getNavigator().getValue("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");

                                // PIN_VALID_TIME is compared in seconds, after integer division.
                                // For example 119 999 ms becomes 119, which is below 120, so with
                                // equal names the existing PIN is reused.
                                if (changedDisplayName.equals(displayName) && timeSinceLastPin / 1000 < getNavigator().getValue(Constants.PIN_VALID_TIME, 0)) {
                                    getNavigator().putValue(Constants.USE_EXISTING_PIN, true);
                                    loadContacts().showScreen(EnterPinFragment.class);
                                } else {
                                    showApproveNumberDialog();
                                }
                            } else {
                                loadContacts().showScreen(ForgotPassNumberScreen.class);
                            }
                        }
                    });

            AlertDialog adapter = adb.create();
            adapter.show();
            ZangiApplication.setCurrentDialog(adapter);
        }
    }


    /**
     * Binds the views, attaches listeners and registers both receivers. Those registrations are
     * paired with the unregistering in onDestroyView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.screen_first_signin, container, false);
        mainLayout = rootView.findViewById(
                R.id.main_layout);
        progressBar = (RelativeLayout) rootView.findViewById(R.id.progressBar);
        picCodeProgressBar = (RelativeLayout) rootView.findViewById(R.id.pic_code_progress_bar);
        enterBlock = rootView.findViewById(R.id.enter_block);
        showPasswordCheckBox = rootView.findViewById(R.id.chec_box_show_password);
        // Looks up the platform's check drawable by name at runtime instead of through a
        // compile-time resource id.
        int checkId = Resources.getSystem().getIdentifier("btn_check_holo_light", "drawable", "android");
        showPasswordCheckBox.setButtonDrawable(checkId);
        enterButton = (Button) rootView.findViewById(R.id.button_enter_zangi);
        pinCodeField = (EditText) rootView.findViewById(R.id.pin_code);
        pinCodeField.addTextChangedListener(pinTextWatcher);
        scrollView = (ScrollView) rootView.findViewById(R.id.scroll_view_login);
        forgotPasswordView = (TextView) rootView.findViewById(R.id.forgot_password);
        enterButton.setOnClickListener(enterClickListener);
        registerRegistrationReceiver();
        registerStateReceiver();

        // Done follows the same delayed-login path as the button. Returning true for every action
        // means other editor actions are consumed as well.
        pinCodeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (hideKeyboardConsumed(pinCodeField)) {
                        loginTimer = new NamedTimer("Animation Timer");
                        loginTimer.schedule(createLoginTimerTask(), 500);
                    }
                }
                return true;
            }
        });

        // A null transformation shows the plain text. The selection is reset to the end in both
        // branches so the caret stays after the last character when the display changes.
        showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    pinCodeField.setTransformationMethod(null);
                    pinCodeField.setSelection(pinCodeField.getText().length());
                } else {
                    pinCodeField.setTransformationMethod(new PasswordTransformationMethod());
                    pinCodeField.setSelection(pinCodeField.getText().length());
                }
            }
        });

        // Same decision as the error dialog's negative button: reuse a recent PIN, confirm the
        // number, or open the recovery screen.
        forgotPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SignInScreen.this.settings.getValue("ZANGI_USER.com.beint.zangi.core.c.b", true)) {
                    long timeSinceLastPin = System.currentTimeMillis() - getNavigator().getValue(Constants.LAST_PIN_REQUEST_TIME, 0l);
                    String changedDisplayName = getNavigator().getValue(Constants.CHANGED_DISPLAY_NAME, "");
                    String displayName = getNavigator().getValue("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");

                    if (changedDisplayName.equals(displayName) && timeSinceLastPin / 1000 < getNavigator().getValue(Constants.PIN_VALID_TIME, 0)) {
                        getNavigator().putValue(Constants.USE_EXISTING_PIN, true);
                        loadContacts().showScreen(EnterPinFragment.class);
                    } else {
                        showApproveNumberDialog();
                    }
                } else {
                    loadContacts().showScreen(ForgotPassNumberScreen.class);
                }
            }
        });
        // Scroll to the bottom when the soft keyboard takes up screen space
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                // Root height minus the visible frame, less the status bar. For example 1920 minus
                // 1150 is 770, and minus a 75 px status bar leaves 695, which is above 100 and so
                // counts as the keyboard being shown.
                int heightDiff = rootView.getRootView().getHeight() - (r.bottom - r.top);
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    heightDiff = heightDiff - getResources().getDimensionPixelSize(resourceId);
                }
                if (heightDiff > 100) {
                    // Posting defers the scroll until the current layout pass has finished.
                    scrollView.post(new Runnable() {
                        public void run() {
                            scrollView.scrollTo(0, scrollView.getBottom());
                        }
                    });
                }

            }
        });

        return rootView;
    }

    /**
     * Each receiver is nulled after unregistering, so a repeated call does not unregister it
     * twice.
     */
    @Override
    public void onDestroyView() {
        if (registrationReceiver != null) {
            getActivity().unregisterReceiver(registrationReceiver);
            registrationReceiver = null;
        }
        if (stateReceiver != null) {
            getActivity().unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
        super.onDestroyView();
    }

    /**
     * Restores the form and clears the password before the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        progressBar.setVisibility(View.GONE);
        setViewEnabled(mainLayout, true);
        pinCodeField.setText("");
        if (animationTimer != null)
            animationTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Any return to the screen hides the progress bar, even while a login request may still be
     * running.
     */
    @Override
    public void onResume() {
        super.onResume();
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The keyboard is requested for the password field before the superclass handles view
        // creation.
        showKeyboard(pinCodeField);
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * A network that is still connecting counts as connected. getActivity is used without a null
     * check, so the fragment must be attached when this is called.
     */
    @Override
    public boolean isNetworkConnected() {
        Activity mainActivity = getActivity();
        ConnectivityManager cm = (ConnectivityManager) mainActivity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

}
