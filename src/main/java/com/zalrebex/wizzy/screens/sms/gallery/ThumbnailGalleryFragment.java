/*
 * Shows a grid of the photo entries passed in the shared arguments and lets the user pick some to
 * send. Picks are kept in three arrays indexed by grid position: flag, path and row id. The
 * running lists of picked paths, positions and ids come from the gallery activity, and paths
 * already in its URI list start flagged. A tap toggles a pick, up to ten, or one while a call is
 * on. The select button merges the flagged paths into the URI list, stores all three lists back in
 * the activity and reopens it with state 2.
 */
package com.zalrebex.wizzy.screens.sms.gallery;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.adapter.GalleryImageThumbnailAdapter;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.wizzy.screens.call.VideoCallScreen;
import com.zalrebex.wizzy.screens.sms.gallery.GalleryFoldersFragment.PhotoEntry;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.signal.CallSession;

import java.util.ArrayList;

public class ThumbnailGalleryFragment extends BaseCallFragment {

	private static String className = ThumbnailGalleryFragment.class.getCanonicalName();
	
	ArrayList<PhotoEntry> photoEntries;
	
	private TextView selectedCountText;
	private TextView selectButton;
	
	/**
	 * Grid size when the view is built; the three arrays below are sized to it and rebuilt when a
	 * tap lands past their end.
	 */
	private int itemCount;
	private boolean[] selectedFlags;
	private String[] selectedPaths;
	private long[] selectedIds;
	
	private LinearLayout loadingLayout;
	/**
	 * Counts picks, including paths restored from the activity's URI list, so restored picks use
	 * up part of the limit.
	 */
	private int selectedCount = 0;
	private ArrayList<Integer> selectedPositions = new ArrayList<Integer>();
	private ArrayList<String> selectedUris = new ArrayList<String>();
	private ArrayList<String> selectedImageIds = new ArrayList<String>();
	private TextView selectedLimitText;
	private GridView thumbnailGrid;
	GalleryImageThumbnailAdapter thumbnailAdapter;
	
	private RelativeLayout backLayout;
	private ImageButton backButton;
	
