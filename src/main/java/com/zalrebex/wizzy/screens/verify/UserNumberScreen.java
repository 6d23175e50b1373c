/*
 * Collects the user's phone number for verification. The screen shows the country found from
 * ACTIVE_COUNTRY_ISO, or the one passed in the activity intent when present, and restyles the
 * continue button as the number field fills or empties. On continue it normalizes the dialing code
 * plus number, records it along with the code-request state, and opens VerifyNumberFragment. The
 * country row saves the current choice and opens CountryListScreen in mode 2. A layout listener
 * kept in a field scrolls the form down while the keyboard is visible, and onDestroyView removes
 * it.
 */
package com.zalrebex.wizzy.screens.verify;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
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
import com.zalrebex.zangi.core.model.country.Country;

public class UserNumberScreen extends BaseCallFragment  {

	private static String CLASS_NAME  = UserNumberScreen.class.getCanonicalName();

	private TextView countryView;
	private TextView codeView;
	private EditText numberField;
	private Button continueButton;
	private RelativeLayout countryLayout;
	private ScrollView scrollView;

	/**
	 * The country currently shown: looked up from ACTIVE_COUNTRY_ISO in onCreateView, replaced by
	 * an intent country in applyIntentCountry, and written back as ACTIVE_COUNTRY_ISO when the
	 * country list is opened.
	 */
	private Country selectedCountry = null;

	/**
	 * Kept in a field so onDestroyView can unregister the same instance it added.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

	public UserNumberScreen() {
		setPendingNumber(CLASS_NAME);
		setCurrentScreen(ScreenType.USER_NUMBER);
	}

	/**
	 * Switches the continue button between the active and disabled looks by whether the field
	 * holds at least one character; the click handler still checks for emptiness itself.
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
		public void afterTextChanged(Editable s) {

		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.screen_user_number, container, false);
		countryView = (TextView) view.findViewById(R.id.country_place_holder);
		codeView = (TextView) view.findViewById(R.id.code_place_holder);
		numberField = (EditText) view.findViewById(R.id.number_place_holder);
		continueButton = (Button) view.findViewById(R.id.button_continue);
		scrollView = (ScrollView) view.findViewById(R.id.scroll_view_phone_number);
		countryLayout = (RelativeLayout)view.findViewById(R.id.country_clickable_layout);
		countryLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Saves the shown name unless it is empty or the choose-country placeholder, then
				// the selected country's ISO code if one exists, before opening the list and
				// hiding the keyboard.
				if (countryView.getText().length() > 0 && !countryView.getText().equals((getString(R.string.choose_country)))) {
					UserNumberScreen.getNavigator().putString(AppConstants.SELECTED_COUNTRY_NAME, countryView.getText().toString());
				}
                if (selectedCountry != null) {
                    getNavigator().putString("ACTIVE_COUNTRY_ISO", selectedCountry.getIso());
                }


                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				loadContacts().showScreen(CountryListScreen.class, new Intent(AppConstants.COUNTRY_LIST_ACTION).putExtra(AppConstants.COUNTRY_LIST_MODE, 2),null, false);
				inputManager.hideSoftInputFromWindow(countryLayout.getWindowToken(), 0);
			}
		});
		// Looks up the country for the stored ISO code, which defaults to an empty string; the
		// name and code views are filled directly from this lookup.
		String active_country_iso = getNavigator().getString("ACTIVE_COUNTRY_ISO", "");
		selectedCountry = ZangiApplication.getInstance().getZangiCommonStorageService().getCountryByIso(active_country_iso);
        numberField.addTextChangedListener(textWatcher);

        countryView.setText(selectedCountry.getName());
        codeView.setText("(+"+selectedCountry.getCode()+")");
		numberField.setText(getNavigator().getString("IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b", ""));
		// Places the cursor after the prefilled digits.
		numberField.setSelection(numberField.getText().length());
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (numberField.getText().length() == 0) {
					showToastResource(R.string.please_enter_your_phone_number);
				} else {
					String number = numberField.getText().toString();
					String code = codeView.getText().toString();
					// For "(+1)", the characters from index 2 to ")" give "1", and the number
					// "5551234" becomes "+15551234" before normalization; a null result shows the
					// invalid-number toast.
					String zipcode = code.substring(2, code.indexOf(")"));
					number = "+" + zipcode + number;
					number = PhoneNumberUtils.normalizeNumber(number, zipcode);
					if (number != null) {
						getNavigator().putString("IDENTITY_VERIFY_NUMBER.com.beint.zangi.core.c.b", number, true);
						// Within CODE_RESEND_TIMEOUT seconds of a request for the same number,
						// CODE_ALREADY_SENT is set to true. Otherwise this branch writes the
						// number and clears the flag, and LAST_CODE_REQUEST_TIME is not written
						// here.
						long resendTime = System.currentTimeMillis() - getNavigator().getLong(Constants.LAST_CODE_REQUEST_TIME, 0L);
						if (getNavigator().getString(Constants.LAST_CODE_REQUEST_NUMBER, "").equals(number) && resendTime / 1000 < getNavigator().getInt(Constants.CODE_RESEND_TIMEOUT, 0)) {
							getNavigator().putBoolean(Constants.CODE_ALREADY_SENT, true);
						} else {
							getNavigator().putString(Constants.LAST_CODE_REQUEST_NUMBER, number);
							getNavigator().putBoolean(Constants.CODE_ALREADY_SENT, false);
						}
						// The bare code is saved only after normalization succeeds, just before
						// moving on.
						getNavigator().putString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", zipcode, true);
						loadContacts().showScreen(VerifyNumberFragment.class);
					} else {
						showToastResource(R.string.invalid_number_new);
					}
				}
			}
		});
		// Runs after the stored defaults are applied, so an intent country overrides them.
		applyIntentCountry();
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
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
                            scrollView.scrollTo(0,scrollView.getBottom());
                        }
                    });
                }
            }
        };
        view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		return view;
	}

    /**
     * Replaces the stored-ISO country with one passed in the activity intent, if any. Names longer
     * than 20 characters are shortened to 20 plus "...", the code is shown as "(+code)", and the
     * prefix of initAdapter()'s string through its first ")" is stored.
     */
    private void applyIntentCountry() {
        Country intentCountry = (Country) getActivity().getIntent().getSerializableExtra("com.zalrebex.wizzy" + ".active_country_new");
        if (intentCountry == null) {
            return;
        }
        selectedCountry = intentCountry;
        String resultCountry = selectedCountry.getName();
        if (resultCountry.length() > 20) {
            resultCountry = resultCountry.substring(0, 20) + "...";
        }
        countryView.setText(resultCountry);
        codeView.setText(String.format("(+%s)", selectedCountry.getCode()));
        getNavigator().putString(Constants.SELECTED_COUNTRY_CODE, initAdapter().substring(0, initAdapter().indexOf(")") + 1), true);
        showKeyboard(countryView);
    }

	@Override
	public void onDestroyView() {
		// Unregisters through the view while getView() still returns it, so the observer stops
		// calling into views being torn down.
		if (getView() != null && layoutListener != null) {
			getView().getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
		}
		super.onDestroyView();
        // Clears both country-name entries that the country row may have written.
        getNavigator().putString(AppConstants.SELECTED_COUNTRY_NAME, "");
		getNavigator().putString("LOCATION_COUNTRY", "");
	}

	@Override
	public void onPause() {
		// Resets FROM_COUNTRY_LIST to false every time this screen pauses.
		getNavigator().putBoolean("FROM_COUNTRY_LIST", false);
		super.onPause();
	}
}
