/*
 * Lets the user enter a phone number for password recovery and routes them by the server's answer.
 * The screen shows the chosen country and its dialing code, and restyles the continue button as
 * the number field fills or empties. On continue it normalizes the number and queries its
 * registration status in an AsyncTask. A status of "NONE" stores the entered number, code and
 * country and opens RegistrationScreen; any other status updates the code-request bookkeeping and
 * opens EnterPinFragment; a missing or failed result shows a connection alert. Values pass between
 * screens as entries written and read through getNavigator().
 */
package com.zalrebex.wizzy.screens.verify;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.wizzy.screens.imageloader.CountryListScreen;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Constants;
import com.zalrebex.zangi.core.utils.PhoneNumberUtils;
import com.zalrebex.zangi.core.connection.keepalive.HttpApiClient;
import com.zalrebex.zangi.core.model.country.Country;
import com.zalrebex.zangi.core.model.http.ServiceResult;

public class ForgotPassNumberScreen extends BaseCallFragment {

	/**
	 * Canonical class name, handed to setPendingNumber when the fragment is constructed.
	 */
	private static String CLASS_NAME = ForgotPassNumberScreen.class.getCanonicalName();
	
	private TextView countryView;
	private TextView codeView;
	private EditText numberField;
	private Button continueButton;
	private RelativeLayout countryLayout;
	private ScrollView scrollView;

	/**
	 * Sets the pending name and the screen type at construction, before onCreateView runs.
	 */
	public ForgotPassNumberScreen() {
		setPendingNumber(CLASS_NAME);
		setCurrentScreen(ScreenType.USER_NUMBER_FORGOT_PASS);
	}
	
