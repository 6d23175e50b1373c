/*
 * Shows every sticker of one pack as a list, with one row per sticker group. The pack id travels
 * in the fragment arguments. onCreateView looks up the pack, copies each service Sticker into a
 * StickerItem, and hands the nested list to StickersAdapter. An unknown pack id produces an
 * adapter over an empty list.
 */
package com.zalrebex.wizzy.screens.stikers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.ZangiMainApplication;
import com.zalrebex.wizzy.adapter.StickersAdapter;
import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.zangi.core.model.sticker.ConversationItem;

import java.util.ArrayList;
import java.util.List;

public class StickerExtendedFragment extends Fragment {

	
	private static final String TAG = StickerExtendedFragment.class.getSimpleName();
	private ListView stickersListView;
	/**
	 * Assigned both in newInstance and in onCreateView, where it is taken from the arguments.
	 */
	private int stickerId;
	private StickersAdapter stickersAdapter;
	/**
	 * Each inner list is one row, holding one group's stickers in the order the service returned
	 * them.
	 */
	private ArrayList<ArrayList<StickerItem>> stickerGroups;
	private ArrayList<StickerItem> currentStickers;
	private StickerItem currentSticker;
	
	
	
	
	/**
	 * The id is put in the arguments because a fragment the system recreates gets a fresh instance
	 * with default field values, while its arguments are restored. onCreateView therefore reads
	 * the id from the arguments.
	 */
	public static StickerExtendedFragment newInstance(int id) {
		
		StickerExtendedFragment f = new StickerExtendedFragment();

		Bundle args = new Bundle();
		args.putInt("id", id);
		f.setArguments(args);
		f.stickerId = id;
		return f;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View convertView = inflater.inflate(R.layout.sticker_extended_view, container, false);
		stickersListView = (ListView) convertView.findViewById(R.id.stickers_list_view);
		stickerId = getArguments().getInt("id");
		ConversationItem stickerPack = NotificationEngine.getInstance2().getStickerService().getBucket(stickerId);
		stickerGroups = new ArrayList<ArrayList<StickerItem>>(); 
		// When getBucket returns null, stickerGroups stays empty and the adapter shows nothing.
		if (stickerPack != null) {
			List<com.zalrebex.zangi.core.model.sticker.StickerGroup> groups = NotificationEngine.
					getInstance2().getStickerService().getStickerGroups(stickerPack.getBucketId());
			
			// A group with no stickers never reaches the add inside the inner loop, so it produces
			// no row. Every other group produces exactly one row, in group order.
			for(int i=0;i<groups.size();i++){
				 List<com.zalrebex.zangi.core.model.sticker.Sticker> stickers = groups.get(i).getStickers();
				 currentStickers = new ArrayList<StickerItem>();
			for(int j=0;j<stickers.size();j++){
					currentSticker = new StickerItem();
					currentSticker.setName(stickers.get(j).getName());
					currentSticker.setType(stickers.get(j).getType());
					currentSticker.setId(stickers.get(j).getId());
					currentSticker.setPackId(stickers.get(j).getPackId());
					currentSticker.setOrder(stickers.get(j).getOrder());
					currentStickers.add(currentSticker);
					
					// the row is added once all of its stickers are collected
					if(currentStickers.size()==stickers.size())
						stickerGroups.add(currentStickers);
					}
				}
			
		}
		
		// The adapter receives both the application context and the hosting activity.
		stickersAdapter = new StickersAdapter(ZangiMainApplication.getContext(),stickerGroups,
				getActivity());
		stickersListView.setAdapter(stickersAdapter);
		stickersAdapter.notifyDataSetChanged();
		
		return convertView;
	}

}
