/*
 * Implements a registration fragment that collects a country and phone number, and on first use
 * shows a four-page getting-started pager with Previous/Next buttons above the form. The country
 * comes from an intent extra, a saved ISO code, or a server location lookup, and tapping the
 * country row opens a country list screen. Continue, or the keyboard Done action, schedules
 * submitPhoneNumber 500 ms later on a timer; it validates the input, saves identity preferences
 * and runs a background check. The check's answer leads to a toast, a confirmation dialog that
 * opens JoinZangiFragment, or SignInScreen. The static submitted flag decides whether
 * loadCountryFromServer queries the server or restores the saved number, and onDestroyView cancels
 * both background tasks.
 */
package com.zalrebex.wizzy.screens.verify;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.wizzy.screens.imageloader.CountryListScreen;
import com.zalrebex.wizzy.text.BitmapUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.country.Country;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.Preferences;
import com.zalrebex.zangi.core.connection.keepalive.HttpApiClient;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NamedTimer;
import com.zalrebex.zangi.core.utils.PhoneNumberUtils;

import java.io.IOException;
import java.util.Map;
import java.util.TimerTask;

public class RegistrationScreen extends BaseCallFragment {
	private ViewPager viewPager;
	private TabHost tabHost;
	private TabWidget tabWidget;
	private ImageView prevButtonImage;
	private ImageView nextButtonImage;
    private TabsPagerAdapter pagerAdapter;
	private TextView previewButton;
	private TextView nextButton;
	/**
	 * Read from the navigator in onCreateView; when true the tab host is hidden, and a country
	 * lookup shows the progress overlay and disables the form until it completes.
	 */
	private boolean gettingStartedEnded;
	private static String TAG = RegistrationScreen.class.getCanonicalName();
	private final Preferences settings;
	/**
	 * Location lookup started by loadCountryFromServer; kept so onDestroyView can cancel it.
	 */
	private AsyncTask<Void, Void, ServiceResult<Map<String, String>>> checkTask;
	/**
	 * Number check started by submitPhoneNumber; kept so onDestroyView can cancel it.
	 */
	private AsyncTask<String, Object, Void> numberCheckTask;
	private RelativeLayout mainLayout;
	RelativeLayout countryLayout;
    private Button continueButton;
    private TextView countryName;
    private TextView countryCode;
    private EditText phoneNumberField;
    private RelativeLayout progressBar;
    /**
     * Static, so the value outlives this fragment instance: true makes loadCountryFromServer
     * restore the saved number instead of querying the server, and the success paths of the number
     * check reset it to false.
     */
    private static boolean submitted = false;
    /**
     * A new timer is created on each submit attempt and replaces the previous reference.
     */
    private NamedTimer animationTimer;

    /**
     * Preferences are fetched once here so the final field is ready for every listener and
     * background task below.
     */
    public RegistrationScreen() {
        setPendingNumber(TAG);
        setCurrentScreen(ScreenType.SETUPSPLASH_T);
        settings = getAppInstance().getPreferences();
    }

