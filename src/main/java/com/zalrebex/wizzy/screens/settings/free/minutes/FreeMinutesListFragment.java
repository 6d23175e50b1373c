/*
 * Builds a one-row list of the user's free minutes, with an optional rating step first. On the
 * first view creation with no saved state, a background task reports the rating to the server and
 * the store page opens. In every case the task then fetches the mined amount. onPostExecute
 * converts that amount from seconds to minutes and hands a single item to the adapter; a null
 * result or body shows a not-connected toast instead.
 */
package com.zalrebex.wizzy.screens.settings.free.minutes;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.adapter.MyFreeMinutesListAdapter;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.zangi.core.connection.keepalive.HttpApiClient;
import com.zalrebex.zangi.core.model.http.MyFreeMinutesItem;
import com.zalrebex.zangi.core.model.http.ServiceResult;

import java.util.ArrayList;
import java.util.List;

/**
 * "Rate the app to get free minutes": tells the server the user rated (rateuser), opens the app's
 * store page, and lists the free minutes the user now holds (getUserMining, in seconds) for the home country.
 */
public class FreeMinutesListFragment extends BaseCallFragment {

    private static final String TAG = FreeMinutesListFragment.class.getCanonicalName();

    private MyFreeMinutesListAdapter adapter;

    /**
     * Set once the first view is built, so a view recreated in the same fragment instance neither
     * rates again nor reopens the store.
     */
    private boolean rated;

    public FreeMinutesListFragment() {
        setPendingNumber(TAG);
        setCurrentScreen(ScreenType.USER_PROMOTIONS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        adapter = new MyFreeMinutesListAdapter(getActivity());
        list.setAdapter(adapter);
        // Rating happens only on a fresh creation; a restored state or an earlier view of this
        // instance skips it.
        final boolean rate = savedInstanceState == null && !rated;
        rated = true;
        // Both network calls run off the main thread, and onPostExecute runs on it, which is why
        // the adapter is updated there.
        new AsyncTask<Void, Void, ServiceResult<String>>() {
            @Override
            protected ServiceResult<String> doInBackground(Void... params) {
                if (rate) {
                    HttpApiClient.getInstance().rateUser(true);
                }
                return HttpApiClient.getInstance().getUserMining(true);
            }

            @Override
            protected void onPostExecute(ServiceResult<String> result) {
                if (result == null || result.getBody() == null) {
                    showToastResource(R.string.not_connected_server_error);
                    return;
                }
                MyFreeMinutesItem item = new MyFreeMinutesItem();
                // Reads the home country name stored under this preference key, or an empty string
                // when none is stored.
                item.setCountry(getNavigator().getString("IDENTITY_COUNTRY_NAME.com.beint.zangi.core.c.b", ""));
                // The body is a count of seconds as text, for example "150" gives 2.5 minutes.
                item.setCount(Double.valueOf(result.getBody()) / 60);
                List<MyFreeMinutesItem> items = new ArrayList<MyFreeMinutesItem>();
                items.add(item);
                adapter.update(items);
            }
        }.execute();
        // The store page opens while the task may still be running; it does not wait for the
        // rating call.
        if (rate) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));
            } catch (ActivityNotFoundException e) {
                // no app on this device can open the store page
            }
        }
        return list;
    }
}
