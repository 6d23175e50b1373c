/*
 * Lists free-minute allowances per country from MyFreeMinutesItem. A private list is cleared,
 * refilled from the given list and redrawn by update, and each row shows the country name and the
 * minute count as text.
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
import com.zalrebex.zangi.core.model.http.MyFreeMinutesItem;

import java.util.ArrayList;
import java.util.List;

public class MyFreeMinutesListAdapter extends BaseAdapter {
	private Activity context;
	private List<MyFreeMinutesItem> itemList;

	public MyFreeMinutesListAdapter(Context context) {
		this.context = (Activity) context;
		itemList = new ArrayList<MyFreeMinutesItem>();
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
		return itemList.get(position).hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String countryName = itemList.get(position).getCountry();
		// The count is a boxed Double, so a null count fails at toString below; a value of 30
		// prints as 30.0.
		Double minutesCount = itemList.get(position).getCount();
		View view = convertView;
		if (view == null) {
			LayoutInflater layoutInflater = context.getLayoutInflater();
			view = layoutInflater.inflate(R.layout.my_free_minutes_list_item, null);
		}

		// A new holder is built and both views are looked up on every call. The tag is replaced
		// each time and is not read back in this class.
		MinutesViewHolder holder = new MinutesViewHolder();

		holder.countryName = (TextView) view.findViewById(R.id.country);
		holder.countryName.setText(countryName);

		holder.minutesText = (TextView) view.findViewById(R.id.minutes);
		holder.minutesText.setText(minutesCount.toString());

		view.setTag(holder);

		return view;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * The incoming list is copied, so the caller may reuse or change it without affecting the rows
	 * until the next update.
	 */
	public void update(List<MyFreeMinutesItem> itemList) {
		this.itemList.clear();
		this.itemList.addAll(itemList);
		notifyDataSetChanged();
	}

	static class MinutesViewHolder {
		TextView countryName;
		TextView minutesText;
	}
}
