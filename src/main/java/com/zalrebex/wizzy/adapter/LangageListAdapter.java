/*
 * Shows LabelHolder labels in language_list_item rows from a private list that update refills and
 * then redraws. The caller's list is copied in, so later edits to it show only after another
 * update.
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
import com.zalrebex.wizzy.model.LabelHolder;

import java.util.ArrayList;
import java.util.List;

public class LangageListAdapter extends BaseAdapter {
	private Activity context;
	private List<LabelHolder> itemList;

	public LangageListAdapter(Context context) {
		this.context = (Activity) context;
		itemList = new ArrayList<LabelHolder>();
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
		// The id is the item's hashCode, so equal items share an id, and an id says nothing about
		// position.
		return itemList.get(position).hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String languageName = itemList.get(position).getLabel();
		View view = convertView;
		if (view == null) {
			LayoutInflater layoutInflater = context.getLayoutInflater();
			view = layoutInflater.inflate(R.layout.language_list_item, null);
		}

		// A fresh holder and a findViewById lookup are made on every call, even for a recycled
		// row, and the tag is overwritten each time.
		LanguageViewHolder holder = new LanguageViewHolder();
		holder.languageName = (TextView) view.findViewById(R.id.language);
		holder.languageName.setText(languageName);
		view.setTag(holder);
		
		return view;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	public void update(List<LabelHolder> itemList) {
		this.itemList.clear();
		this.itemList.addAll(itemList);
		notifyDataSetChanged();
	}

	static class LanguageViewHolder {
		TextView languageName;
	}
}
