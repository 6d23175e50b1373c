/*
 * Shows background images in a grid and marks the image whose caption matches the stored default
 * background setting. getView reads that setting again on every call, so after the setting
 * changes, a refresh moves the selection mark to the new image.
 */
package com.zalrebex.wizzy.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.model.ImageCaption;

import java.util.ArrayList;

public class BackgroundGridViewAdapter extends ArrayAdapter<ImageCaption> {
	private static final String TAG = BackgroundGridViewAdapter.class
			.getCanonicalName();
	Context context;
	int layoutResourceId;
	ArrayList<ImageCaption> data = new ArrayList<ImageCaption>();

	public BackgroundGridViewAdapter(Context context, int layoutResourceId,
			ArrayList<ImageCaption> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		BackgroundViewHolder holder = null;
		if (row == null) {
			// The context is cast to Activity to get the inflater, so this adapter needs an
			// Activity context. Passing parent with false applies the parent's layout params
			// without attaching the row.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			holder = new BackgroundViewHolder();
			holder.image = (ImageView) row.findViewById(R.id.item_image);
			holder.selectImage = (ImageView) row
					.findViewById(R.id.item_image_select);
			row.setTag(holder);
		} else {
			holder = (BackgroundViewHolder) row.getTag();
		}

		ImageCaption item = data.get(position);
		holder.image.setImageBitmap(item.getBitmap());
		// The setting falls back to the audio engine's stored value for the same key, and that
		// falls back to a002.jpg. The mark is shown when this string exactly equals the item's
		// caption; for example, caption a002.jpg is marked when neither source holds a value.
		String bg = NotificationEngine.getInstance2().getRegistrationService().getSetting(
				"DEFAULT_BACKGROUND_PATH",
				NotificationEngine.getInstance2().getAudioEngine()
						.getString("DEFAULT_BACKGROUND_PATH", "a002.jpg"));
		String caption = item.getCaption();
		if (bg.equals(caption))
			holder.selectImage.setVisibility(View.VISIBLE);
		else
			holder.selectImage.setVisibility(View.GONE);
		return row;
	}

	static class BackgroundViewHolder {
		ImageView image, selectImage;
	}

}
