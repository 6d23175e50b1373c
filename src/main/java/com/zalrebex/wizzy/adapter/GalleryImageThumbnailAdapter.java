/*
 * Shows an album's photos as grid cells: each cell decodes its photo's file through MediaUtils
 * with a size argument of 256, falls back to a placeholder when that throws, and shows the
 * selection mask when its position is in the selected set. initTumb only records the selection;
 * the grid redraws when the caller then calls updateItem.
 */
package com.zalrebex.wizzy.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.screens.sms.gallery.GalleryFoldersFragment.PhotoEntry;
import com.zalrebex.zangi.core.utils.MediaUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The photos of one album as a grid of thumbnails; a selected photo shows the selection mark.
 */
public class GalleryImageThumbnailAdapter extends BaseAdapter {

	private final Context context;
	private final ArrayList<PhotoEntry> photos;
	/**
	 * Selection is kept by position in photos, not by photo; adding a position twice or removing
	 * an absent one changes nothing.
	 */
	private final Set<Integer> selected = new HashSet<Integer>();

	public GalleryImageThumbnailAdapter(Context context, ArrayList<PhotoEntry> photos, Activity activity, GridView grid) {
		this.context = context;
		this.photos = photos;
	}

	/** Marks the photo at position as selected or not. */
	public void initTumb(boolean isSelected, int position) {
		if (isSelected) {
			selected.add(position);
		} else {
			selected.remove(position);
		}
	}

	/** Redraws the grid after a photo's selection changed. */
	public void updateItem(PhotoEntry photo) {
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null photo list reads as an empty grid.
		return photos == null ? 0 : photos.size();
	}

	@Override
	public Object getItem(int position) {
		return photos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return photos.get(position).imageId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.tumbnail_grid_item, parent, false);
		}
		ImageView image = (ImageView) convertView.findViewById(R.id.tumb_image_view);
		try {
			image.setImageBitmap(MediaUtils.decodeScaledBitmap(photos.get(position).path, 256));
		} catch (Exception e) {
			image.setImageResource(R.drawable.def_imade_tumb);
		}
		// The mask is set on every bind, because a recycled cell may still show the mask of the
		// photo it held before.
		convertView.findViewById(R.id.tumb_image_view_masc).setVisibility(selected.contains(position) ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
