/*
 * Collects a new password and its confirmation for the number stored by the navigator, resets the
 * password on the server, then signs in with it. The click handler checks the entries, and a first
 * AsyncTask sends the new password with the stored verification pin. When that succeeds, a nested
 * AsyncTask registers with the same credentials, stores promotion and identity values through
 * getNavigator(), starts core services if needed and shows HomeTabsFragment. A shared TextWatcher
 * enables the confirm field and restyles the done button as the user types, and a global layout
 * listener scrolls the form to the bottom when the soft keyboard appears.
 */
package com.zalrebex.wizzy.screens.verify;

import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalrebex.wizzy.LoginPreferences;
import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.wizzy.screens.HomeTabsFragment;
import com.zalrebex.wizzy.text.BitmapUtils;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.connection.keepalive.HttpApiClient;
import com.zalrebex.zangi.core.model.http.LoginResultItem;
import com.zalrebex.zangi.core.model.http.PromotionData;
import com.zalrebex.zangi.core.model.http.ServiceResult;

import java.util.UUID;

public class ForgotPasswordFragment extends BaseCallFragment {

    /**
     * Used both as the value passed to setPendingNumber in the constructor and as the log tag.
     */
    private static String TAG = ForgotPasswordFragment.class.getCanonicalName();

    private RelativeLayout progressBar;
    private EditText passwordInput;
    private EditText confirmPasswordInput;
    private Button doneButton;
    private TextView phoneNumberLabel;

    private ImageView dividerLine;

    private ScrollView scrollView;

    /**
     * Read once in onCreateView, shown with a leading "+", and sent with both requests. It is
     * replaced by the server's username when the register reply is marked dummy.
     */
    private String username;