    /**
     * Saves the typed number under USER_PHONE_NUMBER before opening the country list, and sets
     * submitted so that a later loadCountryFromServer call puts that number back into the field
     * instead of starting another lookup.
     */
    private View.OnClickListener countryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String phone = phoneNumberField.getText().toString();
            settings.putString(AppConstants.USER_PHONE_NUMBER, phoneNumberField.getText().toString());
            InputMethodManager imm = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            loadContacts().show(CountryListScreen.class, new Intent(AppConstants.SHOW_SCREEN_ACTION).putExtra(AppConstants.SHOW_SCREEN_EXTRA, 0), null, false);
            imm.hideSoftInputFromWindow(countryLayout.getWindowToken(), 0);
            submitted = true;
        }
    };

    /**
     * Submission is only scheduled when hideKeyboardConsumed returns true for the number field;
     * the delay lets the keyboard close before the form is read.
     */
    private View.OnClickListener continueClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
			if (hideKeyboardConsumed(phoneNumberField)) {
				/* Submit the number after a short delay */
				animationTimer = new NamedTimer("Animation Timer");
				animationTimer.schedule(createSubmitTask(), 500);
			}
        }
    };

    /**
     * The timer runs this task on its own thread, so it hops to the UI thread before touching
     * views; the null check skips the submit when the fragment was detached during the 500 ms
     * wait.
     */
    private TimerTask createSubmitTask() {
        return new TimerTask() {

            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            submitPhoneNumber();
                        }

                    });
                }
            }
        };
    }

    /**
     * Checks run in a fixed order, each ending in its own toast: number validity, network, a
     * chosen country, a non-empty number, then formatting and length. Only when every check passes
     * is the background number check started.
     */
    private void submitPhoneNumber() {
        final String phoneNumber = phoneNumberField.getText().toString();
        final String zipCode = countryCode.getText().toString();
        hideKeyboard(mainLayout);
        if (BitmapUtils.isValidNumber(phoneNumber)) {
            if (isNetworkConnected()) {
                if (zipCode.length() == 0) {
                    showToastResource(R.string.choose_country_to_join);
                    // With no country code the number field is disabled, so a country must be
                    // picked first; loadActiveCountry and a successful location lookup enable it
                    // again.
                    phoneNumberField.setEnabled(false);
                } else if (phoneNumber.length() == 0) {
                    showToastResource(R.string.enter_phone_number_to_join);
                } else {
                    // The code text has the form "(+N)", as written by loadCountryFromServer and
                    // loadActiveCountry, so characters from index 2 up to ")" are the digits:
                    // "(+374)" gives "374".
                    final String currentZipCode = zipCode.substring(2,
                            zipCode.indexOf(")"));
                    final String formatted = PhoneNumberUtils.formatNumber("+"
                            + currentZipCode + phoneNumber, currentZipCode);
                    // The country digits plus the number must exceed 9 characters: "374" with
                    // "77123456" is 11 and passes, while "1" with "55512" is 6 and falls through
                    // to the invalid-number toast.
                    if (formatted != null
                            && (currentZipCode + phoneNumber).length() > 9) {
                        // The progress overlay and a recursive disable of the whole form stay in
                        // place until a result callback re-enables them or moves to another
                        // screen.
                        progressBar.setVisibility(View.VISIBLE);
                        setViewEnabled(mainLayout, false);
                        // The identity values are written before the request, so they are kept
                        // whatever the server answers; onViewCreated later reads the phone number
                        // back when the previous screen is SignInScreen.
                        settings.putString(
                                "IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b",
                                formatted, true);
                        settings.putString(
                                "IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b",
                                currentZipCode, true);
                        settings.putString(
                                "IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b",
                                phoneNumber, true);
                        settings.putString(
                                "IDENTITY_COUNTRY_NAME.com.beint.zangi.core.c.b",
                                countryName.getText().toString(), true);
                        numberCheckTask = new AsyncTask<String, Object, Void>() {

                            @Override
                            protected Void doInBackground(String... args) {
                                // The blocking network call runs here on the background thread;
                                // every view change below is posted back with runOnUiThread.
                                ServiceResult<String> res = HttpApiClient
                                        .getInstance().checkNumber(
                                                phoneNumber, currentZipCode,
                                                false);
                                // Cancelled when the view went: the screen is gone.
                                if (isCancelled()) {
                                    return null;
                                }
                                // A null or failed result takes the server-error branch; an OK
                                // result stores the number, and its body chooses among INVALID,
                                // NONE and any other value.
                                if (res != null && res.isOk()) {
                                    settings.putString(
                                            AppConstants.USER_PHONE_NUMBER,
                                            phoneNumber);
                                    // INVALID keeps the user on this screen: the form is
                                    // re-enabled and the invalid-number toast shown.
                                    if (res.getBody().equals("INVALID")) {
                                        getActivity().runOnUiThread(
                                                new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        progressBar
                                                                .setVisibility(View.GONE);
                                                        setViewEnabled(
                                                                mainLayout,
                                                                true);
                                                        showToastResource(R.string.invalid_number_new);
                                                    }
                                                });
                                    } else if (res.getBody().equals("NONE")) {
                                        getActivity().runOnUiThread(
                                                new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        AlertDialog.Builder alertDialog = ZangiApplication
                                                                .getAlertDialog(getActivity());
                                                        alertDialog
                                                                .setPositiveButton(
                                                                        R.string.confirm,
                                                                        new DialogInterface.OnClickListener() {

                                                                            @Override
                                                                            public void onClick(
                                                                                    DialogInterface dialog,
                                                                                    int which) {
                                                                                loadContacts()
                                                                                        .show(JoinZangiFragment.class);
                                                                                submitted = false;
                                                                            }

                                                                        });
                                                        alertDialog
                                                                .setNegativeButton(
                                                                        R.string.edit_number,
                                                                        new DialogInterface.OnClickListener() {

                                                                            @Override
                                                                            public void onClick(
                                                                                    DialogInterface dialog,
                                                                                    int which) {
                                                                                InputMethodManager imm = (InputMethodManager) getActivity()
                                                                                        .getSystemService(
                                                                                                Context.INPUT_METHOD_SERVICE);
                                                                                imm.toggleSoftInput(
                                                                                        InputMethodManager.SHOW_FORCED,
                                                                                        0);
                                                                            }

                                                                        });
                                                        alertDialog
                                                                .setTitle(R.string.approve_number);
                                                        alertDialog
                                                                .setMessage(getString(R.string.send_pin_code_1)
                                                                        + "   +"
                                                                        + formatted
                                                                        + "\n"
                                                                        + getString(R.string.send_pin_code_2));
                                                        AlertDialog dlg = alertDialog
                                                                .create();
                                                        progressBar
                                                                .setVisibility(View.GONE);
                                                        setViewEnabled(
                                                                mainLayout,
                                                                true);
                                                        dlg.show();
                                                    }
                                                });
                                    } else {
                                        if (res.getBody().equals("ZANGI")) {
                                            settings.putBoolean(
                                                    "ZANGI_USER.com.beint.zangi.core.c.b",
                                                    true);
                                        } else if (res.getBody().equals("DUMMY")) {
                                            settings.putBoolean(
                                                    "ZANGI_USER.com.beint.zangi.core.c.b",
                                                    true);
                                        }
                                        getActivity().runOnUiThread(
                                                new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        loadContacts()
                                                                .show(SignInScreen.class);
                                                        submitted = false;
                                                    }

                                                });

                                    }
                                } else {
                                    // The form is re-enabled here so the user can retry after a
                                    // server error.
                                    getActivity().runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            progressBar.setVisibility(View.GONE);
                                            setViewEnabled(mainLayout, true);
                                            showToastResource(R.string.not_connected_server_error);
                                        }
                                    });
                                }
                                return null;
                            }

                        }.execute(formatted);
                    } else {
                        showToastResource(R.string.invalid_number_new);
                    }
                }
            } else {
                showToastResource(R.string.not_connected);
            }
        } else {
            showToastResource(R.string.please_enter_your_phone_number);
        }
    }

    /**
     * Without a network this returns at once and leaves submitted unchanged. Otherwise it either
     * starts the location lookup, when submitted is false, or restores the saved number, and in
     * both cases it ends with submitted true, so a repeat call in the same process restores rather
     * than fetches.
     */
    private void loadCountryFromServer() {
        if (!isNetworkConnected())
            return;
        if (!submitted) {
            // The overlay is shown only after getting started has ended; during the tour the form
            // stays enabled while the lookup runs.
            if (gettingStartedEnded) {
                progressBar.setVisibility(View.VISIBLE);
                setViewEnabled(mainLayout, false);
            }
            checkTask = new AsyncTask<Void, Void, ServiceResult<Map<String, String>>>() {

                @Override
                protected ServiceResult<Map<String, String>> doInBackground(
                        Void... params) {
                    ServiceResult<Map<String, String>> rsp = null;
                    try {
                        // An IOException is logged and null returned, which onPostExecute treats
                        // as a failed lookup.
                        rsp = HttpApiClient.getInstance().getLocation(false);
                    } catch (IOException e) {
                        Logger.e(TAG, e.getMessage(), e);
                    }

                    return rsp;
                }

                @Override
                protected void onPostExecute(ServiceResult<Map<String, String>> result) {
                    super.onPostExecute(result);
                    boolean flag = false;
                    if (result != null && result.getBody() != null) {
                        Map<String, String> map = result.getBody();
                        String code = map.get("countryCode");
                        if (code != null) {
                            Country country = ZangiApplication.getInstance().getZangiCommonStorageService()
                                    .getCountryByIso(code);
                            if (country != null) {
                                getNavigator().putString("CURRENT_COUNTRY_ISO", country.getIso());
                                getNavigator().putString("ACTIVE_COUNTRY_ISO", country.getIso());
                                countryName.setText(country.getName());
                                countryName.setTag(country);
                                String zipCode = "(+" + country.getCode() + ")";
                                countryCode.setText(zipCode);
                                phoneNumberField.setEnabled(true);
                                flag = true;
                                if (gettingStartedEnded) {
                                    showKeyboard(phoneNumberField);
                                    progressBar.setVisibility(View.GONE);
                                    setViewEnabled(mainLayout, true);
                                }
                            }
                        }
                    }
                    // Reached when the result is null, has no body, has no countryCode key, or
                    // names an unknown ISO: the form is reset to the choose-country prompt with
                    // the number field disabled.
                    if (!flag) {
                        countryName.setText(R.string.choose_country);
                        countryCode.setText("");
                        progressBar.setVisibility(View.GONE);
                        setViewEnabled(mainLayout, true);

                        phoneNumberField.setEnabled(false);
                    }
                    // The main layout is made visible in every outcome of the lookup.
                    mainLayout.setVisibility(View.VISIBLE);
                }
            };
            checkTask.execute();
        } else {
            String phoneNumber = settings.getString(AppConstants.USER_PHONE_NUMBER, "");
            phoneNumberField.setText(phoneNumber);
        }
        submitted = true;
    }

    /**
     * The country comes from the activity's intent extra first, then from the saved
     * ACTIVE_COUNTRY_ISO.
     */
    private void loadActiveCountry() {
        Country activeCountry = (Country) getActivity().getIntent()
                .getSerializableExtra("com.zalrebex.wizzy.active_country_new");
        if (activeCountry == null) {
            String code = getNavigator().getString("ACTIVE_COUNTRY_ISO", "");
            activeCountry = ZangiApplication.getInstance().getZangiCommonStorageService()
                    .getCountryByIso(code);
        }
        if (activeCountry != null) {
            String countryNameStr = activeCountry.getName();
            // Names over 20 characters are cut to 20 plus "...", so a 25-character name shows as
            // 23 characters.
            if (countryNameStr.length() > 20) {
                countryNameStr = countryNameStr.substring(0, 20) + "...";
            }

            countryName.setText(countryNameStr);
            // Uses the same "(+N)" shape as the lookup, which submitPhoneNumber relies on when it
            // extracts the digits.
            countryCode.setText(String.format("(+%s)", activeCountry.getCode()));
            phoneNumberField.setEnabled(true);
            showKeyboard(phoneNumberField);
            getNavigator().putString("CURRENT_COUNTRY_ISO", activeCountry.getIso());
            getNavigator().putString("ACTIVE_COUNTRY_ISO", activeCountry.getIso());
	    } else {
            submitted = false;
            loadCountryFromServer();
        }
    }

    /**
     * Only the Continue button's look changes here: active styling once the field holds at least
     * one character, disabled styling when it is empty; its click listener stays attached either
     * way.
     */
    private TextWatcher phoneTextWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            if (phoneNumberField.getText().toString().length() >= 1) {
                continueButton.setBackgroundResource(R.drawable.login_registration_active_raund_corners_button);
                continueButton.setTextColor(getActivity().getResources().getColor(R.color.application_active_rounded_corners_button_text_color));
            } else {
                continueButton.setBackgroundResource(R.drawable.login_registration_screens_disable_button);
                continueButton.setTextColor(getActivity().getResources().getColor(R.color.login_registration_disable_button_text_color));
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Tabs are tagged "0" to "3", and the change listener parses the tag with Integer.valueOf, so
     * tags must stay numeric; each tab is registered with the class of the adapter page at the
     * same index.
     */
    private void setupTabs() {
        tabHost.setup();
        for (int i = 0; i < 4; i++) {
            TabHost.TabSpec spec = tabHost.newTabSpec("" + i);
            RelativeLayout tabIidicatior = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.getting_starred_tab_indikator, null);

            spec.setIndicator(tabIidicatior);
            pagerAdapter.addTab(spec, pagerAdapter.getItem(i).getClass(), null);
        }

        // Tab 0 is selected before the change listener is attached, so this first selection does
        // not run updateNavigationButtons.
        tabHost.setCurrentTab(0);
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String arg0) {
                pagerAdapter.onTabChanged(arg0);
                updateNavigationButtons(Integer.valueOf(arg0));
            }
        });
    }

    /**
     * Index 0 hides Previous and any other index shows it; index 2 sets the Next label and arrow,
     * and index 3 switches to the Start label in the main color with the arrow hidden; index 1
     * changes only the Previous controls.
     */
    private void updateNavigationButtons(int index) {
        if (index == 0) {
            previewButton.setVisibility(View.GONE);
            prevButtonImage.setVisibility(View.GONE);
        } else {
            previewButton.setVisibility(View.VISIBLE);
            prevButtonImage.setVisibility(View.VISIBLE);
        }

        if (index == 2) {
            nextButton.setText(getActivity().getText(R.string.next_btn));
            nextButton
                    .setTextColor(getActivity().getResources().getColor(
                            R.color.color_black_text_color));
            nextButtonImage.setVisibility(View.VISIBLE);
        }
        if (index == 3) {
            nextButton.setText(getActivity().getText(R.string.start_btn));
            nextButton.setTextColor(getActivity().getResources().getColor(
                    R.color.app_main_color));
            nextButtonImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Enables or disables the view and, recursively, every descendant, so disabling mainLayout
     * blocks all input in the form while a request runs.
     */
    @Override
    protected void setViewEnabled(View v, boolean enabled) {
        v.setEnabled(enabled);
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                setViewEnabled(vg.getChildAt(i), enabled);
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(
                R.layout.screen_setupregistration, container, false);
        mainLayout = (RelativeLayout) root.findViewById(R.id.main_layout);
        // Read before the tab host is configured because it decides whether the tour is shown at
        // all.
        gettingStartedEnded = getNavigator().getBoolean("GETTING_STARTED_IS_ENDED", false);
        viewPager = (ViewPager) root.findViewById(R.id.view_pager);
        tabHost = (TabHost) root.findViewById(R.id.tab_host);
        tabWidget = (TabWidget) root.findViewById(android.R.id.tabs);
        prevButtonImage = (ImageView) root.findViewById(R.id.prev_button_image_view);
        nextButtonImage = (ImageView) root.findViewById(R.id.next_button_image_view);
        
        if (!gettingStartedEnded) {
            tabHost.setVisibility(View.VISIBLE);
        } else {
            tabHost.setVisibility(View.GONE);
        }

        pagerAdapter = new TabsPagerAdapter(getFragmentManager(), getActivity(),
                tabHost, viewPager, this);

        viewPager.setAdapter(pagerAdapter);

        // getItem is called once for each page index before the tabs are set up.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            pagerAdapter.getItem(i);
        }

        countryLayout = (RelativeLayout) root.findViewById(R.id.country_clickable_layout);
        continueButton = (Button) root.findViewById(R.id.button_continue);
        countryName = (TextView) root.findViewById(R.id.country_place_holder);
        previewButton = (TextView) root.findViewById(R.id.preview_button_id);
        nextButton = (TextView) root.findViewById(R.id.next_button_id);
        countryCode = (TextView) root.findViewById(R.id.code_place_holder);
        phoneNumberField = (EditText) root
                .findViewById(R.id.number_place_holder);

        countryLayout.setOnClickListener(countryClickListener);
        continueButton.setOnClickListener(continueClickListener);

        phoneNumberField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // True is returned for every editor action, so the field always consumes it; only
                // Done with hideKeyboardConsumed true schedules a submit.
                if (actionId == EditorInfo.IME_ACTION_DONE && hideKeyboardConsumed(phoneNumberField)) {
                    /* Submit the number after a short delay */
                    animationTimer = new NamedTimer("Animation Timer");
                    animationTimer.schedule(createSubmitTask(), 500);
                } 
                return true;
            }
        });

        phoneNumberField.addTextChangedListener(phoneTextWatcher);
        progressBar = (RelativeLayout) root.findViewById(R.id.progressBar);
        
        root.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        root.getWindowVisibleDisplayFrame(r);
                        // Root view height minus visible frame height, less the status bar: a 1920
                        // px root with a 1100 px visible frame and a 72 px status bar gives 748,
                        // which is stored; with the keyboard closed the result is near 0 and
                        // nothing is stored.
                        int heightDiff = root.getRootView().getHeight()
                                - (r.bottom - r.top);
                        int resourceId = getResources().getIdentifier(
                                "status_bar_height", "dimen", "android");
                        if (resourceId > 0) {
                            heightDiff -= getResources().getDimensionPixelSize(
                                    resourceId);
                        }
                        // a difference above 100 pixels is stored as the keyboard height
                        if (heightDiff > 100) {
                            getNavigator().putInt(AppConstants.KEYBOARD_HEIGHT, heightDiff);
                        }
                    }
                });
        
        // Called after the Previous and Next views are found, because the tab change listener uses
        // them through updateNavigationButtons.
        setupTabs();

        previewButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // At position 0 the Previous button does nothing.
                if (pagerAdapter.getCurrentPosition() > 0) {
                    pagerAdapter.onPageSelected(pagerAdapter.getCurrentPosition() - 1);
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (!previewButton.isShown()) {
                    previewButton.setVisibility(View.VISIBLE);
                }
                // Position 3 is the last page, so Next ends the tour there instead of advancing.
                if (pagerAdapter.getCurrentPosition() == 3) {
                    finishGettingStarted();
                } else {
                    pagerAdapter.onPageSelected(pagerAdapter.getCurrentPosition() + 1);
                }
            }
        });

        return root;
    }

    @Override
    public void onDestroyView() {
        // Cancelling stops onPostExecute of the location lookup from touching views that no longer
        // exist; AsyncTask calls onCancelled instead.
        super.onDestroyView();
        if (checkTask != null) {
            checkTask.cancel(true);
        }
        if (numberCheckTask != null) {
            numberCheckTask.cancel(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The branch depends on the screen name at index 1 of loadContacts(): with none, the country
     * is loaded; for a screen other than SignInScreen, a saved change-number entry is restored if
     * present; for SignInScreen, the saved identity is shown again.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String fragmentClassName = loadContacts().getScreenName(1);
        if (fragmentClassName != null) {
            if (!fragmentClassName.equals(SignInScreen.class
                    .getCanonicalName())) {
                String chnageNumber = getNavigator().getString(
                        "CHANGET_NUMBER.com.beint.zangi.core.c.b", "");
                // An entry longer than 5 characters counts as saved: the number, code and country
                // name are restored, then the three keys are emptied so the restore happens only
                // once.
                if (chnageNumber.length() > 5) {
                    phoneNumberField.setText(getNavigator().getString(
                            "CHANGET_NUMBER.com.beint.zangi.core.c.b", ""));
                    countryCode.setText(getNavigator().getString(
                            "CHANGET_ZIP_CODE.com.beint.zangi.core.c.b", ""));
                    countryName.setText(getNavigator().getString(
                            "CHANGET_COUNTRY.com.beint.zangi.core.c.b", ""));
                    getNavigator().putString("CHANGET_NUMBER.com.beint.zangi.core.c.b", "", true);
                    getNavigator().putString("CHANGET_ZIP_CODE.com.beint.zangi.core.c.b", "", true);
                    getNavigator().putString("CHANGET_COUNTRY.com.beint.zangi.core.c.b", "", true);
                } else {
                    // loadCountryFromServer runs first; if loadActiveCountry then finds no
                    // country, it clears submitted and calls loadCountryFromServer again.
                    loadCountryFromServer();
                    loadActiveCountry();
                }
            } else {
                String countryIso = getNavigator().getString("CURRENT_COUNTRY_ISO", "");
                getNavigator().putString("CURRENT_COUNTRY_ISO", countryIso);
                // The country is looked up from the stored CURRENT_COUNTRY_ISO, which may be "" if
                // none was ever saved (sign-in opened before a country was found); then it is
                // looked up as with no screen 1.
                Country country = ZangiApplication.getInstance().getZangiCommonStorageService().getCountryByIso(countryIso);
                if (country == null) {
                    loadCountryFromServer();
                    loadActiveCountry();
                    return;
                }
                // The code is built in the same "(+N)" form used elsewhere, and the number comes
                // from the identity preference written by submitPhoneNumber.
                String zipCode = "(+" + country.getCode() + ")";
                countryCode.setText(zipCode);
                phoneNumberField.setText(getNavigator().getString("IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b", ""));
                countryName.setText(country.getName());
            }
        } else {
            loadCountryFromServer();
            loadActiveCountry();
        }
    }

    /**
     * The flag is saved, so the next onCreateView hides the tab host and later country lookups
     * show the progress overlay.
     */
    public void finishGettingStarted() {
        tabHost.setVisibility(View.GONE);
        getNavigator().putBoolean("GETTING_STARTED_IS_ENDED", true, true);
    }
}
