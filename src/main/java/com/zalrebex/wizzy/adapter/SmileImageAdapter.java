/*
 * Fills a grid with smile images from a SmileList, with one ImageView per cell reused through a
 * holder in the tag. The count and the items are read from the SmileList on every call, so after a
 * redraw the grid follows that list's current contents.
 */
package com.zalrebex.wizzy.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.text.SmileList;

public class SmileImageAdapter extends BaseAdapter {

    private final LayoutInflater inflater;

    private Context mContext;
    private SmileList smileList;

    public SmileImageAdapter(Context context, SmileList smList) {
        this.mContext = context;
        this.smileList = smList;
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
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        SmileImageHolder holder;

        if (view == null) {
            view = inflater.inflate(R.layout.smile_grid_vew_item, parent, false);
            holder = new SmileImageHolder();
            holder.smileView = (ImageView) view.findViewById(R.id.smile_image_view);
            view.setTag(holder);
        } else {
            holder = (SmileImageHolder) view.getTag();
        }

        // The smile's getCount value is passed to setImageResource, so it must be a valid drawable
        // resource ID.
        holder.smileView.setImageResource(smileList.getSmile(position).getCount());

        return view;
    }

    /**
     * Caches the cell's ImageView so recycled cells skip findViewById.
     */
    static class SmileImageHolder {
        ImageView smileView;
    }
}
