/*
 * Collects a new password twice, checks it locally, and then registers the account on a background
 * thread through HttpApiClient. The username is the display name already stored in configuration.
 * On success it stores screen sizes, credentials, a fresh random device id and several flags, then
 * navigates to FirstLoginVerifyFragment. On failure it hides the progress overlay and shows a
 * toast. Text watchers and editor-action listeners keep the confirm field's enabled state and the
 * join button's style in step with both lengths. Broadcast receivers registered in onCreateView
 * are unregistered in onDestroyView.
 */
package com.zalrebex.wizzy.screens.verify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalrebex.wizzy.LoginPreferences;
import com.zalrebex.wizzy.NativeService;
import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.ZangiMainApplication;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.wizzy.text.BitmapUtils;
import com.zalrebex.zangi.core.connection.keepalive.HttpApiClient;
import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.model.http.LoginResultItem;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.utils.Engine;
import com.zalrebex.zangi.core.utils.Logger;

import java.util.UUID;

public class JoinZangiFragment extends BaseCallFragment {

    private static String className = JoinZangiFragment.class.getCanonicalName();

    private EditText pinCodeInput;
    private Button joinButton;
    private TextView phoneNumberText;
    private EditText confirmPasswordInput;
    private RelativeLayout progressLayout;

    /**
     * Set in listenForRegistrationChanges and cleared in onDestroyView, where the null check stops
     * a second unregister.
     */
    private BroadcastReceiver registrationReceiver;
    /**
     * Stays null when NativeService is already running at view creation, because no receiver is
     * registered in that case.
     */
    private BroadcastReceiver stateReceiver;
    private ScrollView scrollView;

    /**
     * Registers this screen's name and type with BaseCallFragment at construction, before
     * onCreateView runs.
     */
    public JoinZangiFragment() {
        setPendingNumber(className);
        setCurrentScreen(ScreenType.JOIN_ZANGI);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.screen_join_zangi, container, false);
        joinButton = (Button) view.findViewById(R.id.button_join_zangi);
        pinCodeInput = (EditText) view.findViewById(R.id.join_pin_code);
        progressLayout = (RelativeLayout) view.findViewById(R.id.progressBar);
        phoneNumberText = (TextView) view.findViewById(R.id.phone_number_please);
        confirmPasswordInput = (EditText) view.findViewById(R.id.reenter_password);
        scrollView = (ScrollView) view.findViewById(R.id.scroll_view_join_zangi);

