/*
 * Lets the user register and activate a roaming phone number for a chosen country. The country
 * comes first from a serialized extra on the activity's intent, then from an ISO code saved in the
 * navigator, and failing both from a server location lookup in fetchCountryCode; each source fills
 * the country name and the "(+code)" prefix and enables the number field. Pressing the add button
 * validates the number, then chains two background requests: one stores the number, and only if
 * its body is "OK" does a second activate roaming for the country's ISO code. Every outcome of
 * that chain hides the progress layout and opens MyRoamingsScreen, with a toast on success and an
 * alert otherwise.
 */
package com.zalrebex.wizzy.screens.settings.roaming;

import android.content.Context;
import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.screens.BaseScreen;
import com.zalrebex.wizzy.screens.imageloader.CountryListScreen;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.country.Country;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ZangiRoamingNumber;
import com.zalrebex.zangi.core.services.Preferences;
import com.zalrebex.zangi.core.connection.keepalive.HttpApiClient;
import com.zalrebex.zangi.core.utils.Constants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PhoneNumberValidator;

import java.io.IOException;
import java.util.Map;

public class AddRoamingScreen extends BaseScreen {

    private static final String TAG = AddRoamingScreen.class.getCanonicalName();
    /**
     * Static, so it is shared by every instance of this screen and outlives a recreated view.
     * fetchCountryCode skips its location request while it is true and sets it after each
     * connected call; the country row's click also sets it, and loadSavedCountry clears it.
     */
    private static boolean countryLoaded = false;
    private RelativeLayout countryLayout;
    private TextView countryText;
    private Button addRoamingButton;
    private EditText phoneNumberField;
    private TextView zipCodeText;
    private RelativeLayout roamingSetupLayout;
    private ZangiRoamingNumber roamingNumber;
    /**
     * Tri-state: reset to null before each activation request, then set from the server's ok flag;
     * a null reaching the result handler is treated as failure.
     */
    private Boolean roamingActivated;
    /**
     * Body of the last store response; only "OK" in any letter case leads on to activation.
     */
    String activationResult = null;
    private RelativeLayout progressLayout;
    public static int pendingIndex;
    /**
     * Country currently chosen; the add button refuses to send while it is null, and its ISO code,
     * not the displayed name, is what gets sent.
     */
    private Country activeCountry = null;
    private final Preferences storageService;
    private ImageView dividerLine;

    /**
     * getAppInstance must already be usable when the screen is constructed, since the preferences
     * store is fetched here.
     */
    public AddRoamingScreen() {
        setPendingNumber(TAG);
        setCurrentScreen(ScreenType.ADD_ROAMING);
        storageService = getAppInstance().getPreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_add_roaming, container, false);

