/*
 * Shows NamedItem entries as single-line rows of their names, reusing rows through a holder kept
 * in the tag. update replaces the contents with a copy of the given collection and redraws.
 */
package com.zalrebex.wizzy.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.model.NamedItem;

import java.util.ArrayList;
import java.util.Collection;

public class ServersListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<NamedItem> serversNames;

    public ServersListAdapter(Context context) {
        this.context = context;
        serversNames = new ArrayList<NamedItem>();
    }

    @Override
    public int getCount() {
        return serversNames.size();
    }

    @Override
    public Object getItem(int position) {
        return serversNames.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A LayoutInflater is obtained from the stored context on each call.
        LayoutInflater inflater = LayoutInflater.from(context);

        ServersListHolder listHolder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.server_list_item, parent, false);
            listHolder = new ServersListHolder();
            listHolder.serverText = (TextView) convertView.findViewById(R.id.server_text_view);
            convertView.setTag(listHolder);
        } else {
            listHolder = (ServersListHolder) convertView.getTag();
        }

        listHolder.serverText.setText(serversNames.get(position).getName());

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public void update(Collection<NamedItem> list) {
        // Both branches leave an empty list before the copy, so update replaces the contents
        // rather than appending.
        if (serversNames == null) {
            serversNames = new ArrayList<NamedItem>();
        } else {
            serversNames.clear();
        }

        // Copies the elements, so later changes to the caller's collection do not show. A null
        // collection throws here.
        serversNames.addAll(list);
        notifyDataSetChanged();
    }

    private class ServersListHolder {
        public TextView serverText;
    }

}
