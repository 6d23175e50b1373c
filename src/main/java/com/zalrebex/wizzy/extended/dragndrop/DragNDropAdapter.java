/*
 * Backs a reorderable list of sticker buckets. Each row shows the bucket's icon file, a check box
 * for whether the bucket is shown, and a name localized from JSON. Row views are recycled through
 * a ViewHolder kept in the view tag. Shown state is read from StickerService on every bind and
 * written back there on every toggle. onDrop and onRemove change the caller's list in place
 * without notifying, so the caller must refresh the list view.
 */
package com.zalrebex.wizzy.extended.dragndrop;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.zangi.core.services.StickerService;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.model.sticker.ConversationItem;
import com.zalrebex.zangi.core.model.stickers.StickerName;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.List;
import java.util.Locale;

public final class DragNDropAdapter extends BaseAdapter implements DropListener, RemoveListener {

    private static final String TAG = DragNDropAdapter.class.getSimpleName();

    private Context mContext;

    /**
     * The list instance the caller passed in, so reorders and removals here are visible to the
     * caller.
     */
    private List<ConversationItem> bucketsList;

    private LayoutInflater mInflater;

    private StickerService zangiStickerService;

    private String languageCode;

    private ObjectMapper mapper;

    public DragNDropAdapter(final Context context, final List<ConversationItem> bucketsList) {
        mContext = context;
        this.bucketsList = bucketsList;
        mInflater = LayoutInflater.from(mContext);
        zangiStickerService = NotificationEngine.getInstance2().getNotificationService();
        // Captured once per adapter, so a locale change applies only to a newly built adapter.
        languageCode = Locale.getDefault().getLanguage();
        mapper = new ObjectMapper();
    }

    @Override
    public int getCount() {
        return bucketsList.size();
    }

    @Override
    public ConversationItem getItem(final int position) {
        return bucketsList.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // The position is used as the id, so an item's id changes when it is moved.
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View v = convertView;
        final ViewHolder holder;

        // A new row is inflated with no parent, so the layout params on the row's root are not
        // applied.
        if (v == null) {
            v = mInflater.inflate(R.layout.dragitem, null);
            holder = new ViewHolder();
            holder.groupName = (TextView) v.findViewById(R.id.group_name);
            holder.moveIcon = (ImageView) v.findViewById(R.id.move_icon);
            holder.avatar = (ImageView) v.findViewById(R.id.avatar_image);
            holder.shownStatus = (ImageView) v.findViewById(R.id.shown_status);

            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        final long bucketID = bucketsList.get(position).getBucketId();
        // The service resolves the icon path from the bucket id passed as a string.
        File image = new File(zangiStickerService.getBucketIconPath("" + bucketID));
        // When no icon file exists the avatar is cleared.
        if (image.exists()) {
            holder.avatar.setImageBitmap(BitmapFactory.decodeFile(image.getAbsolutePath()));
        } else {
            holder.avatar.setImageDrawable(null);
        }
        // The check box follows the bucket stored in the service rather than the list item. The
        // long id is narrowed to int for this lookup.
        if (zangiStickerService.getBucket((int) bucketID).isShown()) {
            holder.shownStatus.setBackgroundResource(R.drawable.check_box_checked);
        } else {
            holder.shownStatus.setBackgroundResource(R.drawable.check_box);
        }

        final ViewHolder holderRef = holder;
        // A new listener is set on every bind, so a recycled row acts on the bucket at its current
        // position.
        holder.shownStatus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                long bucketID = bucketsList.get(position).getBucketId();
                // The bucket is fetched again at click time, its shown flag is flipped, the check
                // box image is swapped, and the change is saved with updateBucket.
                final ConversationItem bucket = zangiStickerService.getBucket(bucketsList.get(position)
                        .getBucketId());
                if (bucket.isShown()) {
                    bucket.setShown(false);
                    holderRef.shownStatus.setBackgroundResource(R.drawable.check_box);
                } else {
                    holderRef.shownStatus.setBackgroundResource(R.drawable.check_box_checked);
                    bucket.setShown(true);
                }
                zangiStickerService.updateBucket(bucket);
            }
        });

        // The bucket name holds JSON that is parsed into a StickerName. The entry for the device
        // language wins, otherwise the "default" entry is used. A name that is not JSON (the market
        // stores the pack's name as the server gives it) is shown as it is.
        final String lName = bucketsList.get(position).getName();
        String localizedName;
        TypeReference<StickerName> typeReference = new TypeReference<StickerName>() {};
        try {
            StickerName sn = mapper.readValue(lName, typeReference);
            // Example: with languageCode "fr" and a map holding only "en" and "default", the
            // "default" value is shown. If neither key exists, setText receives null and the label
            // is empty.
            localizedName = (String) sn.getLocaleMap().get(languageCode);
            if (localizedName == null) {
                localizedName = (String) sn.getLocaleMap().get("default");
            }
            holder.groupName.setText(localizedName);
        } catch (Exception e) {
            // Logs an error on every bind of a row whose name does not parse.
            Logger.error(TAG, e.getMessage());
            holder.groupName.setText(lName);
        }

        return v;
    }

    @Override
    public void onDrop(final int from, final int to) {
        // Only the target index is checked, against the size before removal. Example: for [A,B,C],
        // onDrop(0,2) removes A to give [B,C], then inserts at 2 to give [B,C,A].
        if (to < bucketsList.size()) {
            final ConversationItem item = getItem(from);
            bucketsList.remove(from);
            bucketsList.add(to, item);
        }
    }

    public void onRemove(final int which) {
        // Indexes outside the list are ignored instead of throwing.
        if (which < 0 || which >= bucketsList.size()) return;
        bucketsList.remove(which);
    }

    /**
     * Holds one row's child views, stored with setTag, so findViewById runs only when a row is
     * first inflated.
     */
    static class ViewHolder {

        TextView groupName;

        ImageView moveIcon;

        ImageView avatar;

        ImageView shownStatus;
    }
}
