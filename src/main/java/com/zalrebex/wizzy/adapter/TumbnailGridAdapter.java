/*
 * Backs a grid of attachment thumbnails, one cell per ZangiMessageFile in the caller's list, which
 * the adapter edits in place. If the list holds fewer than ten entries at construction, a
 * placeholder entry with a null description is added at the end, and updateAdapter adds it back
 * when the list drops to nine. One position at a time is marked selected by showing a mask over
 * its cell.
 */
package com.zalrebex.wizzy.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalrebex.wizzy.R;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;
import com.zalrebex.zangi.core.signal.CallSession;

import java.util.ArrayList;

public class TumbnailGridAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private ArrayList<ZangiMessageFile> zangiMessageFileList;
	private int selectedPosition;
	private Context mContext;

	public TumbnailGridAdapter(Context mContext, ArrayList<ZangiMessageFile> zangiMessageFileList) {
		this.mContext = mContext;
		this.zangiMessageFileList = zangiMessageFileList;

		// The list passed in is modified directly; for example, 3 files become 4 entries, the last
		// one a placeholder.
		if (zangiMessageFileList.size() < 10) {
			ZangiMessageFile zmf = new ZangiMessageFile();
			zmf.setFileDescription(null);
			this.zangiMessageFileList.add(zmf);
		}

		inflater = LayoutInflater.from(mContext);
	}

	/**
	 * No placeholder is added back here; call updateAdapter afterwards to restore one.
	 */
	public void deleteItem(int position) {
		zangiMessageFileList.remove(position);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return zangiMessageFileList.size();
	}

	@Override
	public Object getItem(int position) {
		return zangiMessageFileList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ThumbnailViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.tumbnail_grid_item, parent, false);
			holder = new ThumbnailViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.tumb_image_view);
			holder.maskView = (ImageView) convertView.findViewById(R.id.tumb_image_view_masc);
			convertView.setTag(holder);
		} else {
			holder = (ThumbnailViewHolder) convertView.getTag();
		}

		// An entry without a thumbnail shows the choose_new_action drawable. While a call session
		// is active, the cell's image is left as it was.
		if (zangiMessageFileList.get(position).getThumbnail(mContext) != null) {
			holder.imageView.setImageBitmap(zangiMessageFileList.get(position).getThumbnail(mContext));
		} else {
			if (!CallSession.hasActiveSession()) {
				holder.imageView.setImageBitmap(BitmapFactory.decodeResource(ZangiApplication.getContext().getResources(), R.drawable.choose_new_action));
			}
		}

		// selectedPosition starts at 0, so the first cell is masked until updateItem selects
		// another one.
		if (selectedPosition == position) {
			holder.maskView.setVisibility(View.VISIBLE);
		} else {
			holder.maskView.setVisibility(View.GONE);
		}

		return convertView;
	}

	public void updateAdapter() {
		// The placeholder comes back only at exactly nine entries, for example after deleting one
		// of ten files; any other size is left as it is.
		if (zangiMessageFileList.size() == 9) {
			ZangiMessageFile zmf = new ZangiMessageFile();
			zmf.setFileDescription(null);
			zangiMessageFileList.add(zmf);
		}
		notifyDataSetChanged();
	}

	public void updateItem(int position) {
		// Selecting the same cell again skips the refresh.
		if (selectedPosition != position) {
			selectedPosition = position;
			notifyDataSetChanged();
		}
	}

	static class ThumbnailViewHolder {
		private ImageView imageView;
		private ImageView maskView;
	}
}
