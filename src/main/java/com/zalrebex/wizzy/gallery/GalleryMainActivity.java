/*
 * onCreate loads every photo path from the media store into photos, builds the grid over that
 * list, and restores the earlier picks from the SELECTED_IMAGE_POS extra. selectedPositions holds
 * grid positions into photos, in the order they were picked. Grid clicks toggle a position on or
 * off, up to MAX_SELECTED picks. After each change showCount updates the count text and the select
 * button. The select button calls sendResult, which turns the positions into the result extras and
 * finishes.
 */
package com.zalrebex.wizzy.gallery;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.adapter.GalleryImageThumbnailAdapter;
import com.zalrebex.wizzy.screens.sms.gallery.GalleryFoldersFragment.PhotoEntry;

import java.io.File;
import java.util.ArrayList;

/**
 * The photo picker of the file picker: every photo of the device, newest first; up to 10 are
 * picked and handed back as file Uris (URL_DATA, the first one also as the result's data) with
 * their grid positions and ids, which a later call passes in again to keep the selection.
 */
public class GalleryMainActivity extends Activity {

	/**
	 * Set in onCreate; onDestroy clears it only while it still points at this instance, so a newer
	 * one stays.
	 */
	public static GalleryMainActivity sInstance;

	private static final int MAX_SELECTED = 10;

	private final ArrayList<PhotoEntry> photos = new ArrayList<PhotoEntry>();
	private ArrayList<Integer> selectedPositions = new ArrayList<Integer>();
	private GalleryImageThumbnailAdapter adapter;
	private TextView selectButton;
	private TextView countText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sInstance = this;
		setContentView(R.layout.gallery_albums_grid_layout);
		// Runs before the adapter is built and before the earlier positions are checked against
		// photos.size().
		loadPhotos();
		GridView grid = (GridView) findViewById(R.id.items_tumbnails_grid);
		adapter = new GalleryImageThumbnailAdapter(this, photos, this, grid);
		grid.setAdapter(adapter);
		selectButton = (TextView) findViewById(R.id.selectBtn);
		countText = (TextView) findViewById(R.id.selected_image_count);
		ArrayList<Integer> previous = getIntent().getIntegerArrayListExtra("SELECTED_IMAGE_POS");
		if (previous != null) {
			for (Integer position : previous) {
				// Positions past the current photo list are dropped and duplicates are skipped.
				if (position < photos.size() && !selectedPositions.contains(position)) {
					selectedPositions.add(position);
					adapter.initTumb(true, position);
				}
			}
		}
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (selectedPositions.contains(position)) {
					// Integer.valueOf makes this remove the value rather than the index: with
					// picks [5, 2], clicking position 2 removes the entry 2 instead of trying to
					// remove index 2.
					selectedPositions.remove(Integer.valueOf(position));
					adapter.initTumb(false, position);
				} else if (selectedPositions.size() < MAX_SELECTED) {
					selectedPositions.add(position);
					adapter.initTumb(true, position);
				}
				adapter.updateItem(photos.get(position));
				showCount();
			}
		});
		selectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendResult();
			}
		});
		View.OnClickListener back = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		};
		findViewById(R.id.back_layout).setOnClickListener(back);
		findViewById(R.id.back_button_id).setOnClickListener(back);
		showCount();
	}

	private void loadPhotos() {
		// Read by index below: 0 id, 1 bucket, 2 date taken, 3 file path, 4 orientation.
		String[] projection = {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.BUCKET_ID,
				MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.DATA,
				MediaStore.Images.ImageColumns.ORIENTATION};
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
					MediaStore.Images.Media.DATE_TAKEN + " DESC");
			// A null cursor from the query leaves the list empty.
			while (cursor != null && cursor.moveToNext()) {
				String path = cursor.getString(3);
				// Rows without a file path are skipped.
				if (path != null && path.length() > 0) {
					photos.add(new PhotoEntry(cursor.getInt(1), cursor.getInt(0), cursor.getLong(2), path, cursor.getInt(4)));
				}
			}
		} catch (RuntimeException e) {
			// No readable media store: the grid stays empty.
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private void showCount() {
		countText.setText(String.valueOf(selectedPositions.size()));
		// With the button disabled while nothing is picked, sendResult runs only with at least one
		// position, which uris.get(0) needs.
		selectButton.setEnabled(!selectedPositions.isEmpty());
	}

	private void sendResult() {
		ArrayList<String> uris = new ArrayList<String>();
		ArrayList<String> ids = new ArrayList<String>();
		// uris and ids are filled in the order of selectedPositions, so the three result lists
		// line up index by index.
		for (Integer position : selectedPositions) {
			PhotoEntry photo = photos.get(position);
			uris.add(Uri.fromFile(new File(photo.path)).toString());
			ids.add(String.valueOf(photo.imageId));
		}
		Intent data = new Intent();
		data.setData(Uri.parse(uris.get(0)));
		data.putStringArrayListExtra("URL_DATA", uris);
		data.putIntegerArrayListExtra("SELECTED_IMAGE_POSITION_ARRAY", selectedPositions);
		data.putStringArrayListExtra("SELECTED_IMAGE_ID_ARRAY", ids);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (sInstance == this) {
			sInstance = null;
		}
	}
}
