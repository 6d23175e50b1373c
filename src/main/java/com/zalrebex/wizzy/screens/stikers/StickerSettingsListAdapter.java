/*
 * Backs a draggable settings list in which each row shows its DragItem's bitmap, title and a
 * checked or unchecked box image. The adapter keeps the caller's list object itself, so changes to
 * that list show up after notifyDataSetChanged, and getList returns that same object. Each row is
 * also given a DragListener bound to the item it currently shows.
 */
package com.zalrebex.wizzy.screens.stikers;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.extended.dragview.DragItem;
import com.zalrebex.wizzy.extended.dragview.DragListener;

import java.util.List;

public class StickerSettingsListAdapter extends BaseAdapter {
    private Context context;
    private List<DragItem> list;

    public StickerSettingsListAdapter(Context context, List<DragItem> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an item's id changes whenever it moves in the list.
        return position;
    }

    public List<DragItem> getList() {
        return list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        StickerSettingsListAdapter.ViewHolder holder = null;
        if (row == null) {
            // The context passed to the constructor must be an Activity or this cast throws
            // ClassCastException.
            Activity activity = (Activity) context;
            LayoutInflater inflater = activity.getLayoutInflater();
            // The row is inflated with no parent, so its root's layout parameters are not resolved
            // against the list.
            row = inflater.inflate(R.layout.settings_list_item, null);
            holder = new StickerSettingsListAdapter.ViewHolder();
            holder.itemImage = (ImageView) row.findViewById(R.id.item_image_view);
            holder.checkBox = (ImageView) row.findViewById(R.id.check_box_image);
            holder.textView = (TextView) row.findViewById(R.id.item_text_view);
            row.setTag(holder);
        } else {
            holder = (StickerSettingsListAdapter.ViewHolder) row.getTag();
        }
        holder.itemImage.setImageBitmap(list.get(position).getBitmap());
        holder.textView.setText(list.get(position).getTitle());
        if (list.get(position).isChecked()) {
            holder.checkBox.setImageResource(R.drawable.check_box_checked);
        }else {
            holder.checkBox.setImageResource(R.drawable.check_box);
        }
        // A new DragListener is set on every bind because a recycled row may now show a different
        // item; keeping the old listener would direct drags to the item the row showed before.
        row.setOnDragListener(new DragListener(list.get(position)));
        return row;
    }

    static class ViewHolder {
        ImageView itemImage;
        ImageView checkBox;
        TextView textView;
    }

}
