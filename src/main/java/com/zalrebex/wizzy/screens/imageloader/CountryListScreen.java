/*
 * Fragment that lists the stored countries, filters them by typed text and hands the checked
 * country to the screen that asked for it. onCreateView loads all countries into a
 * CountryItemListAdapter and registers a sign-out broadcast receiver, which onDestroyView
 * unregisters. The search button reveals the search field and attaches a TextWatcher that
 * re-queries storage on each change and swaps in a new adapter; the clear button detaches it
 * again. The countries field is reassigned together with every adapter, so getSelectedCountry can
 * map the checked position back to a Country.
 */
package com.zalrebex.wizzy.screens.imageloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.adapter.CountryItemListAdapter;
import com.zalrebex.wizzy.extended.EditTextBack;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.wizzy.screens.verify.ForgotPassNumberScreen;
import com.zalrebex.wizzy.screens.verify.RegistrationScreen;
import com.zalrebex.wizzy.screens.verify.UserNumberScreen;
import com.zalrebex.wizzy.screens.settings.roaming.AddRoamingScreen;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.model.country.Country;

import java.util.List;

public class CountryListScreen extends BaseCallFragment {

    private static String TAG = CountryListScreen.class.getCanonicalName();
    private ListView countryList;
    private EditTextBack searchEditText;
    private ImageView clearSearchButton;
    private ImageButton searchButton;
    private List<Country> countries = null;
    CountryItemListAdapter adapter = null;
    private RelativeLayout searchLayout;
    public static int activeRequestCount = 0;
    private static CountryListScreen instance = new CountryListScreen();
    private BroadcastReceiver signOutReceiver = null;

    public CountryListScreen() {
        setPendingNumber(TAG);
        super.setCurrentScreen(ScreenType.COUNTRY_T);
    }

    private void registerSignOutReceiver() {
        signOutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // On sign-out each checked item id is cast to int and used as a position to
                // uncheck that row.
                for (long id : countryList.getCheckItemIds()) {
                    countryList.setItemChecked((int) id, false);
                }
            }
        };
        // Registered on every onCreateView; onDestroyView unregisters it and nulls the field, so
        // each view creation is matched by one unregister.
        getActivity().registerReceiver(signOutReceiver, new IntentFilter("com.zalrebex.wizzy.signout"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_country, container, false);

        searchButton = (ImageButton) view.findViewById(R.id.search_button);
        searchButton.setOnClickListener(searchClickListener);
        searchEditText = (EditTextBack) view.findViewById(R.id.edit_text_back);
        searchLayout = (RelativeLayout) view.findViewById(R.id.search_layout);

        clearSearchButton = (ImageView) view.findViewById(R.id.delete_search_key);
        clearSearchButton.setOnClickListener(clearClickListener);
        countryList = (ListView) view.findViewById(R.id.countrylistview);

        // Rows don't take focus, so taps on a row go to the ListView's item click handling.
        countryList.setItemsCanFocus(false);

        countryList.setOnItemClickListener(countryClickListener);

        // This list is the one that checked positions index until a search replaces it.
        countries = ZangiApplication.getInstance().getZangiCommonStorageService().getAllCountries();
        adapter = new CountryItemListAdapter(getActivity(), countries);
        countryList.setAdapter(adapter);
        registerSignOutReceiver();
        return view;
    }

    @Override
    public void onPause() {
        // Set on every pause, whether or not a country was picked.
        getNavigator().putValue("FROM_COUNTRY_LIST", true);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        if (signOutReceiver != null) {
            // The field is nulled after unregistering, so a second onDestroyView skips the
            // unregister call.
            getActivity().unregisterReceiver(signOutReceiver);
            signOutReceiver = null;
        }
        super.onDestroyView();
    }

    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            searchButton.setVisibility(View.GONE);
            clearSearchButton.setVisibility(View.VISIBLE);
            searchLayout.setVisibility(RelativeLayout.VISIBLE);
            searchEditText.setFocusableInTouchMode(true);
            searchEditText.setFocusable(true);
            searchEditText.requestFocus();
            showKeyboard(searchEditText);
            // The search button is hidden here and shown again only by the clear listener, which
            // removes this watcher, so the watcher is attached at most once at a time.
            searchEditText.addTextChangedListener(searchTextWatcher);
        }
    };

    private TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the field rather than s; both hold the same current text.
            String searchText = searchEditText.getText().toString();


            // Every change queries storage and replaces both countries and the adapter, so
            // positions from the new adapter index the new list.
            countries = ZangiApplication.getInstance().getZangiCommonStorageService().searchCountries(searchText);

            adapter = new CountryItemListAdapter(getActivity(), countries);
            countryList.setAdapter(adapter);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private View.OnClickListener clearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The watcher is still attached here, so clearing the text runs onTextChanged once
            // with "" and reloads the list via searchCountries("") before the watcher is removed.
            searchEditText.setText("");
            hideKeyboard(searchEditText);
            searchButton.setVisibility(View.VISIBLE);
            searchLayout.setVisibility(RelativeLayout.GONE);
            searchEditText.removeTextChangedListener(searchTextWatcher);
        }
    };

    private AdapterView.OnItemClickListener countryClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Selection comes from the list's checked position, not from the clicked position
            // argument; when nothing is checked a toast is shown and the click does nothing.
            final Country sCountry = getSelectedCountry();
            if (sCountry == null) {
                return;
            }

            getNavigator().putValue("ACTIVE_COUNTRY_ISO", sCountry.getIso());

            // the intent extra tells which screen asked for the country
            int stateNum = getActivity().getIntent().getIntExtra(AppConstants.SELECT_COUNTRY_SOURCE, -1);
            Class<?> toScreen = null;
            String actionName = null;
            // Example: source 1 opens AddRoamingScreen. Any value outside 0 to 3, including the -1
            // default when the extra is missing, leaves toScreen null, so no screen opens.
            if (stateNum == 0) {
                toScreen = RegistrationScreen.class;
                actionName = "com.zalrebex.wizzy.selectCountryfirstZipCode";
            } else if (stateNum == 1) {
                toScreen = AddRoamingScreen.class;
                actionName = "com.zalrebex.wizzy.selectRoamingCountryZipCode";
            } else if (stateNum == 2) {
                toScreen = UserNumberScreen.class;
                actionName = "com.zalrebex.wizzy.USER_PHONE_NUMBER";
            } else if (stateNum == 3) {
                toScreen = ForgotPassNumberScreen.class;
                actionName = "com.zalrebex.wizzy.USER_PHONE_NUMBER";
            }

            if (toScreen != null && actionName != null) {
                Intent intent = new Intent();
                // The Country object itself travels as the extra, which compiles only because
                // Country is Parcelable or Serializable.
                intent.putExtra("com.zalrebex.wizzy.active_country_new", sCountry);
                loadContacts().openScreen(toScreen, intent, null, false);
            }
        }
    };

    public Country getSelectedCountry() {
        // INVALID_POSITION is returned when no row is checked or the list is not in a choice mode.
        int position = countryList.getCheckedItemPosition();
        if (position == ListView.INVALID_POSITION) {
            showToastResource(R.string.not_selected);
            return null;
        }
        // Position indexes the countries field, which must be the list behind the current adapter.
        Country country = countries.get(position);

        return country;
    }
}
