/*
 * Feeds a grid of smile images from SmallSmileList, using each smile's getCount value as the
 * drawable resource to show.
 */
package com.zalrebex.wizzy.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.text.SmallSmileList;

public class QuickChatSmileAdapter extends BaseAdapter {
	
	private Context mContext;
	private SmallSmileList smileList;
	
	private final LayoutInflater inflater;
	
	public QuickChatSmileAdapter(Context mContext, SmallSmileList smileList) {
        this.mContext = mContext;
        this.smileList = smileList;
        this.inflater = LayoutInflater.from(mContext);
    }

	@Override
	public int getCount() {
		return smileList.getSmiles().size();
	}

	@Override
	public Object getItem(int position) {
		return smileList.getSmile(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0, so ids cannot tell cells apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SmileViewHolder holder;
		if (convertView == null) {
			// Passing parent with false gives the cell the parent's layout params without
			// attaching it; the grid attaches it itself.
			convertView = inflater.inflate(R.layout.smile_grid_vew_item, parent, false);
			holder = new SmileViewHolder();
			holder.smileImage = (ImageView) convertView.findViewById(R.id.smile_image_view);
			convertView.setTag(holder);
		} else {
			holder = (SmileViewHolder) convertView.getTag();
		}
		// The image is set on every bind, replacing whatever a recycled cell showed.
		holder.smileImage.setImageResource(smileList.getSmile(position).getCount());
		return convertView;
	}
	
	static class SmileViewHolder {
		ImageView smileImage;
	}
}
