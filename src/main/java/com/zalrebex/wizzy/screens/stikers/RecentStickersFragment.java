/*
 * Shows the user's recent stickers in a grid and sends a tapped sticker to the hosting chat.
 * onCreateView builds the grid, the empty-state image and text, and the item-click handler.
 * onResume registers a broadcast receiver and reloads the list; onPause unregisters it, so the
 * receiver exists only while the fragment is resumed. The receiver reloads the grid only when the
 * update flag is set and the fragment is not marked visible to the user; setUserVisibleHint tracks
 * that visibility.
 */
package com.zalrebex.wizzy.screens.stikers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.wizzy.MainZangiActivity;
import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.ZangiMainApplication;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.wizzy.screens.ChatActivity;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.model.sticker.RecentSticker;

import java.util.ArrayList;
import java.util.Locale;

public class RecentStickersFragment extends BaseCallFragment {
	private RecentStickersGridAdapter adapter;
	private  GridView gridView;
	private ImageView emptyImage;
	private TextView emptyText;
	private BroadcastReceiver receiver;
	private ArrayList<RecentSticker> recentStickers = new ArrayList<RecentSticker>();
	/**
	 * Updated only by setUserVisibleHint; the receiver checks it to decide whether to reload.
	 */
	private boolean userVisible = false;

	public RecentStickersFragment() {
		super();
	}

	/**
	 * Replaces the list, builds a fresh adapter on every call and toggles between the grid and the
	 * empty-state views. It uses gridView and the empty views, so it must run after onCreateView
	 * has assigned them; onResume and the receiver both run later.
	 */
	private void refreshStickers(){
		recentStickers = loadSearchResults().getRecentStickers();
		adapter = new RecentStickersGridAdapter(getActivity(), R.layout.recent_stickers_item, recentStickers);
		gridView.setAdapter(adapter);
		if (recentStickers.size()>0) {
			gridView.setVisibility(View.VISIBLE);
			emptyImage.setVisibility(View.GONE);
			emptyText.setVisibility(View.GONE);
		} else {
			gridView.setVisibility(View.GONE);
			emptyImage.setVisibility(View.VISIBLE);
			emptyText.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * A new receiver object is created on each call and stored in the field, so onPause
	 * unregisters the instance registered by the latest onResume.
	 */
	private void registerStickerReceiver() {
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				boolean isDrag=intent.getBooleanExtra(AppConstants.RECENT_STICKERS_UPDATED,false);
				// A missing extra counts as false, so the broadcast triggers a reload only when
				// the flag is explicitly true and the fragment is not marked visible to the user.
				if (isDrag && !userVisible) {
					refreshStickers();
				}
			}
		};
		getActivity().registerReceiver(receiver, new IntentFilter(AppConstants.RECENT_STICKERS_ACTION));
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-applies the stored language choice after the configuration change; the value
		// "default" falls back to the device locale's language code.
		String lang = getNavigator().getString(AppConstants.SELECTED_LANGUAGE, "default");
        if(!lang.equals("default")){
			MainZangiActivity.setLocaleEn(ZangiMainApplication.getContext(), lang);
		}else{
			MainZangiActivity.setLocaleEn(ZangiMainApplication.getContext(), Locale.getDefault().getLanguage());
		}

		// Landscape gets 6 columns and portrait 3; any other orientation value leaves the column
		// count as it was.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			gridView.setNumColumns(6);
		}else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			gridView.setNumColumns(3);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.recent_stickers_view, container, false);
		gridView = (GridView) rootView.findViewById(R.id.recents_stickers_grid);
		emptyImage = (ImageView) rootView.findViewById(R.id.empty_recent_image);
		emptyText = (TextView) rootView.findViewById(R.id.recent_stick_text_id);
		gridView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
				// The position indexes the adapter that refreshStickers installed most recently,
				// so it matches the list currently on screen.
				RecentSticker rs = (RecentSticker) adapter.getItem(i);
				rs.getStickerId();
				// The sticker is recorded as recent before it is sent, so the next refresh lists
				// it.
				loadSearchResults().addRecentSticker((RecentSticker) adapter.getItem(i), true);
				((ChatActivity)getActivity()).getChatFragment().sendSticker(loadSearchResults().getSticker(((RecentSticker) adapter.getItem(i)).getStickerId()).toZangiMessage(false));
			}
		});

		// Sets the initial column count; unlike onConfigurationChanged, every non-landscape
		// orientation gets 3 columns here.
		if(getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			gridView.setNumColumns(6);
		}else {
			gridView.setNumColumns(3);
		}

		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so no receiver is left registered while the
		// fragment is paused.
		getActivity().unregisterReceiver(receiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The receiver is registered before the refresh, so an update that arrives after this
		// point is still handled.
		registerStickerReceiver();
		refreshStickers();
	}

	@Override
	public void setUserVisibleHint (boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		userVisible = isVisibleToUser;
	}
}
