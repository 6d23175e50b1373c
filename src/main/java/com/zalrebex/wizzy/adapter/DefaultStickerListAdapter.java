/*
 * Lays out rows of stickers inside a FrameLayout. Each sticker is placed by absolute x and y and
 * sized from its BannerInfo grid values. getView clears the recycled frame and picks a layout by
 * screen orientation. Each update method sets the shared rowWidth before it calls createImageView,
 * which reads rowWidth for every sticker. A tapped sticker is saved as recent and sent through
 * ChatActivity's chat fragment.
 */
package com.zalrebex.wizzy.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.screens.ChatActivity;
import com.zalrebex.wizzy.screens.imageloader.AssetStickerLoader;
import com.zalrebex.wizzy.screens.stikers.BannerInfo;
import com.zalrebex.wizzy.text.BitmapUtils;
import com.zalrebex.zangi.core.model.sticker.RecentSticker;

import java.util.ArrayList;

public class DefaultStickerListAdapter extends BaseAdapter {
	
	private Context mContext;
	/**
	 * Each inner list is one row of stickers with their grid placement.
	 */
	private ArrayList<ArrayList<BannerInfo>> fileList;
	private FragmentActivity mActivity;
	/**
	 * The pixel width of one grid column. It is set by the orientation-specific update method on
	 * every getView call.
	 */
	private int rowWidth;
	
	AssetStickerLoader stickerLoader;

	public DefaultStickerListAdapter(Context mContext, ArrayList<ArrayList<BannerInfo>> fileList, FragmentActivity activity) {
		this.mContext = mContext;
		this.fileList = fileList;
		this.mActivity = activity;
		
		this.stickerLoader = new AssetStickerLoader(mContext);
	}
		
	private View createImageView(final String filePath, int id, int position, int count, int duration){
		ImageView imageview = new ImageView(mContext);
		
		// position gives the width in columns and duration the height in 40dp units. With rowWidth
		// 100 and position 1, duration 2, the view is 100px by 80dp.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((rowWidth * position), (BitmapUtils.dpToPx(40) * duration));
		
		// count is the row index and id the column index, so count 1 and id 2 place the sticker at
		// y 40dp and x 200px.
		imageview.setY(BitmapUtils.dpToPx(40) * count);
		imageview.setX(rowWidth * id);
		imageview.setLayoutParams(params);
		
		stickerLoader.loadImage(filePath, imageview, 0);
		
		imageview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RecentSticker recentSticker = new RecentSticker();
				recentSticker.setFilePath(filePath);
				recentSticker.setSent(false);
				
				// The sticker is recorded as recent and not yet sent before the send call. The
				// cast needs mActivity to be a ChatActivity.
				NotificationEngine.getInstance2().getStickerService().addRecentSticker(recentSticker, false);
				
				((ChatActivity) mActivity).getChatFragment().sendSticker(filePath);
			}
		});
		
		return imageview;
	}
	
	private void updateLanscapeListItem(int position, StickerRowViewHolder holder) {
		// In landscape a column is one eighth of the stored real-height preference, since two rows
		// of four columns share one line.
		rowWidth = NotificationEngine.getInstance2().getPreferences().getInt("SCREEN_REAL_HEIGHTcom.beint.zangi.core.c.b", 0) / 8;
		
		// An even position draws its own row and the next row side by side, so it needs a row at
		// position + 1. An odd position collapses to height 0 because its stickers were already
		// drawn with the even row before it.
		if (position % 2 == 0){
			holder.frameLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, BitmapUtils.dpToPx(160)));
			
			for(int j = 0; j < fileList.get(position).size(); j++){
				holder.frameLayout.addView(createImageView(fileList.get(position).get(j).getFilePath(), fileList.get(position).get(j).getId(), fileList.get(position).get(j).getPosition(), fileList.get(position).get(j).getCount(), fileList.get(position).get(j).getDuration()));
			}
			
			for(int j = 0; j < fileList.get(position + 1).size(); j++){
				// Adding 4 to the column index shifts the second row's stickers into columns 4 to
				// 7.
				holder.frameLayout.addView(createImageView(fileList.get(position + 1).get(j).getFilePath(), fileList.get(position + 1).get(j).getId() + 4, fileList.get(position + 1).get(j).getPosition(), fileList.get(position + 1).get(j).getCount(), fileList.get(position + 1).get(j).getDuration()));
			}
		} else {
			holder.frameLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		}
		
	}
	
	private void updatePortrateListItem(int position, StickerRowViewHolder holder){
		// In portrait each list item draws one row, with the column width taken from a stored
		// preference.
		rowWidth = NotificationEngine.getInstance2().getPreferences().getInt("STICKER_ROW_WIDHT.com.beint.zangi.core.c.b", 0);
		
		holder.frameLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, BitmapUtils.dpToPx(160)));
		
		for(int j = 0 ; j < fileList.get(position).size(); j++){
			holder.frameLayout.addView(createImageView(fileList.get(position).get(j).getFilePath(), fileList.get(position).get(j).getId(), fileList.get(position).get(j).getPosition(), fileList.get(position).get(j).getCount(), fileList.get(position).get(j).getDuration()));
		}
	}
	
	@Override
	public int getCount() {
		return fileList.size();
	}

	@Override
	public Object getItem(int position) {
		return fileList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		
		StickerRowViewHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.def_sticker_item, parent, false);
			holder = new StickerRowViewHolder();
			holder.frameLayout = (FrameLayout) convertView.findViewById(R.id.def_sticker_frame_layout);
			convertView.setTag(holder);
		} 
		else
			holder = (StickerRowViewHolder) convertView.getTag();
		
		// A recycled frame still holds the previous row's stickers, and the update methods only
		// add views, so they are removed first.
		holder.frameLayout.removeAllViews();
		
		if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			updateLanscapeListItem(position, holder);
		} else {
			updatePortrateListItem(position, holder);
		}
		
		holder.frameLayout.invalidate();
		
		return convertView;	
	}

	@Override
    public int getViewTypeCount() {
        return 1;
    }

	
	private class StickerRowViewHolder {
		public FrameLayout frameLayout;
	}

}
