/*
 * Shows call rates for the currency code stored under AppConstants.CURRENCY_CODE_KEY. onCreateView
 * binds the views and starts loadRates, which fetches the country list in the background and fills
 * three things: the searchable country list, the user's own-country row (selectedRate) and the
 * top-destination rows. Picking a country from the list, the own-country row or a top-destination
 * row goes through showChosenCountry. That method fills the detail panel and calls
 * loadCountryPrices, which loads the per-number price list. Two TextWatchers filter these lists,
 * and each keeps the previous text length so that growing and shrinking input are handled
 * differently.
 */
package com.zalrebex.wizzy.screens.settings.callrates;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.ZangiMainApplication;
import com.zalrebex.wizzy.adapter.CountryPricesListAdapter;
import com.zalrebex.wizzy.adapter.RateCountryAdapter;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.connection.keepalive.HttpApiClient;
import com.zalrebex.zangi.core.model.country.CountryCodeResolver;
import com.zalrebex.zangi.core.model.http.CountryPriceItem;
import com.zalrebex.zangi.core.model.http.RateRequestItem;
import com.zalrebex.zangi.core.model.http.RatesListItem;
import com.zalrebex.zangi.core.model.http.ServiceResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class RatesFragment extends BaseCallFragment {
    private static final String TAG = RatesFragment.class.getCanonicalName();
    private ListView countryListView;
    private RateCountryAdapter rateCountryAdapter;
    private EditText searchEditText;
    private FrameLayout progressBarLayout;
    /**
     * Length of the country search text at the previous change; contactsSearchWatcher compares
     * against it to tell added characters from deleted ones.
     */
    private int lastSearchLength;
    /**
     * Same role as lastSearchLength, for the number search inside the detail panel.
     */
    private int lastNumberSearchLength;
    private View chooseCountryInfoView;

    private TextView chooseCountryNameView;
    private ImageView chooseCountryFlagView;
    private TextView chooseCountryLandlinePriceView;
    private TextView chooseCountryMobilePriceView;
    private EditText numberSearchEditText;
    private TextView geoCodeTextView;
    private LinearLayout topDestinationLayout;
    /**
     * Loaded once in onCreateView and used as the currency both in price texts and in
     * loadCountryPrices requests; when empty, loadRates never runs and every list stays empty.
     */
    private String savedCountryCode;
    private TextView countryNameView;
    private TextView landlinePriceView;
    private TextView mobilePriceView;
    private ImageView flagImageView;
    private RelativeLayout currentCountryLayout;
    /**
     * Replaced by loadRates with the entry whose description equals the stored identity country
     * name; the own-country click handler acts only once the item has a description.
     */
    private RatesListItem selectedRate = new RatesListItem();
    private RelativeLayout backLayout;
    private ListView chosenCountryInfoList;
    private CountryPricesListAdapter countryPricesAdapter;
    private ImageView deleteSearchButton;

    public RatesFragment() {
        setPendingNumber(TAG);
        setCurrentScreen(ScreenType.RATES_FRAGMENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rates_fragment, container, false);
        countryListView = (ListView) view.findViewById(R.id.country_list_view);
        searchEditText = (EditText) view.findViewById(R.id.contacts_search_et);
        progressBarLayout = (FrameLayout) view.findViewById(R.id.progress_bar_layout);

        chooseCountryInfoView = view.findViewById(R.id.coose_country_info);
        // Must run before any call to showChosenCountry or loadCountryPrices, since both use the
        // panel fields this sets, including numberSearchEditText.
        bindChooseCountryViews(chooseCountryInfoView);

        topDestinationLayout = (LinearLayout) view.findViewById(R.id.top_destination_layout);

        countryNameView = (TextView) view.findViewById(R.id.country_name);
        landlinePriceView = (TextView) view.findViewById(R.id.landline_price);
        mobilePriceView = (TextView) view.findViewById(R.id.mobile_price);
        flagImageView = (ImageView) view.findViewById(R.id.flag_image_view);
        backLayout = (RelativeLayout) view.findViewById(R.id.back_layout);

        currentCountryLayout = (RelativeLayout) view.findViewById(R.id.curent_country);

        deleteSearchButton = (ImageView) view.findViewById(R.id.delete_search_key);

        // Attached before loadRates finishes; until rateCountryAdapter exists, the watcher only
        // toggles the list's visibility.
        searchEditText.addTextChangedListener(contactsSearchWatcher);

        savedCountryCode = getContactService().loadString(AppConstants.CURRENCY_CODE_KEY, "");

        // With no stored code, no request is made and the progress bar is never shown.
        if (savedCountryCode.length() > 0) {
            loadRates(savedCountryCode);
        }

        countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                chooseCountryInfoView.setVisibility(View.VISIBLE);
                // The position indexes the adapter's current rows, so a filtered list maps taps to
                // the filtered items.
                showChosenCountry(rateCountryAdapter.getItem(position), savedCountryCode);
                countryListView.setVisibility(View.GONE);
                // Clearing the text fires contactsSearchWatcher, which hides the list again,
                // resets lastSearchLength to 0 and refilters with empty text so the next search
                // starts from the full list.
                searchEditText.setText("");
                hideKeyboard(searchEditText);
            }
        });

        currentCountryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards taps that arrive before loadRates has set a described item, so the panel
                // never opens empty.
                if (selectedRate != null && selectedRate.getDescription() != null) {
                    chooseCountryInfoView.setVisibility(View.VISIBLE);
                    showChosenCountry(selectedRate, savedCountryCode);
                    countryListView.setVisibility(View.GONE);
                    searchEditText.setText("");
                    hideKeyboard(searchEditText);
                }
            }
        });

        deleteSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips setText on empty text, so no needless watcher pass runs.
                if (searchEditText.getText().length() > 0) {
                    searchEditText.setText("");
                }
            }
        });

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        return view;
    }

    /**
     * Fills the detail panel from one rate item and starts the price fetch; an item with a null
     * description is ignored entirely. The price texts use the currencyCode argument, while the
     * fetch always uses the savedCountryCode field.
     */
    private void showChosenCountry(RatesListItem item, String currencyCode) {
        String countryName = item.getDescription();
        if (countryName != null) {
            // The country name is what goes out as the first request argument of
            // loadCountryPrices.
            RatesFragment.this.loadCountryPrices(countryName, savedCountryCode);
            chooseCountryNameView.setText(countryName);
            // With a landline price of 0.05 and code "USD", the text is "0.05 USD" followed
            // directly by the per-minute string resource.
            chooseCountryLandlinePriceView.setText(item.getLendline() + " " + currencyCode + ZangiMainApplication.getContext().getString(R.string.value_minute));
            chooseCountryMobilePriceView.setText(item.getMobile() + " " + currencyCode + ZangiMainApplication.getContext().getString(R.string.value_minute));
            geoCodeTextView.setText("+" + item.getPhoneCode());
            getNavigator().putString("CHOOSEN_COUNRTY_ZIP_CODEcom.beint.zangi.core.c.b", item.getPhoneCode());

            // This local shadows the field; it is the code that loadFlagBitmap turns into an asset
            // file name.
            String savedCountryCode = CountryCodeResolver.getInstance().getCountryCode(countryName);
            Bitmap flagBitmap = loadFlagBitmap(savedCountryCode);
            chooseCountryFlagView.setImageBitmap(flagBitmap);
        }
    }

    /**
     * Fetches prices for the picked country in the background. The number search is disabled until
     * the result arrives. On IOException the result is null, and the previous country's prices are
     * cleared.
     */
    private void loadCountryPrices(final String countryCode, final String currencyCode) {
        // Disabling the number search stops filtering of an adapter that onPostExecute is about to
        // replace.
        progressBarLayout.setVisibility(View.VISIBLE);
        numberSearchEditText.setEnabled(false);
        new AsyncTask<Void, Void, ServiceResult<CountryPriceItem>>() {
            @Override
            protected ServiceResult<CountryPriceItem> doInBackground(Void... params) {
                ServiceResult<CountryPriceItem> ServiceResult = null;
                try {
                    ServiceResult = HttpApiClient.getInstance().getCountryPrices(countryCode, currencyCode, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return ServiceResult;
            }

            @Override
            protected void onPostExecute(ServiceResult<CountryPriceItem> ServiceResult) {
                super.onPostExecute(ServiceResult);
                progressBarLayout.setVisibility(View.GONE);
                numberSearchEditText.setEnabled(true);
                // A result with a null body is handled the same as a failed request.
                if (ServiceResult != null && ServiceResult.getBody() != null) {
                    // A new adapter is built for every fetch, so numberSearchWatcher always
                    // filters the list of the last picked country.
                    countryPricesAdapter = new CountryPricesListAdapter(ServiceResult.getBody().getPrice(), ZangiMainApplication.getContext(), ServiceResult.getBody().getCurrenciesRate(), currencyCode);
                    chosenCountryInfoList.setAdapter(countryPricesAdapter);
                } else {
                    countryPricesAdapter = null;
                    chosenCountryInfoList.setAdapter(null);
                }
            }
        }.execute();
    }

    /**
     * Looks up the detail views inside the given panel rather than the whole layout, and attaches
     * numberSearchWatcher once per created view.
     */
    private void bindChooseCountryViews(View chooseCountryInfoView) {
        chooseCountryNameView = (TextView) chooseCountryInfoView.findViewById(R.id.choose_country_name);
        chooseCountryFlagView = (ImageView) chooseCountryInfoView.findViewById(R.id.choose_country_flag_image_view);
        chooseCountryLandlinePriceView = (TextView) chooseCountryInfoView.findViewById(R.id.choose_country_landline_price);
        chooseCountryMobilePriceView = (TextView) chooseCountryInfoView.findViewById(R.id.choose_country_mobile_price);
        numberSearchEditText = (EditText) chooseCountryInfoView.findViewById(R.id.number_search_et);
        geoCodeTextView = (TextView) chooseCountryInfoView.findViewById(R.id.geo_code_text);
        chosenCountryInfoList = (ListView) chooseCountryInfoView.findViewById(R.id.choosen_country_number_info);
        numberSearchEditText.addTextChangedListener(numberSearchWatcher);
    }

    /**
     * Fetches the country rate list on a background thread; onPostExecute runs on the UI thread. A
     * null result or a null body finishes the hosting activity and shows a server-error toast.
     */
    private void loadRates(final String countryCode) {
        progressBarLayout.setVisibility(View.VISIBLE);
        // Country search stays disabled until the list arrives, so typing cannot filter a missing
        // adapter.
        searchEditText.setEnabled(false);
        new AsyncTask<Void, Void, ServiceResult<RateRequestItem>>() {

            @Override
            protected ServiceResult<RateRequestItem> doInBackground(Void... params) {
                ServiceResult<RateRequestItem> ServiceResult = null;
                try {
                    ServiceResult = HttpApiClient.getInstance().getRatePrices(countryCode, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return ServiceResult;
            }

            @Override
            protected void onPostExecute(ServiceResult<RateRequestItem> result) {
                super.onPostExecute(result);
                List<RatesListItem> countries = new ArrayList<>();
                List<String> top = new ArrayList<>();
                progressBarLayout.setVisibility(View.GONE);
                searchEditText.setEnabled(true);
                if (result != null) {
                    if (result.getBody() != null) {
                        countries = result.getBody().getCountries();
                        top = result.getBody().getTop();
                        rateCountryAdapter = new RateCountryAdapter(countries, ZangiMainApplication.getContext());
                        countryListView.setAdapter(rateCountryAdapter);
                        // The first country whose description equals this stored name fills the
                        // own-country row; the loop stops at that match.
                        String countryName = getNavigator().getString("IDENTITY_COUNTRY_NAME.com.beint.zangi.core.c.b", "");

                        for (int i = 0; i < countries.size(); i++) {
                            if (countryName.equals(countries.get(i).getDescription())) {
                                String savedCountryCode = CountryCodeResolver.getInstance().getCountryCode(countries.get(i).getDescription());
                                Bitmap flagBitmap = loadFlagBitmap(savedCountryCode);
                                RatesFragment.this.selectedRate = countries.get(i);
                                if (countryNameView != null || landlinePriceView != null || mobilePriceView != null || (flagImageView != null)) {
                                    countryNameView.setText(countryName);
                                    landlinePriceView.setText(countries.get(i).getLendline() + " " + result.getBody().getCurrenciesCode() + ZangiMainApplication.getContext().getString(R.string.value_minute));
                                    mobilePriceView.setText(countries.get(i).getMobile() + " " + result.getBody().getCurrenciesCode() + ZangiMainApplication.getContext().getString(R.string.value_minute));
                                    flagImageView.setImageBitmap(flagBitmap);
                                }
                                break;
                            }
                        }

                        // Adds one row for each matching (country, top entry) pair, ordered as in
                        // the countries list rather than the top list; a name repeated in top
                        // gives repeated rows.
                        for (int i = 0; i < countries.size(); i++) {
                            for (int j = 0; j < top.size(); j++) {
                                if (countries.get(i).getDescription().equals(top.get(j))) {
                                    RatesListItem item = countries.get(i);
                                    String countryCode = CountryCodeResolver.getInstance().getCountryCode(item.getDescription());
                                    // createTopDestinationView calls getActivity(), and the
                                    // fragment may be detached when the task completes, so rows
                                    // are skipped then.
                                    if (getActivity() != null) {
                                        View topDestinationView = createTopDestinationView(countryCode, item.getDescription(), item.getLendline(), item.getMobile(),
                                                result.getBody().getCurrenciesCode(), item);
                                        topDestinationLayout.addView(topDestinationView);
                                    }
                                }
                            }
                        }
                    } else {
                        // The activity is finished before the toast is shown, so the error appears
                        // as the screen closes.
                        if (getActivity()!=null){
                            getActivity().finish();
                        }
                        showToastResource(R.string.not_connected_server_error);
                    }
                } else {
                    if (getActivity()!=null){
                        getActivity().finish();
                    }
                    showToastResource(R.string.not_connected_server_error);
                }
            }
        }.execute();
    }

    /**
     * Builds one top-destination row, inflated without a parent so that loadRates can attach it
     * with addView. Tapping the row opens the detail panel with the response's currency code.
     */
    private View createTopDestinationView(String countryCode, String countryName, double landlinePrice, double mobilePrice, String currencyCode, final RatesListItem item) {
        View topDestinationView = getActivity().getLayoutInflater().inflate(R.layout.top_destination_view, null);
        TextView countryNameView = (TextView) topDestinationView.findViewById(R.id.country_name);
        TextView landlinePriceView = (TextView) topDestinationView.findViewById(R.id.landline_price);
        TextView mobilePriceView = (TextView) topDestinationView.findViewById(R.id.mobile_price);
        ImageView flagView = (ImageView) topDestinationView.findViewById(R.id.flag_image_view);
        Bitmap bittmap = loadFlagBitmap(countryCode);
        countryNameView.setText(countryName);
        // Prices are doubles, so a mobile price of 2.0 and code "EUR" read "2.0 EUR" followed by
        // the per-minute resource.
        landlinePriceView.setText(landlinePrice + " " + currencyCode + ZangiMainApplication.getContext().getString(R.string.value_minute));
        mobilePriceView.setText(mobilePrice + " " + currencyCode + ZangiMainApplication.getContext().getString(R.string.value_minute));
        flagView.setImageBitmap(bittmap);
        topDestinationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseCountryInfoView.setVisibility(View.VISIBLE);
                showChosenCountry(item, currencyCode);
                countryListView.setVisibility(View.GONE);
                searchEditText.setText("");
                hideKeyboard(searchEditText);
            }
        });
        return topDestinationView;
    }

    /**
     * Reads flags/<lowercased code>.png from the app assets; for example, code "AB" opens
     * flags/ab.png. A missing asset leaves the stream null, and a failed decode is caught, so both
     * cases return null and callers set a null bitmap.
     */
    private Bitmap loadFlagBitmap(String code) {
        AssetManager assManager = ZangiMainApplication.getContext().getAssets();
        InputStream inputStream = null;
        try {
            inputStream = assManager.open("flags/" + code.toLowerCase() + ".png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        Bitmap bm;
        try {
            bm = BitmapFactory.decodeStream(inputStream);
        } catch (Exception e) {
            bm = null;
        } finally {
            // The stream is closed in finally whether decoding succeeded or threw.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bm;
    }

    /**
     * Shows the country list only while there is search text. When the text grows, it filters with
     * "+" removed and a leading zero swapped for the stored zip code. When the text shrinks or
     * keeps its length, it refilters with only "+" removed, so earlier matches can come back.
     */
    private TextWatcher contactsSearchWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String seacrhableTxt = searchEditText.getText().toString();
            if (seacrhableTxt.length() > 0) {
                countryListView.setVisibility(View.VISIBLE);
            } else {
                countryListView.setVisibility(View.GONE);
            }

            // A length that grows means characters were added; equal or shorter means deletion or
            // replacement.
            if (lastSearchLength < seacrhableTxt.length()) {
                lastSearchLength = seacrhableTxt.length();
                // With one row or fewer in the adapter, longer text triggers no filtering.
                if (rateCountryAdapter != null && rateCountryAdapter.getCount() > 1) {
                    String searchableCode = seacrhableTxt.replace("+", "");
                    // Text starting with 0 has its leading zero replaced by the stored identity zip code.
                    // The default "0" leaves the text unchanged.
                    if (searchableCode.startsWith("0")) {
                        String country_zip_code = getNavigator().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "0");
                        // With a stored zip code of 12, typed text "+0345" becomes "0345" and then
                        // "12345".
                        searchableCode = country_zip_code + searchableCode.substring(1);
                    }
                    rateCountryAdapter.getFilter().filter(searchableCode);
                }
            } else {
                lastSearchLength = seacrhableTxt.length();
                String searchableCode = seacrhableTxt.replace("+", "");
                if (rateCountryAdapter != null && searchableCode != null) {
                    rateCountryAdapter.getFilter().filter(searchableCode);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Same grow/shrink scheme as contactsSearchWatcher, for the price list and without the zero
     * swap. In the shrinking branch, the stored length changes only while an adapter exists.
     */
    private TextWatcher numberSearchWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String seacrhableTxt = numberSearchEditText.getText().toString();
            if (lastNumberSearchLength < seacrhableTxt.length()) {
                lastNumberSearchLength = seacrhableTxt.length();
                if (countryPricesAdapter != null && countryPricesAdapter.getCount() > 1) {
                    String searchableCode = seacrhableTxt.replace("+", "");
                    // Filtering is skipped while the adapter holds one row or fewer.
                    countryPricesAdapter.getFilter().filter(searchableCode);
                }
            } else {
                if (countryPricesAdapter != null) {
                    lastNumberSearchLength = seacrhableTxt.length();
                    String searchableCode = seacrhableTxt.replace("+", "");
                    countryPricesAdapter.getFilter().filter(searchableCode);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
}