	/**
	 * Restyles the continue button on every edit: one or more characters gives the active drawable
	 * and text color, and an empty field gives the disabled ones. The button stays clickable
	 * either way, so the click handler makes its own empty check.
	 */
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (numberField.getText().toString().length() >= 1) {
                continueButton.setBackgroundResource(R.drawable.login_registration_active_raund_corners_button);
                continueButton.setTextColor(getActivity().getResources().getColor(R.color.application_active_rounded_corners_button_text_color));
			} else {
                continueButton.setBackgroundResource(R.drawable.login_registration_screens_disable_button);
                continueButton.setTextColor(getActivity().getResources().getColor(R.color.login_registration_disable_button_text_color));
            }
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {}
	};
	
	/**
	 * Shows the country passed in the activity intent, falling back to the one stored under
	 * ACTIVE_COUNTRY_ISO. If neither yields a country, the views keep the identity values set
	 * earlier in onCreateView. It runs after those values are filled, so a found country overrides
	 * them.
	 */
	private void loadCountry() {
		Country activeCountry = (Country) getActivity().getIntent().getSerializableExtra("com.zalrebex.wizzy.active_country_new");
        if (activeCountry == null) {
            String active_country_iso = getNavigator().getString("ACTIVE_COUNTRY_ISO", "");
            activeCountry = ZangiApplication.getInstance().getZangiCommonStorageService().getCountryByIso(active_country_iso);
        }
        if (activeCountry == null) {
            return;
        }
        String resultCountry = activeCountry.getName();
        // Names over 20 characters are cut to 20 plus an ellipsis; for example, a 25-character
        // name is shown as 23 characters.
        if (resultCountry.length() > 20) {
            resultCountry = resultCountry.substring(0, 20)+"...";
        }
        countryView.setText(resultCountry);
        // The code is shown as "(+code)", and the continue handler relies on this shape, reading
        // the digits from index 2 up to the closing parenthesis.
        codeView.setText(String.format("(+%s)", activeCountry.getCode()));
        // Stores the prefix of initAdapter()'s string up to and including its first ")"; with no
        // ")" present, indexOf gives -1 and the stored prefix is empty.
        getNavigator().putString(Constants.SELECTED_COUNTRY_CODE, initAdapter().substring(0, initAdapter().indexOf(")")+1), true);
        showKeyboard(countryView);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.screen_user_number, container, false);
		countryView = (TextView) view.findViewById(R.id.country_place_holder);
		codeView = (TextView) view.findViewById(R.id.code_place_holder);
		numberField = (EditText) view.findViewById(R.id.number_place_holder);
		continueButton = (Button) view.findViewById(R.id.button_continue);
		countryLayout = (RelativeLayout)view.findViewById(R.id.country_clickable_layout);
		scrollView = (ScrollView) view.findViewById(R.id.scroll_view_phone_number);
		// Remembers the shown name under SELECTED_COUNTRY_NAME and LOCATION_COUNTRY unless it is
		// empty or the choose-country placeholder. It then opens the country list in mode 3 and
		// hides the soft keyboard.
		countryLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (countryView.getText().length() > 0 && !countryView.getText().equals((getString(R.string.choose_country)))) {
					getNavigator().putString(AppConstants.SELECTED_COUNTRY_NAME, countryView.getText().toString());
					getNavigator().putString("LOCATION_COUNTRY", countryView.getText().toString());
				}
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				loadContacts().showScreen(CountryListScreen.class, new Intent(AppConstants.COUNTRY_LIST_ACTION).putExtra(AppConstants.COUNTRY_LIST_MODE, 3),null, false);
				inputManager.hideSoftInputFromWindow(countryLayout.getWindowToken(), 0);
			}
		});
		// Prefills country, code and number from stored identity values; loadCountry at the end of
		// this method may replace the country and code.
		countryView.setText(getNavigator().getString("IDENTITY_COUNTRY_NAME.com.beint.zangi.core.c.b", ""));
		codeView.setText("(+"+getNavigator().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "")+")");
        numberField.setText(getNavigator().getString("IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b", ""));
		numberField.addTextChangedListener(textWatcher);
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (numberField.getText().length() == 0) {
					showToastResource(R.string.please_enter_your_phone_number);
				} else {
					final String number = numberField.getText().toString();
					final String code = codeView.getText().toString();
					// With the code "(+374)", the characters from index 2 to ")" give "374", and
					// the number "91234567" becomes "+37491234567" before normalization. A null
					// result leads to the invalid-number toast instead of a request.
					final String zipcode = code.substring(2, code.indexOf(")"));
					String num = "+" + zipcode + number;
					final String formatedNumber = PhoneNumberUtils.normalizeNumber(num, zipcode);
					
					if (formatedNumber != null) {
						// The formatted number is stored before the network call, whichever screen
						// follows.
						getNavigator().putString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", formatedNumber, true);

						// The registration status query runs in doInBackground, and only the error
						// alert is posted back through runOnUiThread.
						AsyncTask<String, Void, Void> task = new AsyncTask<String, Void, Void>() {
							@Override
							protected Void doInBackground(String... params) {
								ServiceResult<String> result = HttpApiClient.getInstance().getRegistrationStatus(formatedNumber, false); 
								if (result != null && result.isOk()) {
									String status = result.getBody();
									// "NONE" saves the raw number, the "(+code)" text, the bare
									// code and the country name, then moves to registration.
									if (status.equals("NONE")) {
										getNavigator().putString("CHANGET_NUMBER.com.beint.zangi.core.c.b", number, true);
										getNavigator().putString("CHANGET_ZIP_CODE.com.beint.zangi.core.c.b", code.toString(), true);
										getNavigator().putString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", zipcode, true);
										getNavigator().putString("CHANGET_COUNTRY.com.beint.zangi.core.c.b", countryView.getText().toString(), true);
										loadContacts().showScreen(RegistrationScreen.class);
									} else {
										// resendTime is milliseconds since the last recorded
										// request, and dividing by 1000 compares whole seconds
										// with CODE_RESEND_TIMEOUT. For example, the same number
										// requested 30 s ago with a 60 s timeout gives 30 < 60, so
										// CODE_ALREADY_SENT is set and the stored time is kept. A
										// different number, or 60 s or more, records this number
										// and the current time and clears the flag.
										long resendTime = System.currentTimeMillis() - getNavigator().getLong(Constants.LAST_CODE_REQUEST_TIME, 0L);
										if (getNavigator().getString(Constants.LAST_CODE_REQUEST_NUMBER, "").equals(formatedNumber) && resendTime / 1000 < getNavigator().getInt(Constants.CODE_RESEND_TIMEOUT, 0)) {
											getNavigator().putBoolean(Constants.CODE_ALREADY_SENT, true);
										} else {
											getNavigator().putString(Constants.LAST_CODE_REQUEST_NUMBER, formatedNumber);
											getNavigator().putLong(Constants.LAST_CODE_REQUEST_TIME, System.currentTimeMillis());
											getNavigator().putBoolean(Constants.CODE_ALREADY_SENT, false);
										}
										loadContacts().showScreen(EnterPinFragment.class);
									}
								} else {
									// getActivity() returns null once the fragment has detached
									// during the request, and then the alert is skipped.
									final Activity activity = getActivity();
									if (activity != null) {
										activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												showAlertMessage(R.string.not_connected_server_error);
											}
										});
									}
								}
								return null;
							}
						};
						task.execute(formatedNumber);
						
					} else {
						showToastResource(R.string.invalid_number_new);
					}
				}
			}
		});
		loadCountry();
        // On each layout pass this estimates the keyboard height as the root height minus the
        // visible frame height minus the status bar height. For example, 1920 − (1100 − 0) − 60 =
        // 760 exceeds 100, so the scroll to the bottom is posted to the scroll view.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                view.getWindowVisibleDisplayFrame(r);
                int screenHeight = view.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - (r.bottom - r.top);
                // Leave the status bar out of the keypad height
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    keypadHeight -= getResources().getDimensionPixelSize(resourceId);
                }
                if (keypadHeight > 100) {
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
	public void onDestroyView() {
		// After the base teardown, resets SELECTED_COUNTRY_NAME to empty.
		super.onDestroyView();
		getNavigator().putString(AppConstants.SELECTED_COUNTRY_NAME, "");
	}
}
