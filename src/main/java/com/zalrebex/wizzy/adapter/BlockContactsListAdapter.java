/*
 * Renders a list of blocked entries, showing each LinkInfo's title, URL and subtitle in a recycled
 * row. The constructor stores the list reference it is given, so getCount and getView read that
 * same list.
 */
package com.zalrebex.wizzy.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.model.LinkInfo;

import java.util.ArrayList;
import java.util.List;

public class BlockContactsListAdapter extends BaseAdapter {
	
	private List<LinkInfo> zangiNumbers = new ArrayList<LinkInfo>();
	private Context mContext;
	private LayoutInflater inflater;

	public BlockContactsListAdapter(List<LinkInfo> zangiNumbers, Context context) {
		this.zangiNumbers = zangiNumbers;
		this.inflater = LayoutInflater.from(context);
		this.mContext = context;
	}

	@Override
	public int getCount() {
		return zangiNumbers.size();
	}

	@Override
	public Object getItem(int position) {
		return zangiNumbers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BlockContactViewHolder holder = null; 

		if (convertView == null) {
		    convertView = inflater.inflate(R.layout.block_contact_list_item, parent, false);
			holder = new BlockContactViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.blocked_contact_name);
			holder.number = (TextView) convertView.findViewById(R.id.blocked_contact_number);
			holder.type = (TextView) convertView.findViewById(R.id.number_type);
			convertView.setTag(holder);
		} else {
			holder = (BlockContactViewHolder) convertView.getTag();
		}

		// The title fills the name view, the URL fills the number view and the subtitle fills the
		// type view. All three are set on every bind, so a recycled row shows only the current
		// entry.
		holder.name.setText(zangiNumbers.get(position).getTitle());
		holder.number.setText(zangiNumbers.get(position).getUrl());
		holder.type.setText(zangiNumbers.get(position).getSubtitle());

		return convertView;
	}

	private class BlockContactViewHolder {
		public TextView name;
		public TextView number;
		public TextView type;
	}
}
