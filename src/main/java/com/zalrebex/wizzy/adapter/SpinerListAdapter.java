/*
 * Shows a list of strings as rows of the menu_list_item layout, each string set on the view with
 * ID country. update copies the given list into the adapter's own list and redraws. The context
 * must be an Activity, because the constructor casts it and getView inflates through its inflater.
 */
package com.zalrebex.wizzy.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.wizzy.R;

import java.util.ArrayList;
import java.util.List;

public class SpinerListAdapter extends BaseAdapter {

    private Activity context;
    private List<String> itemList;

    public SpinerListAdapter(Context context) {
        // A context that is not an Activity makes this cast throw ClassCastException.
        this.context = (Activity) context;
        itemList = new ArrayList<String>();

    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        String text  = itemList.get(position);

        if (convertView == null) {
            LayoutInflater l=context.getLayoutInflater();
            convertView=l.inflate(R.layout.menu_list_item, null);
        }
        // A fresh holder is built and the view looked up on every call, recycled or not. The tag
        // is overwritten each time.
        SpinerListHolder listHolder = new SpinerListHolder();
        listHolder.countryText = (TextView) convertView.findViewById(R.id.country);
        listHolder.countryText.setText(text);
        convertView.setTag(listHolder);

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    static class SpinerListHolder {
        TextView countryText;

    }

    /**
     * The items are copied, so later changes to the caller's list do not show. A null list makes
     * addAll throw after the old items are already cleared.
     */
    public void update(List<String> list) {
        this.itemList.clear();
        this.itemList.addAll(list);
        notifyDataSetChanged();
    }

}
