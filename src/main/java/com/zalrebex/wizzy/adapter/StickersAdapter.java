/*
 * Builds the rows of a sticker picker list: each position holds a list of StickerItem, and getView
 * fills a recycled FrameLayout with one absolutely placed ImageView per item. Placement depends on
 * orientation: portrait lays out one row per position, while landscape packs two positions into
 * each even row and collapses the odd ones. The shared rowWidth field is set by the
 * orientation-specific update method before createImageView reads it, so that order must hold.
 * Tapping a sticker records it as recent through the StickerService and sends it through the
 * ChatActivity's chat fragment.
 */
package com.zalrebex.wizzy.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.screens.ChatActivity;
import com.zalrebex.wizzy.screens.imageloader.ImageWorker;
import com.zalrebex.wizzy.screens.stikers.StickerItem;
import com.zalrebex.wizzy.text.BitmapUtils;
import com.zalrebex.zangi.core.services.StickerService;
import com.zalrebex.zangi.core.model.sticker.RecentSticker;

import java.io.File;
import java.util.ArrayList;

public class StickersAdapter extends BaseAdapter {
	/**
	 * The outer list has one entry per list position; each inner list holds the stickers placed in
	 * that row.
	 */
	private ArrayList<ArrayList<StickerItem>> fileList;
	private Context mContext;
	private FragmentActivity mActivity;
	/**
	 * Decodes each sticker from disk using the passed File's absolute path; loadImage is given
	 * File objects, which processBitmap casts back.
	 */
	ImageWorker stickerMarketLoader;
	/**
	 * Width in pixels of one horizontal unit; reassigned on every getView call by the update
	 * method for the current orientation.
	 */
	private int rowWidth;
	StickerService mStickerService;

	public StickersAdapter(Context context, ArrayList<ArrayList<StickerItem>> fileList, FragmentActivity activity) {
		this.mContext = context;
		this.fileList = fileList;
		this.mActivity = activity;
		this.mStickerService = NotificationEngine.getInstance2().getNotificationService();

		stickerMarketLoader = new ImageWorker(context,true) {

			@Override
			protected Bitmap processBitmap(Object data) {
				return BitmapFactory.decodeFile(((File) data).getAbsolutePath());
			}

	
		};
		
	}

	/**
	 * Positions the view in pixels: x = rowWidth * row, y = dpToPx(40) * col, width = rowWidth *
	 * colSpan, height = dpToPx(40) * rowSpan. With rowWidth 100, row 2 and colSpan 2, the view
	 * spans x 200 to 400.
	 */
	private View createImageView(final String name, int row, final int colSpan, int col, int rowSpan) {
		ImageView imageView = new ImageView(mContext);
		final File file = new File(name);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rowWidth * colSpan, BitmapUtils.dpToPx(40) * rowSpan);
		imageView.setY(BitmapUtils.dpToPx(40) * col);
		imageView.setX(rowWidth * row);
		imageView.setLayoutParams(params);
		// A missing file leaves the view blank, but it is still clickable.
		if (file.exists()) {
			stickerMarketLoader.loadImage(file, imageView, 0);
		}
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RecentSticker recentSticker = new RecentSticker();
				recentSticker.setFile(file);
				recentSticker.setName(file.getName());
				recentSticker.setRecent(true);
				// The sticker is stored as recent before it is sent; the message is built from the
				// sticker looked up by its path. The cast to ChatActivity throws
				// ClassCastException in any other activity.
				mStickerService.addRecentSticker(recentSticker, true);
				((ChatActivity) mActivity).getChatFragment().sendSticker(mStickerService.getSticker(name).toZangiMessage(false));
			}
		});
		AnimationUtils.loadAnimation(mContext, R.anim.alpha_anim_up_after_down);
		return imageView;
	}

	private void updateLanscapeListItem(int position, StickerViewHolder holder) {
		// Reads an integer stored under this key and divides it by 8; a stored 1600 gives rowWidth
		// 200. The default 0 makes every view zero-wide.
		rowWidth = NotificationEngine.getInstance2().getConfigurationService().getInt("SCREEN_REAL_HEIGHTcom.beint.zangi.core.c.b", 0) / 8;
		// In landscape every even row also shows the following row beside it; odd rows are collapsed
		if (position % 2 == 0) {
			holder.frameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, BitmapUtils.dpToPx(160)));
			for (int i = 0; i < fileList.get(position).size(); i++) {
				holder.frameLayout.addView(createImageView(fileList.get(position).get(i).getName(), fileList.get(position).get(i).getOrder(), fileList.get(position).get(i).getPackId(), fileList.get(position).get(i).getType(), fileList.get(position).get(i).getId()));
			}
			// Items of the following row are shifted 4 units to the right through getOrder()+4.
			// The bounds check skips this step when the last position is even.
			for(int i = 0; position + 1 < fileList.size() && i < fileList.get(position+1).size(); i++){
				holder.frameLayout.addView(createImageView(fileList.get(position+1).get(i).getName(), fileList.get(position+1).get(i).getOrder()+4, fileList.get(position+1).get(i).getPackId(), fileList.get(position+1).get(i).getType(), fileList.get(position+1).get(i).getId()));
			}
			
		} else {
			holder.frameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
		}
	}

	private void updatePortrateListItem(int position, StickerViewHolder holder) {
		// Portrait uses the stored value as it is, without the division applied in landscape.
		rowWidth = NotificationEngine.getInstance2().getConfigurationService().getInt("STICKER_ROW_WIDHT.com.beint.zangi.core.c.b", 0);
		holder.frameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, BitmapUtils.dpToPx(160)));
		for (int i = 0; i < fileList.get(position).size(); i++) {
			holder.frameLayout.addView(createImageView(fileList.get(position).get(i).getName(), fileList.get(position).get(i).getOrder(), fileList.get(position).get(i).getPackId(), fileList.get(position).get(i).getType(), fileList.get(position).get(i).getId()));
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
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		StickerViewHolder holder;
		LayoutInflater inflater = LayoutInflater.from(mContext);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.stiker_list_view_item, parent, false);
			holder = new StickerViewHolder();
			holder.frameLayout = (FrameLayout) convertView.findViewById(R.id.sticker_frame_layout);
			convertView.setTag(holder);
		} else {
			holder = (StickerViewHolder) convertView.getTag();
		}
		// A recycled frame still holds the previous row's stickers, so they are cleared before new
		// views are added.
		holder.frameLayout.removeAllViews();

		// Orientation is checked on every call, so rows rebuilt after a rotation use the new
		// layout.
		if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			updateLanscapeListItem(position, holder);

		} else {
			updatePortrateListItem(position, holder);

		}

		return convertView;
	}

	private class StickerViewHolder {
		public FrameLayout frameLayout;
	}
}
