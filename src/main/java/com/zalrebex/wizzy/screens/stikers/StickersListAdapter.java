/*
 * Shows the sticker store's packages, with each row holding an avatar, a name, a price or free
 * label and a status line. The avatar is decoded from disk during binding: from the installed path
 * when the StickerService holds a downloaded bucket for the package, otherwise from the market
 * path. If no market file exists yet, a download is requested instead. The status line depends on
 * whether the package is free or purchased and whether its bucket is downloaded. Binding a paid
 * package that has not been bought also writes 0 through setDefaultInt for two free-offer
 * preferences.
 */
package com.zalrebex.wizzy.screens.stikers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.R;
import com.zalrebex.zangi.core.services.StickerService;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.MediaUtils;
import com.zalrebex.zangi.core.model.sticker.ConversationItem;
import com.zalrebex.zangi.core.model.http.StickerListItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StickersListAdapter extends BaseAdapter {
    private String screenDensity;
    private Context mContext;
    private FragmentActivity mActivity;
    private ArrayList<StickerListItem> mStickersList;
    private StickerService zangiStickerService;

    public StickersListAdapter(Context mContext, FragmentActivity mActivity, ArrayList<StickerListItem> mStickersList) {
        this.mContext = mContext;
        this.mActivity = mActivity;
        this.mStickersList = mStickersList;
        // Computed once here and appended to the package id to form the avatar download key; for
        // package 12 the key is "12" followed by this suffix.
        screenDensity = MediaUtils.getDensitySuffix(mContext);
        zangiStickerService = NotificationEngine.getInstance2().getNotificationService();
    }

    @Override
    public int getCount() {
        return mStickersList.size();
    }

    @Override
    public Object getItem(int position) {
        return mStickersList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        ViewHolder holder;
        LayoutInflater vi = LayoutInflater.from(mContext);
        if (v == null) {
            v = vi.inflate(R.layout.stickers_resualt_list_item, parent, false);
            holder = new ViewHolder();
            holder.avatar = (ImageView) v.findViewById(R.id.sticker_avatar);
            holder.name = (TextView) v.findViewById(R.id.sticker_group_name);
            holder.price = (TextView) v.findViewById(R.id.sticker_group_priice);
            holder.purchasedStatus = (TextView) v.findViewById(R.id.sticker_group_purchased_status);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        final StickerListItem stickersItem = mStickersList.get(position);
        long packageId = stickersItem.getStickerPackageId();
        // The id is narrowed to int for this lookup, which keeps only its low 32 bits.
        ConversationItem mPackage = zangiStickerService.getBucket((int) packageId);
        // Downloaded packages take the avatar from the installed path, others from the download
        // path. The ImageView is cleared first, so a recycled row shows no image until a file is
        // found.
        holder.avatar.setImageDrawable(null);
        if (mPackage != null && mPackage.isDownloaded()) {
            final File file = new File(zangiStickerService.getBucketAvatarPath("" + stickersItem.getStickerPackageId()));
            if (file.exists()) {
                Bitmap bmp_2 = BitmapFactory.decodeFile(file.getAbsolutePath());
                holder.avatar.setImageBitmap(bmp_2);
            }
        } else {
            final File file_1 = new File(zangiStickerService.getMarketAvatarPath("" + stickersItem.getStickerPackageId()));
            if (file_1.exists()) {
                Bitmap bmp_2 = BitmapFactory.decodeFile(file_1.getAbsolutePath());
                holder.avatar.setImageBitmap(bmp_2);
            } else {
                String fileKey = (stickersItem.getStickerPackageId() + screenDensity);
                // A download is requested on every bind while the market file is missing, and the
                // avatar appears only on a later bind once the file exists.
                NotificationEngine.getInstance2().getNotificationService().downloadFile(fileKey, "avatar.png", "");
            }
        }
        holder.name.setText(stickersItem.getName());
        // A free package shows the free label. Its status reads "downloaded" only when a bucket
        // exists and is downloaded; otherwise the status is hidden.
        if (stickersItem.getFree()) {
            holder.price.setText(mContext.getText(R.string.free_title));
            if (zangiStickerService.getBucket(stickersItem.getStickerPackageId()) != null) {
                if (zangiStickerService.getBucket(stickersItem.getStickerPackageId()).isDownloaded()) {
                    holder.purchasedStatus.setVisibility(View.VISIBLE);
                    holder.purchasedStatus.setText(mContext.getText(R.string.downloaded_title));
                }else {
                    holder.purchasedStatus.setVisibility(View.INVISIBLE);
                }
            }else {
                holder.purchasedStatus.setVisibility(View.INVISIBLE);
            }
        } else {
            // A paid package shows its price and cleared status text. A purchased one then shows
            // "downloaded" or "purchased" depending on its bucket, while an unpurchased one keeps
            // empty text, so nothing shows even if the recycled view is still visible.
            holder.price.setText(stickersItem.getPrice());
            holder.purchasedStatus.setText("");
            if (stickersItem.getPurchased()){
                if (zangiStickerService.getBucket(stickersItem.getStickerPackageId()) != null) {
                    if (zangiStickerService.getBucket(stickersItem.getStickerPackageId()).isDownloaded()) {
                        holder.purchasedStatus.setVisibility(View.VISIBLE);
                        holder.purchasedStatus.setText(mContext.getText(R.string.downloaded_title));
                    }else {
                        holder.purchasedStatus.setVisibility(View.VISIBLE);
                        holder.purchasedStatus.setText(mContext.getText(R.string.purchased_title));
                    }
                }else {
                    holder.purchasedStatus.setVisibility(View.VISIBLE);
                    holder.purchasedStatus.setText(mContext.getText(R.string.purchased_title));
                }
            }
        }

        // This runs on every bind of a paid package that has not been purchased, writing 0 through
        // setDefaultInt for both preference keys.
        if (!stickersItem.getFree() && !stickersItem.getPurchased()) {
            NotificationEngine.getInstance2().getPreferences().setDefaultInt(AppConstants.FREE_PURCHASE_PREF, 0);
            NotificationEngine.getInstance2().getPreferences().setDefaultInt(AppConstants.FREE_MINUTES_PREF, 0);
        }
        return v;
    }

    public void update(final List<StickerListItem> items) {
        notifyDataSetChanged();
    }

    private class ViewHolder {
        public ImageView avatar;
        public TextView name;
        public TextView price;
        public TextView purchasedStatus;
    }
}