        // The stored display name gets a leading plus sign, is wrapped in bold HTML, and is
        // inserted into the new_sensitive_password format string. Html.fromHtml renders the bold
        // and treats the raw newline as ordinary whitespace.
        String pleaseEnterSomething = String.format(getResources().getString(R.string.new_sensitive_password), "<b>" + "+" + getConfigurationService().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "") + "\n" + "</b>");
            phoneNumberText.setText(Html.fromHtml(pleaseEnterSomething));
        // The confirm field starts disabled. It is enabled once the password reaches six
        // characters, either through the Next action or through pinCodeWatcher.
        confirmPasswordInput.setEnabled(false);
        pinCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // On Next with fewer than six characters, the confirm field is disabled again only
                // if it is empty, so text already typed there stays editable. Returning true
                // consumes every action, so the default focus move never runs.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    if(pinCodeInput.getText().toString().length() >= 6){
                        confirmPasswordInput.setEnabled(true);
                        confirmPasswordInput.requestFocus();
                    }else{
                        if(confirmPasswordInput.getText().length() == 0){
                            confirmPasswordInput.setEnabled(false);
                        }
                    }
                }
                return true;
            }
        });
        confirmPasswordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // A length over 5 is the same six-character minimum used elsewhere.
                    // submitRegistration runs either way and repeats all checks, so this branch
                    // only changes the button's look.
                    if (confirmPasswordInput.getText().toString().length() > 5) {
                        joinButton.setBackgroundResource(R.drawable.login_registration_active_raund_corners_button);
                        joinButton.setTextColor(getActivity().getResources().getColor(R.color.color_white));
                    }
                    submitRegistration();
                    hideKeyboard(confirmPasswordInput);
                }
                return true;
            }
        });
        // The button is restyled but never disabled, so every click reaches submitRegistration,
        // whose checks decide what happens.
        joinButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                submitRegistration();
                hideKeyboard(joinButton);
            }
        });
        listenForRegistrationChanges();
        listenForServiceState();
        confirmPasswordInput.addTextChangedListener(confirmPasswordWatcher);
        pinCodeInput.addTextChangedListener(pinCodeWatcher);
        // Runs on every layout pass to detect the soft keyboard. heightDiff is the root view
        // height minus the visible frame height, minus the status bar height. Example: root 1920,
        // visible frame 1100 tall and status bar 72 give 1920 - 1100 - 72 = 748, which is above
        // 100, so the scroll view moves to its bottom. With the keyboard hidden the frame might be
        // 1848 tall, giving 0 and no scroll.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                //r will be populated with the coordinates of your view that area still visible.
                view.getWindowVisibleDisplayFrame(r);

                int heightDiff = view.getRootView().getHeight() - (r.bottom - r.top);


                // if more than 100 pixels, its probably a keyboard...
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                int result = 0;
                if (resourceId > 0) {
                    result = getResources().getDimensionPixelSize(resourceId);
                }

                heightDiff = heightDiff - result;
                if (heightDiff > 100) {
                    // post defers the scroll to the message queue so it runs after this layout
                    // callback returns.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, scrollView.getBottom());
                        }
                    });
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Unregisters both receivers from the activity they were registered on and nulls them, so a
     * repeated destroy does not unregister twice.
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
     * The checks run in order and stop at the first failure with a message: network, empty
     * password, fewer than six characters, empty confirmation, mismatch, then spaces. A password
     * with spaces also clears the password field. Example: "abc12" fails on length; "abc123" with
     * confirm "abc124" fails on mismatch.
     */
    private void submitRegistration() {
        if (!isNetworkConnected()) {
            showAlertMessage(R.string.not_connected);
            return;
        }
        if(pinCodeInput.getText().length() == 0){
            showToastResource(R.string.please_enter_password);
            return;
        }
        if(pinCodeInput.getText().length() < 6){
            showToastResource(R.string.password_not_correct);
            return;
        }
        if(confirmPasswordInput.getText().length() == 0){
            showToastResource(R.string.confirm_password);
            return;
        }
        if (!pinCodeInput.getText().toString().equals(confirmPasswordInput.getText().toString())){
            showToastResource(R.string.password_do_not_match);
            return;
        }
        if (!BitmapUtils.hasNoSpaces(pinCodeInput.getText().toString())){
            pinCodeInput.setText("");
            showToastResource(R.string.space_in_password);
            return;
        }
        // From here the overlay stays visible until onPostExecute or a registration broadcast
        // hides it. On the success path it is left up while navigation happens.
        progressLayout.setVisibility(View.VISIBLE);
        // The username and password are final so the anonymous AsyncTask can read them. The
        // username is the same stored display name shown in the prompt.
        final String username = getConfigurationService().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
        final String password = pinCodeInput.getText().toString().trim();

        AsyncTask<String, Void, ServiceResult<LoginResultItem>> loginTask = new AsyncTask<String, Void, ServiceResult<LoginResultItem>>() {
            @Override
            protected ServiceResult<LoginResultItem> doInBackground(String... strings) {
                // The network call runs off the main thread and sends a fixed client version
                // string with the credentials. A null result is reported in onPostExecute as a
                // server error.
                final ServiceResult<LoginResultItem> registerResult = HttpApiClient.getInstance().register(username, password, "3.6.3");
                return registerResult;
            }

            @Override
            protected void onPostExecute(ServiceResult<LoginResultItem> registerResult) {
                super.onPostExecute(registerResult);
                // The fragment may have been detached while the request ran. The calls below need
                // an activity, so without one the result is dropped and the overlay is left as it
                // is.
                if (JoinZangiFragment.this.getActivity() == null) {
                    return;
                }
                if (registerResult == null) {
                    progressLayout.setVisibility(View.GONE);
                    showToastResource(R.string.not_connected_server_error);
                } else if (registerResult.isOk()) {
                    // Both helpers return width at index 0 and height at index 1. The two pairs
                    // are saved under separate size keys.
                    int[] result2 = BitmapUtils.getRealScreenSize(JoinZangiFragment.this.getActivity());
                    int[] result = BitmapUtils.getScreenSize(JoinZangiFragment.this.getActivity());
                    getConfigurationService().putInt("SCREEN_WIDHT.com.beint.zangi.core.c.b", result[0]);
                    getConfigurationService().putInt("SCREEN_HEIGHT.com.beint.zangi.core.c.b", result[1]);
                    getConfigurationService().putInt("SCREEN_REAL_WIDHTcom.beint.zangi.core.c.b", result2[0]);
                    getConfigurationService().putInt("SCREEN_REAL_HEIGHTcom.beint.zangi.core.c.b", result2[1]);
                    // Saves the username, server host and password, clears
                    // REGISTRATION_CHANGED_CONFIGURE_PREF and sets the registered flag.
                    getConfigurationService().putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", username, true);
                    getConfigurationService().putString("SIP_HOST.com.beint.zangi.core.c.b", "sip2.service.example", true);
                    getConfigurationService().putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", password, true);
                    getConfigurationService().putBoolean(Engine.REGISTRATION_CHANGED_CONFIGURE_PREF, false, true);
                    getConfigurationService().putBoolean("isRegistred", true, true);

                    // A new random UUID is generated on each successful registration and saved as
                    // the phone id, replacing any earlier value.
                    java.util.UUID uuid = java.util.UUID.randomUUID();
                    getConfigurationService().putString("PHONE_UDID.com.beint.zangi.core.c.b", uuid.toString(), true);

                    LoginPreferences.saveCredentials(username, password, getActivity());
                    getConfigurationService().putBoolean("IS_FROM_FIRST_LOGIN", true);
                    // The counter is kept as a string. It is read with a default of "0", parsed,
                    // increased by one and written back, so "2" becomes "3".
                    getContactService().putString("PIN_SMS_LITE", "" + (Integer.valueOf(getContactService().getString("PIN_SMS_LITE", "0")) + 1));
                    // Navigation goes through the object returned by loadContacts(). The overlay
                    // is not hidden on this path.
                    loadContacts().navigateTo(FirstLoginVerifyFragment.class);
                } else {
                    progressLayout.setVisibility(View.GONE);
                    // Every non-ok result is reported the same way, as an invalid PIN.
                    showToastResource(R.string.invalid_pin);
                }
            }
        };
        loginTask.execute();
    }

    /**
     * pinCodeInput is already set because onCreateView runs before this. The keyboard is requested
     * before the base class handles the created view.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        showKeyboard(pinCodeInput);
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * If the native service is already running, the login flag is checked once and no receiver is
     * registered. Otherwise a receiver checks the same flag on each ACTION_STATE_EVENT broadcast.
     * In both cases the keyboard is hidden when login is true.
     */
    private void listenForServiceState() {
        boolean running = NativeService.isRunning();
        if(running) {
            boolean login = getConfigurationService().getBoolean("login", false);
            if(login) {
                hideKeyboard(pinCodeInput);
            }

            return;
        }
        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean login = getConfigurationService().getBoolean("login", false);
                if(login) {
                    hideKeyboard(pinCodeInput);
                }
            }
        };
        IntentFilter callFilter = new IntentFilter();
        callFilter.addAction(NativeService.ACTION_STATE_EVENT);
        getActivity().registerReceiver(stateReceiver, callFilter);
    }

    /**
     * Hides the progress overlay when a registration-changed broadcast reports CONNECTION_NOK or
     * REGISTRATION_NOK. Other event types are ignored, and missing args are logged and ignored.
     */
    private void listenForRegistrationChanges() {
        registrationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter below registers only this action; this check still screens the action
                // of each intent delivered here.
                if ("com.zalrebex.wizzy.ACTION_REGISTRATION_CHANGED".equals(intent.getAction())) {
                    ZangiRegistrationEventArgs args = (ZangiRegistrationEventArgs) intent.getParcelableExtra(ZangiEventArgs.EXTRA_ARGS);
                    if (args == null) {
                        Logger.error(className, "Invalid event args");
                        return;
                    }
                    switch (args.getEventType()) {
                        case CONNECTION_NOK: {
                            progressLayout.setVisibility(View.GONE);
                            break;
                        }
                        case REGISTRATION_NOK: {
                            progressLayout.setVisibility(View.GONE);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        };
        IntentFilter runningFilter = new IntentFilter();
        runningFilter.addAction("com.zalrebex.wizzy.ACTION_REGISTRATION_CHANGED");
        getActivity().registerReceiver(registrationReceiver, runningFilter);
    }

    /**
     * Restyles the join button on each edit of the confirm field: six or more characters give the
     * active style, fewer give the disabled style. It does not compare the two fields, so matching
     * is checked only in submitRegistration.
     */
    private TextWatcher confirmPasswordWatcher = new TextWatcher() {

        public void afterTextChanged(Editable arg0) {
        }

        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }

        public void onTextChanged(CharSequence charSequence, int arg1, int arg2, int arg3) {
            if(confirmPasswordInput.getText().toString().length() >= 6){
                joinButton.setBackgroundResource(R.drawable.login_registration_active_raund_corners_button);
                joinButton.setTextColor(getActivity().getResources().getColor(R.color.application_active_rounded_corners_button_text_color));
            }else{
                joinButton.setBackgroundResource(R.drawable.login_registration_screens_disable_button);
                joinButton.setTextColor(getActivity().getResources().getColor(R.color.login_registration_disable_button_text_color));
            }
        }
    };

    /**
     * Enables the confirm field once the password has six characters, and makes the button active
     * only if the confirm field also has at least six. Below six, it restyles the button as
     * disabled and disables the confirm field only when that field is empty. Example: password
     * "abcdef" with confirm "abc" leaves the button style unchanged here; confirmPasswordWatcher
     * restyles it as the confirm text grows.
     */
    private TextWatcher pinCodeWatcher = new TextWatcher() {

        public void afterTextChanged(Editable arg0) {

        }

        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }

        public void onTextChanged(CharSequence charSequence, int arg1, int arg2, int arg3) {
            if(pinCodeInput.getText().toString().length() >= 6){
                confirmPasswordInput.setEnabled(true);
                if(confirmPasswordInput.getText().toString().length()>5){
                    joinButton.setBackgroundResource(R.drawable.login_registration_active_raund_corners_button);
                    joinButton.setTextColor(ZangiMainApplication.getContext().getResources().getColor(R.color.application_active_rounded_corners_button_text_color));
                }
            }else{
                joinButton.setBackgroundResource(R.drawable.login_registration_screens_disable_button);
                joinButton.setTextColor(getActivity().getResources().getColor(R.color.login_registration_disable_button_text_color));
                if(confirmPasswordInput.getText().length() == 0){
                    confirmPasswordInput.setEnabled(false);
                }
            }
        }
    };

}
