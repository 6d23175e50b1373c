/*
 * Edits an existing roaming number: onResume fills the country name, the "(+code)" prefix and the
 * number from preferences under "putCountry", "putZipCode" and "putNumber", and the save button
 * sends the edited number. Saving validates the number, builds it from the bare code and the typed
 * digits together with the stored country value, and sends it in one background request. A body of
 * "OK" in any letter case returns to MyRoamingsScreen; any other answer shows a blocking dialog
 * whose OK button leads there, while an invalid number shows a dialog that keeps the user on this
 * screen.
 */
package com.zalrebex.wizzy.screens.settings.roaming;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.screens.BaseScreen;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ZangiRoamingNumber;
import com.zalrebex.zangi.core.services.Preferences;
import com.zalrebex.zangi.core.connection.keepalive.HttpApiClient;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PhoneNumberValidator;

import java.io.IOException;

public class EditRoamingScreen extends BaseScreen {

    /**
     * Uses MyRoamingsScreen's canonical name, so log lines and the pending number registered in
     * the constructor carry that name.
     */
    private static final String TAG = MyRoamingsScreen.class.getCanonicalName();
    private TextView countryText;
    private EditText phoneNumberField;
    private Button saveButton;
    private TextView zipCodeText;
    private ZangiRoamingNumber roamingNumber;
    /**
     * Body of the last save response; only "OK" in any letter case counts as success.
     */
    String activationResult = null;
    private final Preferences storageService;

    public EditRoamingScreen() {
        setPendingNumber(TAG);
        setCurrentScreen(ScreenType.EDITROAMING);
        storageService = getAppInstance().getPreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_edit_roaming, container, false);
        countryText = (TextView) view.findViewById(R.id.country);
        zipCodeText = (TextView) view.findViewById(R.id.zip_code);
        phoneNumberField = (EditText) view.findViewById(R.id.phone_number);
        saveButton = (Button) view.findViewById(R.id.save_roaming);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Hides the keyboard before any check, so it closes whether or not the save goes
                // ahead.
                hideKeyboard();
                if (phoneNumberField.getText().length() == 0) {
                    showAlertMessage(R.string.enter_phone_number);
                }
                else {
                    String phoneNumber = phoneNumberField.getText().toString();
                    String zipCodeString = zipCodeText.getText().toString();
                    // the zip code text has the form "(+code)"
                    String zipCode = zipCodeString.substring(2, zipCodeString.indexOf(")"));
                    // The country sent with the number is the stored value, not the displayed
                    // name; the default is used when nothing was stored.
                    String countryName = storageService.getString("putCountry", "222222");

                    String valid = PhoneNumberValidator.validate(phoneNumber, zipCode);

                    if (valid != null) {
                        // No plus sign is kept: code "44" and digits "7700" give "447700".
                        String number = zipCode + phoneNumber;

                        roamingNumber = new ZangiRoamingNumber();
                        roamingNumber.setRoamingNumber(number);
                        roamingNumber.setCountryName(countryName);

                        new AsyncTask<Void, Void, ServiceResult<String>>() {

                            @Override
                            protected ServiceResult<String> doInBackground(Void... params) {
                                return doRequest(params);
                            }

                            protected void onPostExecute(ServiceResult<String> result) {
                                onResult(result);
                            }

                            protected ServiceResult<String> doRequest(Void... params) {
                                try {
                                    // Runs off the main thread; an IOException is logged and
                                    // becomes a null result, which onResult treats as failure.
                                    return HttpApiClient.getInstance().editRoamingNumber(roamingNumber, false);
                                } catch (IOException e) {
                                    Logger.e(TAG, e.getMessage(), e);
                                }
                                return null;
                            }

                            protected void onResult(ServiceResult<String> result) {
                                super.onPostExecute(result);
                                // A null result, from an exception or no response, and a body
                                // other than "OK" both show the same dialog leading back to the
                                // list.
                                if (result != null) {
                                    activationResult = result.getBody();
                                    if ("OK".equalsIgnoreCase(activationResult)) {
                                        getNavigatorService().openScreen(MyRoamingsScreen.class);
                                    }
                                    else {
                                        showErrorDialog(R.string.wrong_adding_roaming, MyRoamingsScreen.class);
                                    }
                                }
                                else {
                                    showErrorDialog(R.string.wrong_adding_roaming, MyRoamingsScreen.class);
                                }

                            }
                        }.execute();
                    }
                    else {
                        // A rejected number passes no target screen, so dismissing the dialog
                        // leaves the user here to correct it.
                        showErrorDialog(R.string.invalid_number, null);
                    }
                }
            }
        });
        phoneNumberField.addTextChangedListener(phoneTextWatcher);
        return view;
    }

    /**
     * Shows a non-cancelable dialog with the app title and the given message; its OK button opens
     * c when c is not null, and otherwise only closes the dialog.
     */
    protected void showErrorDialog(int titleId, final Class<?> c) {
        AlertDialog.Builder alertDialog = ZangiApplication.getAlertDialog(getActivity());
        alertDialog.setTitle(R.string.titel_zangi);
        alertDialog.setMessage(titleId);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (c != null) {
                    getNavigatorService().openScreen(c);
                }
            }
        });
        alertDialog.create().show();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reads the stored values on every resume, so text typed before leaving is replaced by
        // what is stored. The country lookup's result is used directly, so the stored ISO must
        // match a known country.
        String number = storageService.getString("putNumber", "11111");
        String country = storageService.getString("putCountry", "222222");
        String zipCode = storageService.getString("putZipCode", "333333");
        Boolean isActiv = storageService.getBoolean("isActive", false);
        countryText.setText(ZangiApplication.getInstance().getZangiCommonStorageService().getCountryByIso(country).getName());
        // Rebuilds the "(+code)" form that the save button parses back.
        zipCodeText.setText("(+" + zipCode + ")");
        phoneNumberField.setText(number);

    }

    /**
     * Enables the save button, with its active background and text colour, only while the number
     * field holds at least one character; an empty field disables it and gives it the disabled
     * background and a fixed text colour.
     */
    private TextWatcher phoneTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (phoneNumberField.getText().toString().length() >= 1) {
                saveButton.setBackgroundResource(R.drawable.login_registration_active_raund_corners_button);
                saveButton.setEnabled(true);
                saveButton.setTextColor(getActivity().getResources().getColor(R.color.application_active_rounded_corners_button_text_color));
            } else {
                saveButton.setBackgroundResource(R.drawable.disable_button_and_edit_text_background_in_roaming_pages);
                saveButton.setEnabled(false);
                saveButton.setTextColor(Color.parseColor("#664f5460"));
            }
        }

        public void afterTextChanged(Editable arg0) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    };

    /**
     * Hides the soft keyboard for the number field's window; getActivity must not be null when
     * this runs.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        boolean isKeyboardUp = imm.isFullscreenMode();
        imm.hideSoftInputFromWindow(phoneNumberField.getWindowToken(), 0);
        isKeyboardUp = imm.isFullscreenMode();
    }

}