    public ForgotPasswordFragment() {
        setPendingNumber(TAG);
        setCurrentScreen(ScreenType.RESET_PASS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.forgot_password_layout, container, false);
        progressBar = (RelativeLayout) view.findViewById(R.id.progressBar);
        this.passwordInput = (EditText) view.findViewById(R.id.join_new_pin_code);
        this.doneButton = (Button) view.findViewById(R.id.button_done_zangi);
        this.phoneNumberLabel = (TextView) view.findViewById(R.id.phone_number_please);
        this.confirmPasswordInput = (EditText) view.findViewById(R.id.reenter_password);
        this.scrollView = (ScrollView)view.findViewById(R.id.scroll_view_reset_password);
        // The confirm field starts disabled. The text watcher enables it once the password reaches
        // six characters.
        this.confirmPasswordInput.setEnabled(false);

        this.dividerLine = (ImageView)view.findViewById(R.id.first_divider_line);

        // Both values default to "" when the key is absent. verifyUserPin is final so the
        // anonymous task below can capture it.
        this.username = getNavigator().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
        final String verifyUserPin = getNavigator().getString("VERIFY_USER_PIN.com.beint.zangi.core.c.b", "");
        this.phoneNumberLabel.setText("+"+username);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // length > 5 means at least six characters, the same threshold the text watcher
                // uses. A five-character entry falls through to the else branch at the bottom.
                if(passwordInput.length() > 5){
                    // The entry is cleared and rejected whenever BitmapUtils.hasNoSpaces returns
                    // false for it.
                    if(!BitmapUtils.hasNoSpaces(passwordInput.getText().toString())){
                        passwordInput.setText("");
                        showToastResource(R.string.space_in_password);
                    } else if(confirmPasswordInput.length()==0) {
                        showToastResource(R.string.confirm_password);
                    } else if(!passwordInput.getText().toString().equals(confirmPasswordInput.getText().toString())){
                        showToastResource(R.string.password_do_not_match);
                    } else {
                        hideKeyboard(passwordInput);
                        progressBar.setVisibility(View.VISIBLE);
                        // Captured once on the UI thread so the background requests use this
                        // value, not whatever is in the field when they run.
                        final String newPassword = passwordInput.getText().toString();
                        new AsyncTask<Void, Void, ServiceResult<String>>() {
                            @Override
                            protected void onPreExecute() {
                                // onPreExecute runs on the UI thread, so the button is disabled
                                // here. The result handler enables it again on any reply.
                                doneButton.setEnabled(false);
                            }

                            @Override
                            protected ServiceResult<String> doInBackground(Void... params) {
                                // Runs on a worker thread. A null return is treated in
                                // onPostExecute as no reply from the server.
                                return HttpApiClient.getInstance().setVerifyCode(username, newPassword, verifyUserPin, false);
                            }

                            // Runs on the UI thread and splits into three cases: null result, an
                            // ok result, or a failed result handled at the final else.
                            protected void onPostExecute(ServiceResult<String> result) {
                                super.onPostExecute(result);
                                if (result == null) {
                                    doneButton.setEnabled(true);
                                    progressBar.setVisibility(View.GONE);
                                    showToastResource(R.string.not_connected_server_error);
                                } else if (result.isOk()) {
                                    doneButton.setEnabled(true);
                                    // An ok reply can still carry this error text for a wrong
                                    // verification code. The message is null-checked first and
                                    // then matched by exact text.
                                    if (result.getMessage() != null && result.getMessage().equals("ERROR: invalide verifycode")) {
                                        progressBar.setVisibility(View.GONE);
                                        showToastResource(R.string.invalid_pin_resset_password);
                                    } else {
                                        // These values are written before the register request is
                                        // sent, so they stay stored even if registration then
                                        // fails.
                                        getNavigator().put("IDENTITY_USERNAME.com.beint.zangi.core.c.b", username.trim(), true);
                                        getNavigator().put("SIP_HOST.com.beint.zangi.core.c.b", "sip2.service.example", true);
                                        getNavigator().put("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", passwordInput.getText().toString(), true);

                                        getNavigator().put(AppConstants.CREDENTIALS_PENDING, false, true);
                                        // Started from the first task's onPostExecute on the UI
                                        // thread. The progress bar stays visible while it runs and
                                        // is hidden only on its failure paths.
                                        new AsyncTask<String, Void, ServiceResult<LoginResultItem>>() {
                                            @Override
                                            protected ServiceResult<LoginResultItem> doInBackground(String... params) {
                                                return HttpApiClient.getInstance().register(username, newPassword, "3.6.3");
                                            }

                                            protected void onPostExecute(ServiceResult<LoginResultItem> result) {
                                                super.onPostExecute(result);
                                                if (result == null) {
                                                    progressBar.setVisibility(View.GONE);
                                                    showToastResource(R.string.not_connected_server_error);
                                                } else if (result.isOk()) {
                                                    // Each promotion field from the reply body is copied
                                                    // into the navigator under its own AppConstants key.
                                                    PromotionData promotionData = result.getBody().getPromotionData();
                                                    getNavigator().put(AppConstants.PROMOTION_MINING, promotionData.getMining());
                                                    getNavigator().put(AppConstants.PROMOTION_SHARE, promotionData.getShare());
                                                    getNavigator().put(AppConstants.PROMOTION_GIFT, promotionData.getGift());
                                                    getNavigator().put(AppConstants.PROMOTION_RATE, promotionData.getRate());
                                                    getNavigator().put(AppConstants.PROMOTION_MINING_LIMIT, promotionData.getMiningLimit());
                                                    getNavigator().put(AppConstants.PROMOTION_SHARE_COUNT, promotionData.getShareCount());
                                                    getNavigator().put(AppConstants.PROMOTION_GIFT_COUNT, promotionData.getGiftCount());
                                                    getNavigator().put(AppConstants.PROMOTION_RATE_COUNT, promotionData.getRateCount());
                                                    getNavigator().put(AppConstants.PROMOTION_MINING_COEF, promotionData.getMiningCoef());
                                                    // For a dummy reply, the server's username replaces
                                                    // the local one and overwrites the stored identity
                                                    // username. Both branches store the gift count as a
                                                    // string, and only the DUMMY_GIFT flag differs.
                                                    if(result.getBody().isDummy()){
                                                        username = result.getBody().getUsername();
                                                        getNavigator().put("IDENTITY_USERNAME.com.beint.zangi.core.c.b", username.trim(), true);
                                                        if(result.getBody().isGift()){
                                                            getNavigator().put(AppConstants.DUMMY_GIFT_COUNT, String.valueOf(result.getBody().getGiftCount()));
                                                            getNavigator().put(AppConstants.DUMMY_GIFT, true);
                                                        } else {
                                                            getNavigator().put(AppConstants.DUMMY_GIFT_COUNT, String.valueOf(result.getBody().getGiftCount()));
                                                            getNavigator().put(AppConstants.DUMMY_GIFT, false);
                                                        }
                                                    }
                                                    // A fresh random UUID is generated and stored on
                                                    // each successful registration.
                                                    String udid = UUID.randomUUID().toString();
                                                    getNavigator().put("PHONE_UDID.com.beint.zangi.core.c.b", udid, true);
                                                    // Saves the username as it stands after the dummy
                                                    // check above, so a server-supplied username is the
                                                    // one saved.
                                                    LoginPreferences.saveCredentials(username, passwordInput.getText().toString(), getActivity());

                                                    NotificationEngine engine = getAppInstance();
                                                    // Core services are started only when the engine
                                                    // reports it is not running yet, so a second sign-in
                                                    // does not start them again.
                                                    if (!engine.isStarted()) {
                                                        Logger.info(TAG, "Starts the engine from the splash screen");
                                                        engine.startCoreServices();
                                                    }
                                                    loadContacts().show(HomeTabsFragment.class);

                                                } else {
                                                    progressBar.setVisibility(View.GONE);
                                                    // Calling equals on the literal means a null message
                                                    // simply takes the else branch. This exact text maps
                                                    // to invalid_pin, and any other failure maps to
                                                    // invalid_passweord.
                                                    if("Invalid ID or password.".equals(result.getMessage())){
                                                        showToastResource(R.string.invalid_pin);
                                                    } else {
                                                        showToastResource(R.string.invalid_passweord);
                                                    }
                                                }
                                            }
                                        }.execute();
                                    }
                                } else {
                                    // The reset request failed, so the button is re-enabled and
                                    // the spinner hidden. Only the exact "Pin code is not valid"
                                    // text gets the pin-specific message.
                                    doneButton.setEnabled(true);
                                    progressBar.setVisibility(View.GONE);
                                    if(result.getMessage() != null && result.getMessage().equals("Pin code is not valid")){
                                        showToastResource(R.string.invalid_pin_resset_password);
                                    } else {
                                        showToastResource(R.string.invalid_passweord);
                                    }
                                }
                            }
                        }.execute();
                    }
                } else {
                    // Reached for entries shorter than six characters. An empty field asks for a
                    // password, while something like "abc" gets password_not_correct.
                    progressBar.setVisibility(View.GONE);
                    if(passwordInput.length()==0){
                        showToastResource(R.string.please_enter_password);
                    } else {
                        showToastResource(R.string.password_not_correct);
                    }
                }
            }
        });
        // The same watcher is attached to both fields, so an edit in either one re-evaluates both
        // lengths.
        passwordInput.addTextChangedListener(textWatcher);
        confirmPasswordInput.addTextChangedListener(textWatcher);
        // Runs on every layout pass of the view tree. Worked example: root height 1920, visible
        // frame top 72 and bottom 1000, giving 1920 - 928 = 992, minus a 72 px status bar = 920,
        // so it scrolls. With no keyboard (bottom 1920) the value is 1920 - 1848 - 72 = 0, so it
        // does not.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                view.getWindowVisibleDisplayFrame(r);
                int screenHeight = view.getRootView().getHeight();
                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - (r.bottom - r.top);

                // The status bar height is looked up by name in the platform resources. An id of 0
                // means it was not found, and then nothing is subtracted.
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    keypadHeight = keypadHeight - getResources().getDimensionPixelSize(resourceId);
                }

                // The 100 px threshold separates a keyboard from small leftover insets. The scroll
                // is posted so it runs after the current layout pass rather than during it.
                if (keypadHeight > 100) {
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

        return view;
    }

    /**
     * Built when the fragment is constructed, but it touches views that exist only after
     * onCreateView. It is attached there after those fields are assigned, so its callbacks find
     * them set.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String text = passwordInput.getText().toString();
            // The confirm length is read before the enable logic below changes anything.
            int confirmPassLength = confirmPasswordInput.getText().length();

            // After the password reaches six characters, shortening it disables the confirm field
            // only if that field is empty. For example, a password cut from six to five characters
            // with "abc" in confirm leaves confirm enabled.
            if(text.length()>=6){
                confirmPasswordInput.setEnabled(true);
            } else if (confirmPasswordInput.getText().length()==0){
                confirmPasswordInput.setEnabled(false);
            }
            // Only the button's look changes here. The button stays clickable either way, and the
            // click handler repeats the length and match checks.
            if(confirmPassLength>=6 && passwordInput.getText().length()>=6){
                doneButton.setBackgroundResource(R.drawable.login_registration_active_raund_corners_button);
                doneButton.setTextColor(getResources().getColor(R.color.application_active_rounded_corners_button_text_color));
            } else {
                doneButton.setBackgroundResource(R.drawable.login_registration_screens_disable_button);
                doneButton.setTextColor(getResources().getColor(R.color.login_registration_disable_button_text_color));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