	public ThumbnailGalleryFragment() {
		setCurrentScreen(ScreenType.THUMBNAIL_GALLERRY_FRAGMENT);
		setPendingNumber(className);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView =  inflater.inflate(R.layout.gallery_albums_grid_layout, null);
		thumbnailGrid = (GridView) rootView.findViewById(R.id.items_tumbnails_grid);
		photoEntries =  getSharedArgs().getParcelableArrayList("com.zalrebex.wizzy.ZANGI_GALLERY_STATE_OBJECT");
		selectButton = (TextView)rootView.findViewById(R.id.selectBtn);
		selectedCountText = (TextView)rootView.findViewById(R.id.selected_image_count);
		selectedLimitText = (TextView)rootView.findViewById(R.id.selected_image_limit_text);
		loadingLayout = (LinearLayout)rootView.findViewById(R.id.wating_trans_layout);
		
		thumbnailAdapter = new GalleryImageThumbnailAdapter( ZangiApplication.getContext(),photoEntries,getActivity(),thumbnailGrid);
		thumbnailGrid.setAdapter(thumbnailAdapter);
		thumbnailAdapter.notifyDataSetChanged();
		
		// The arrays are sized from the adapter's count as it stands right after setAdapter.
		itemCount = thumbnailAdapter.getCount();
		selectedPaths = new String[itemCount];
		selectedIds = new long[itemCount];
		selectedFlags = new boolean[itemCount];
		thumbnailGrid.setOnItemClickListener(itemClickListener);
		// These lists come from the gallery activity; the select button appends to them and stores
		// them back there.
		selectedPositions = ZangiImagesGalleryFragmentActivity.sInstance.getSelectedImagePosition();
		selectedImageIds = ZangiImagesGalleryFragmentActivity.sInstance.getSelectedImageId();
		selectedUris =  ZangiImagesGalleryFragmentActivity.sInstance.getUriArray();
		// A null URI list means nothing was picked before, so an empty list is made for later code
		// to add to.
		if(selectedUris != null) {
			selectedCount = selectedUris.size();
		}
		else {
			selectedUris = new ArrayList<String>();
		}
		if(selectedCount >0){
			selectButton.setEnabled(true);
		}
		else
		{
			selectButton.setEnabled(false);
		}	
		selectedCountText.setText(""+selectedCount);	
		selectButton.setOnClickListener(selectClickListener);
		
		// Only flags are set for restored paths. Their selectedPaths slots stay null, so the
		// select loop skips them, while their paths are already in selectedUris.
		restoreSelection();
		
		backLayout = (RelativeLayout)rootView.findViewById(R.id.back_layout);
		backButton =  (ImageButton)rootView.findViewById(R.id.back_button_id);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		backLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});		
		return rootView;
	}

	/**
	 * Unpicks a flagged position: lowers the count, clears the flag, drops the path from
	 * selectedUris and sets its slot to an empty string. Otherwise it picks the position if the
	 * count is under the limit; at the limit the tap changes nothing but the refreshed count text.
	 * Example: with 3 paths restored, 7 more can be picked.
	 */
	private void toggleSelection(int position, long id) {
		if(selectedFlags[position]) {
			selectedCount--;	
			thumbnailAdapter.initTumb(false, position);
			selectedFlags[position] = false;	
			for(int i=0; i< selectedUris.size();i++) {
				if(selectedUris.get(i).equals(photoEntries.get(position).path)) {
					selectedUris.remove(i);
				}
			}
			selectedPaths[position] = "";
		}
		else {
			// only a single image may be picked while a call is going on
			if(VideoCallScreen.isActive || CallSession.hasActiveSession()) {
				if(selectedCount < 1) {
					selectedCount++;	
					thumbnailAdapter.initTumb(true, position);
					selectedFlags[position] = true;
					selectedPaths[position] = photoEntries.get(position).path;
					selectedIds[position] = id;
				}
			} 
			else {
				if(selectedCount < 10) {
					selectedCount++;	
					selectedFlags[position] = true;
					thumbnailAdapter.initTumb(true,position);
					selectedPaths[position] = photoEntries.get(position).path;
					selectedIds[position] = id;
				}
			}
		}
		// Select stays enabled only while at least one pick is counted.
		selectedCountText.setText(""+selectedCount);
		if(selectedCount >0) {
			selectButton.setEnabled(true);				
		} else {
			selectButton.setEnabled(false);	
		}
		thumbnailAdapter.updateItem(photoEntries.get(position));
	}
	
	
	/**
	 * Flags every grid entry whose path matches a restored URI; with no URIs nothing changes.
	 */
	private void restoreSelection() {
		if(selectedUris != null && selectedUris.size()>0) {
			for(int i=0; i < selectedUris.size(); i++) { 
				for(int j=0;j<photoEntries.size();j++) {
					if(photoEntries.get(j).path.equals(selectedUris.get(i))) {
						selectedFlags[j] = true;
					}
				}
			}
		}
	}
	
	private OnItemClickListener itemClickListener  = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {			
			// A position past the arrays' end means the grid now has more items than when they
			// were sized. All three arrays are rebuilt at the adapter's current count, which drops
			// any flags set before, and then the tap is applied.
			if(selectedFlags.length > position) {
				toggleSelection(position, id);
			}
			else {
				selectedFlags = new boolean[thumbnailAdapter.getCount()];
				selectedPaths = new String[thumbnailAdapter.getCount()];
				selectedIds = new long[thumbnailAdapter.getCount()];
				toggleSelection(position, id);
			}
		}
	};
	
	/**
	 * Shows the loading overlay, then for each flagged position that has a path it removes equal
	 * entries from selectedUris before appending the path, and appends its position and id. If the
	 * URI list is not empty, the gallery activity is reopened with state 2, the first URI as
	 * intent data and all three lists stored in it. With no URIs, the overlay stays up.
	 */
	private OnClickListener selectClickListener = new OnClickListener() {
		public void onClick(View view) {
			
			loadingLayout.setVisibility(View.VISIBLE);
			int count = selectedFlags.length;
			int j = 0;
			for(int i = 0; i < count; i++) {
				if (selectedFlags[i]  &&  selectedPaths[i] != null ) {
					if(selectedUris.size() > 0) {
						for(int k=0;k < selectedUris.size();k++) {
							if(selectedUris.get(k).equals(selectedPaths[i])) {
								selectedUris.remove(k);
							}
						}
					}
					selectedUris.add(""+selectedPaths[i]);
					selectedPositions.add(i);
					selectedImageIds.add(""+selectedIds[i]);
					j++;
				}
			}
			if(selectedUris.size()>0) {					
				Intent intent = new Intent(getActivity(), ZangiImagesGalleryFragmentActivity.class);			
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				getSharedArgs().putInt("com.zalrebex.wizzy.ZANGI_GALLERY_STATE", 2);
				Uri ad = Uri.parse(selectedUris.get(0));		
				intent.setData(ad);
				ZangiImagesGalleryFragmentActivity.sInstance.setUriArray(selectedUris);
				ZangiImagesGalleryFragmentActivity.sInstance.setSelectedImageId(selectedImageIds);	
				ZangiImagesGalleryFragmentActivity.sInstance.setSelectedImagePosition(selectedPositions);
				getActivity().startActivity(intent);
			}
		}
	};
		
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}	
}