        countryLayout = (RelativeLayout) view.findViewById(R.id.country_layout);
        countryText = (TextView) view.findViewById(R.id.country);
        addRoamingButton = (Button) view.findViewById(R.id.button_add_roaming);
        phoneNumberField = (EditText) view.findViewById(R.id.phone_number);
        zipCodeText = (TextView) view.findViewById(R.id.zip_code);
        roamingSetupLayout = (RelativeLayout) view.findViewById(R.id.roaming_setup_layout);
        // The number field starts disabled and is enabled once a prefix is shown, by
        // loadSavedCountry, by fetchCountryCode, or by pressing the add button while a prefix is
        // present.
        phoneNumberField.setEnabled(false);
        progressLayout = (RelativeLayout) view.findViewById(R.id.add_roaming_progress);
        dividerLine = (ImageView) view.findViewById(R.id.divider_line);
        hideKeyboard(view);
        // Starts the location lookup before the saved country is read at the end of this method;
        // the lookup's result arrives later on the main thread and is applied only while
        // activeCountry is still null, so a country found by loadSavedCountry is kept.
        fetchCountryCode();
        phoneNumberField.addTextChangedListener(phoneTextWatcher);
        addRoamingButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (isNetworkConnected()) {
                    // An empty prefix means no country has been resolved yet.
                    if (zipCodeText.getText().length() == 0) {
                        showAlertMessage(R.string.choose_country);
                    }
                    else {
                        phoneNumberField.setEnabled(true);
                        if (phoneNumberField.getText().length() == 0) {
                            showAlertMessage(R.string.enter_phone_number);
                            progressLayout.setVisibility(View.GONE);
                        }
                        else {
                            progressLayout.setVisibility(View.VISIBLE);
                            String phoneNumber = phoneNumberField.getText().toString();
                            String zipCodeString = zipCodeText.getText().toString();
                            // the zip code text has the form "(+code)"
                            String zipCode = zipCodeString.substring(2, zipCodeString.indexOf(")"));
                            String countryName = countryText.getText().toString();

                            // A null from the validator marks the number as invalid; any non-null
                            // value is accepted.
                            String valid = PhoneNumberValidator.validate(phoneNumber, zipCode);

                            if ((valid != null) && (activeCountry !=  null)) {
                                // No plus sign is kept: code "44" and digits "7700" give "447700".
                                String number = zipCode + phoneNumber;

                                roamingNumber = new ZangiRoamingNumber();
                                roamingNumber.setRoamingNumber(number);
                                // The country is sent as its ISO code, which the activation
                                // request later reads back through getCountryName.
                                roamingNumber.setCountryName(activeCountry.getIso());

                                // Runs the store request off the main thread; an IOException is
                                // logged and becomes a null result, which onResult treats as
                                // failure.
                                new AsyncTask<Void, Void, ServiceResult<String>>() {

                                    @Override
                                    protected ServiceResult<String> doInBackground(Void... params) {
                                        return doRequest(params);
                                    }

                                    // Overrides AsyncTask's main-thread callback and forwards to
                                    // onResult, which calls the base implementation itself.
                                    protected void onPostExecute(ServiceResult<String> result) {
                                        onResult(result);
                                    }

                                    protected ServiceResult<String> doRequest(Void... params) {
                                        try {
                                            return HttpApiClient.getInstance().editRoamingNumber(roamingNumber, false);
                                        } catch (IOException e) {
                                            Logger.e(TAG, e.getMessage(), e);
                                        }
                                        return null;
                                    }

                                    protected void onResult(ServiceResult<String> result) {
                                        super.onPostExecute(result);
                                        if (result != null) {
                                            activationResult = result.getBody();
                                            // Only a body equal to "OK" in any letter case counts
                                            // as stored; anything else, including a null body,
                                            // goes to the failure branch.
                                            if ("OK".equalsIgnoreCase(activationResult)) {
                                                // Reset so that a thrown or empty activation
                                                // response is seen as null rather than as the answer
                                                // of an earlier attempt.
                                                roamingActivated = null;
                                                new AsyncTask<Void, Void, Boolean>() {

                                                    @Override
                                                    protected Boolean doInBackground(Void... params) {
                                                        return doRequest(params);
                                                    }

                                                    protected void onPostExecute(Boolean result) {
                                                        onResult(result);
                                                    }

                                                    protected Boolean doRequest(Void... params) {
                                                        try {
                                                            // Activation is keyed by the ISO code set on
                                                            // roamingNumber above; a null response leaves
                                                            // roamingActivated at null.
                                                            ServiceResult<String> resultString = HttpApiClient.getInstance().setRoamingActive(roamingNumber.getCountryName(), false);
                                                            if (resultString != null) {
                                                                roamingActivated = resultString.isOk();
                                                            }

                                                        } catch (IOException e) {
                                                            Logger.e(TAG, e.getMessage(), e);
                                                        }
                                                        // Returns null when the call threw or returned
                                                        // nothing, otherwise true or false from the server's
                                                        // ok flag.
                                                        return roamingActivated;
                                                    }

                                                    protected void onResult(Boolean result) {
                                                        super.onPostExecute(result);
                                                        if (result != null) {
                                                            if (result) {
                                                                progressLayout.setVisibility(View.GONE);
                                                                hideKeyboard();
                                                                showToastResource(R.string.successfully_activated_roaming);

                                                                // Remembers the activated number in settings under
                                                                // "ACTIV_ROAMING_NUMBER" before leaving for the list
                                                                // of roamings.
                                                                getSettings().setString("ACTIV_ROAMING_NUMBER", roamingNumber.getRoamingNumber());
                                                                getNavigatorService().openScreen(MyRoamingsScreen.class);
                                                            }
                                                            else {
                                                                hideKeyboard();
                                                                progressLayout.setVisibility(View.GONE);
                                                                showAlertMessage(R.string.wrong_adding_roaming);
                                                                getNavigatorService().openScreen(MyRoamingsScreen.class);
                                                            }

                                                        }
                                                        else {
                                                            // A null flag, from an exception or a missing
                                                            // response, is handled the same way as a refusal.
                                                            hideKeyboard();
                                                            progressLayout.setVisibility(View.GONE);
                                                            showAlertMessage(R.string.wrong_adding_roaming);
                                                            getNavigatorService().openScreen(MyRoamingsScreen.class);
                                                        }
                                                    }
                                                }.execute();
                                            }
                                            else {
                                                // A body other than "OK" stops here, before
                                                // activation is attempted.
                                                hideKeyboard();
                                                progressLayout.setVisibility(View.GONE);
                                                showAlertMessage(R.string.wrong_adding_roaming);
                                                getNavigatorService().openScreen(MyRoamingsScreen.class);
                                            }
                                        }
                                        else {
                                            // Reached when the store call threw or returned
                                            // nothing; like every failure in this chain it ends on
                                            // the roamings list.
                                            hideKeyboard();
                                            progressLayout.setVisibility(View.GONE);
                                            showAlertMessage(R.string.wrong_adding_roaming);
                                            getNavigatorService().openScreen(MyRoamingsScreen.class);
                                        }
                                    }
                                }.execute();
                            }
                            else {
                                // Reached when the validator rejects the number or activeCountry
                                // is null.
                                progressLayout.setVisibility(View.GONE);
                                showAlertMessage(R.string.invalid_number);
                            }
                        }
                    }
                }
                else {
                    showToastResource(R.string.not_connected);
                }
            }
        });

        countryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the displayed name to the country list under "LOCATION_COUNTRY" when the
                // field is not empty, with a second check against the choose-country placeholder
                // text.
                if (!(countryText.getText().length() <= 0) && !countryText.getText().equals(getString(R.string.choose_country))) {
                    getNavigator().putString("LOCATION_COUNTRY", countryText.getText().toString());
                }
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Opens the country list with mode 1 in its intent extras.
                getNavigatorService().openScreen(CountryListScreen.class, new Intent(Constants.COUNTRY_LIST_ACTION).putExtra(Constants.COUNTRY_LIST_MODE, 1), null, false);
                imm.hideSoftInputFromWindow(roamingSetupLayout.getWindowToken(), 0);
                // Set after opening the list: one pending request on the country list, and
                // countryLoaded so that fetchCountryCode skips its location lookup while the flag
                // stays set.
                CountryListScreen.activeRequestCount = 1;
                countryLoaded = true;
            }
        });

        loadSavedCountry();
        return view;

    }

    /**
     * Hides the soft keyboard for the setup layout's window and does nothing once the screen has
     * no activity; it is called from background-task callbacks, which may finish after the screen
     * is detached.
     */
    private void hideKeyboard() {
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            boolean isKeyboardUp = imm.isFullscreenMode();
            imm.hideSoftInputFromWindow(roamingSetupLayout.getWindowToken(), 0);
            isKeyboardUp = imm.isFullscreenMode();
        }
    }

    /**
     * Prefers the serialized intent extra over the ISO saved under "ACTIVE_COUNTRY_ISO", read with
     * an empty default; only when both yield null is the server lookup started. Clearing
     * countryLoaded first lets that lookup run.
     */
    private void loadSavedCountry() {
        Intent intent = getActivity().getIntent();
        activeCountry = (Country) intent.getSerializableExtra("com.zalrebex.wizzy.active_country_new");
        if (activeCountry == null) {
            String activeCountryIso = getNavigator().getString("ACTIVE_COUNTRY_ISO", "");
            activeCountry = ZangiApplication.getInstance().getZangiCommonStorageService().getCountryByIso(activeCountryIso);
        }
        countryLoaded = false;
        if (activeCountry != null) {
            String name = activeCountry.getName();
            // Names longer than 20 characters are cut to 20 plus "...", so a 25-character name
            // shows as 23 characters.
            if (name.length() > 20) {
                name = name.substring(0, 20) + "...";
            }
            countryText.setText(name);
            // Writes the prefix in the "(+code)" form that the add button parses back.
            zipCodeText.setText(String.format("(+%s)", activeCountry.getCode()));
            phoneNumberField.setEnabled(true);
        } else {
            fetchCountryCode();
        }
    }

    /**
     * Needs a network connection; without one it hides the progress and shows a toast. The
     * server's location lookup supplies a "countryCode" entry, used as an ISO code. A matching
     * country is stored under "ACTIVE_COUNTRY_ISO" for loadSavedCountry to reuse. A missing
     * response, body, key or country leaves the fields unchanged, as does a country that
     * loadSavedCountry has already resolved.
     */
    private void fetchCountryCode() {
        if (isNetworkConnected()) {
            if (!countryLoaded) {
                progressLayout.setVisibility(View.VISIBLE);
                new AsyncTask<Void, Void, ServiceResult<Map<String, String>>>() {

                    @Override
                    protected ServiceResult<Map<String, String>> doInBackground(Void... params) {
                        return doRequest(params);
                    }

                    protected void onPostExecute(ServiceResult<Map<String, String>> result) {
                        onResult(result);
                    }

                    protected ServiceResult<Map<String, String>> doRequest(Void... params) {
                        ServiceResult<Map<String, String>> result = null;
                        try {
                            result = HttpApiClient.getInstance().getLocation(false);
                        } catch (IOException e) {
                            Logger.e(TAG, e.getMessage(), e);
                        }
                        return result;
                    }

                    protected void onResult(ServiceResult<Map<String, String>> result) {
                        super.onPostExecute(result);
                        if (result != null && result.getBody() != null) {
                            Map<String, String> location = result.getBody();
                            String activeCountryIso = location.get("countryCode");
                            if (activeCountryIso != null && activeCountry == null) {
                                activeCountry = ZangiApplication.getInstance().getZangiCommonStorageService().getCountryByIso(activeCountryIso);

                                if (activeCountry != null) {
                                    getNavigator().putString("ACTIVE_COUNTRY_ISO", activeCountry.getIso());
                                    countryText.setText(activeCountry.getName());
                                    zipCodeText.setText(String.format("(+%s)", activeCountry.getCode()));
                                    phoneNumberField.setEnabled(true);
                                }
                            }
                        }
                        // The progress layout is hidden whether or not a country was found.
                        progressLayout.setVisibility(View.GONE);
                    }
                }.execute();
            }
            // Clears the typed number on every connected call, even when the lookup is skipped,
            // and marks the country as loaded so a repeat call in the same state sends no second
            // request.
            phoneNumberField.setText("");
            countryLoaded = true;
        } else {
            progressLayout.setVisibility(View.GONE);
            showToastResource(R.string.not_connected);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Puts back the placeholder and empties the prefix; the add button treats an empty prefix
        // as no country chosen.
        countryText.setText(R.string.choose_country);
        zipCodeText.setText("");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Hides the keyboard before the base onResume runs.
        hideKeyboard();
        super.onResume();
    }

    /**
     * Enables the add button, with its active background and text colour, only while the number
     * field holds at least one character; an empty field disables it and gives it the disabled
     * background and a fixed text colour.
     */
    private TextWatcher phoneTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (phoneNumberField.getText().toString().length() >= 1) {
                addRoamingButton.setBackgroundResource(R.drawable.login_registration_active_raund_corners_button);
                addRoamingButton.setEnabled(true);
                addRoamingButton.setTextColor(getActivity().getResources().getColor(R.color.application_active_rounded_corners_button_text_color));
            } else {
                addRoamingButton.setBackgroundResource(R.drawable.disable_button_and_edit_text_background_in_roaming_pages);
                addRoamingButton.setEnabled(false);
                addRoamingButton.setTextColor(Color.parseColor("#664f5460"));
            }
        }

        public void afterTextChanged(Editable arg0) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    };
}
