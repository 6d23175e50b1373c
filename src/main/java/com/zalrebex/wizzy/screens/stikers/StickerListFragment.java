/*
 * Shows the sticker packages for one tab. A background task fetches them from the server and they
 * appear through a StickersListAdapter that shares this fragment's stickers list. onCreateView
 * reads the tab from the arguments, starts the first load and registers three receivers. A
 * finished file download only redraws the list, while update and purchase broadcasts reload it
 * from the server. Tapping a row stores the package id with the navigator and opens
 * StickerMarketActivity. The receivers are unregistered in onDestroyView, which relies on
 * onCreateView having registered them.
 */
package com.zalrebex.wizzy.screens.stikers;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.StickerMarketActivity;
import com.zalrebex.wizzy.ZangiMainApplication;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.PhoneNumberUtils;
import com.zalrebex.zangi.core.connection.keepalive.HttpApiClient;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.StickerListItem;
import com.zalrebex.zangi.core.model.http.StickersServiceResultItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StickerListFragment extends BaseCallFragment {

	private static String canonicalName = StickerListFragment.class.getCanonicalName();
	private ListView stickersListView;
	private StickersListAdapter adapter;
	private BroadcastReceiver downloadReceiver;
	private BroadcastReceiver refreshReceiver;
	private BroadcastReceiver purchaseReceiver;
	private FrameLayout progressLayout;
	private String selectionTab;
	/**
	 * The same list instance is handed to the adapter and read by the row click handler, so every
	 * load refills it in place instead of replacing it.
	 */
	private ArrayList<StickerListItem> stickers;

	public StickerListFragment() {
		setCurrentScreen(ScreenType.STICKERS_LIST);
		setPendingNumber(canonicalName);
	}

	/**
	 * Called after a load finishes and when a file download completes, so the adapter redraws from
	 * the current contents of stickers.
	 */
	private void updateAdapter() {
		adapter.update(stickers);
	}

	/**
	 * Shows the progress overlay, then queries the server off the main thread. The overlay is
	 * hidden only when a non-null result arrives, so after a failed request it stays visible.
	 */
	private void loadStickers(final String tab) {
		progressLayout.setVisibility(View.VISIBLE);
		
		new AsyncTask() {

			@SuppressWarnings("unchecked")
			protected ServiceResult<StickersServiceResultItem> runInBackground(Void... params) {
				// "default" is both the fallback when nothing is stored and the marker for no
				// chosen language; in that case the device locale's language is mapped through
				// PhoneNumberUtils.getLanguageCode.
				String storedLanguage = getNavigator().getString(AppConstants.STICKER_LANGUAGE, "default");
				String language;
				if (!storedLanguage.equals("default")) {
					language = storedLanguage;
				}
				else {
					language = PhoneNumberUtils.getLanguageCode(Locale.getDefault().getLanguage());
				}
				return HttpApiClient.getInstance().getPackageByCountry(tab, "android", language, false);
			}

			protected void handleResult(ServiceResult<StickersServiceResultItem> result) {
				super.onPostExecute(result);
				if (result != null) {
					StickersServiceResultItem body = (StickersServiceResultItem)result.getBody();
					List<StickerListItem> items = body.getStickers();
					// Clearing and refilling keeps the list object the adapter holds; assigning a
					// new list would leave the adapter showing the old rows.
					stickers.clear();
					stickers.addAll(items);
					progressLayout.setVisibility(View.GONE);
					updateAdapter();
				}
			};

			// The task is a raw AsyncTask, so these overrides cast their arguments and forward to
			// the typed runInBackground and handleResult helpers.
			@Override
			protected Object doInBackground(Object[] uri) {
				return runInBackground((Void[])uri);
			}

			@Override
			protected void onPostExecute(Object result) {
				handleResult((ServiceResult<StickersServiceResultItem>)result);
			}
		}.execute(new Void[0]);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.stickers_list_fragment, container, false);
		Bundle bundle = this.getArguments();

		// Created before the adapter so both share one list that loadStickers can refill.
		stickers = new ArrayList<StickerListItem>();
		progressLayout = (FrameLayout) v.findViewById(R.id.progress_layout_id);
		stickersListView = (ListView) v.findViewById(R.id.stickers_list_view);
		adapter = new StickersListAdapter(ZangiMainApplication.getContext(), getActivity(), stickers);
		stickersListView.setAdapter(adapter);

		// The fragment must be created with arguments carrying SELECTION_TAB_LIST; the tab is kept
		// in selectionTab so later reloads from the receivers query the same tab.
		selectionTab = bundle.getString("SELECTION_TAB_LIST");
		loadStickers(selectionTab);

		downloadReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(android.content.Context context, android.content.Intent intent) {
				// Only a true "download_complite" extra triggers a redraw, and the list is not
				// fetched again because only local file state changed.
				boolean fileDownloaded = intent.getBooleanExtra("download_complite", false);
				if (fileDownloaded) {
					updateAdapter();
				}
			};
		};
		getActivity().registerReceiver(downloadReceiver, new IntentFilter(AppConstants.STICKER_FILE_DOWNLOADED_ACTION));

		refreshReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(android.content.Context context, android.content.Intent intent) {
				loadStickers(selectionTab);
			};
		};
		// List updates and purchases (StickerPreviewFragment sends STICKER_PURCHASED_ACTION after
		// a successful buy) both refetch the tab, so prices and purchased flags come from the
		// server.
		getActivity().registerReceiver(refreshReceiver, new IntentFilter(AppConstants.STICKERS_UPDATED_ACTION));
		
		purchaseReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(android.content.Context context, android.content.Intent intent) {
				loadStickers(selectionTab);
			};
		};
		getActivity().registerReceiver(purchaseReceiver, new IntentFilter(AppConstants.STICKER_PURCHASED_ACTION));
		
		stickersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position is used directly as an index into stickers.
				StickerListItem item = stickers.get(position);
				// StickerPreviewFragment reads SELECTED_STICKER_PACKAGE_ID from the navigator in
				// its onCreateView to know which package to show.
				getNavigator().putInt(AppConstants.SELECTED_STICKER_PACKAGE_ID, item.getStickerPackageId());
				Intent stickerPreviewIntent = new Intent(getActivity(), StickerMarketActivity.class);
				getSharedArgs().putInt("com.zalrebex.wizzy.STICKERS_SCREEN_STATE", 3);
				getActivity().startActivity(stickerPreviewIntent);
			}
		});
		
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Undoes the three registrations made in onCreateView, so the receivers do not outlive the
		// view.
		getActivity().unregisterReceiver(downloadReceiver);
		getActivity().unregisterReceiver(refreshReceiver);
		getActivity().unregisterReceiver(purchaseReceiver);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
}
