/*
 * Backs a list of favourite numbers: update replaces the whole list and redraws, and getView fills
 * a recycled or newly inflated row with the contact name and number of the item at that position.
 */
package com.zalrebex.wizzy.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.wizzy.R;
import com.zalrebex.zangi.core.model.contact.ZangiFavoriteNumber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The favourites list of the contacts tab: one row per favourite number, with the contact's name
 * and the number. Items are ZangiFavoriteNumber.
 */
public class FavoriteContactAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final List<ZangiFavoriteNumber> favorites = new ArrayList<ZangiFavoriteNumber>();

	public FavoriteContactAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * A null collection just empties the list; the entries are copied into this adapter's own
	 * list, so later changes to the caller's collection show only after the next update.
	 */
	public void update(Collection<ZangiFavoriteNumber> numbers) {
		favorites.clear();
		if (numbers != null) {
			favorites.addAll(numbers);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return favorites.size();
	}

	@Override
	public Object getItem(int position) {
		return favorites.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever update reorders or replaces the items.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.search_contact_item, parent, false);
		}
		ZangiFavoriteNumber favorite = favorites.get(position);
		((TextView) convertView.findViewById(R.id.contact_name)).setText(favorite.getContactName());
		((TextView) convertView.findViewById(R.id.contact_number)).setText(favorite.getNumber());
		return convertView;
	}
}
