/*
 * Fills a grid with thumbnails, each cell showing a caption and a bitmap taken from a
 * ThumbnailEntry. Cells are built from the layout resource given to the constructor and cached in
 * a view holder stored in each cell's tag.
 */
package com.zalrebex.wizzy.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.model.ThumbnailEntry;

import java.util.ArrayList;

public class CustomGridViewAdapter extends ArrayAdapter<ThumbnailEntry> {
	Context context;
	int layoutResourceId;
	ArrayList<ThumbnailEntry> data = new ArrayList<ThumbnailEntry>();

	public CustomGridViewAdapter(Context context, int layoutResourceId,
			ArrayList<ThumbnailEntry> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		// This is the same list given to the superclass, so getCount and data.get(position) agree
		// on the entries.
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		GridItemViewHolder holder;

		if (row == null) {
			// The context must be an Activity, since it is cast to get the inflater.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			holder = new GridItemViewHolder();
			holder.itemText = (TextView) row.findViewById(R.id.item_text);
			holder.itemImage = (ImageView) row.findViewById(R.id.item_image);
			holder.mainGridLayout = (RelativeLayout) row.findViewById(R.id.main_grid_layout);
			row.setTag(holder);
		} else {
			holder = (GridItemViewHolder) row.getTag();
		}

		// Caption and bitmap are set on every call, so a reused cell never keeps the entry it
		// showed before.
		ThumbnailEntry imageItem = data.get(position);
		holder.itemText.setText(imageItem.getCaption());
		holder.itemImage.setImageBitmap(imageItem.getBitmap());

		return row;
	}

	static class GridItemViewHolder {
		TextView itemText;
		ImageView itemImage;
		RelativeLayout mainGridLayout;
		
	}
}
