/*
 * Lists one contact's phone numbers for a dialog, choosing once in the constructor which numbers
 * to keep by the given DialogContactType. Each row then shows an icon and the number text. The
 * kept list does not change after construction: getCount, getItem and getView all index into it by
 * position, and getView reuses recycled rows through a holder stored as the view's tag.
 */
package com.zalrebex.wizzy.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.wizzy.R;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import java.util.ArrayList;
import java.util.List;

public class AledtDialogAdapter extends BaseAdapter {
	/**
	 * Starts empty so the filtering cases can add to it; the ALL case replaces it with the list
	 * returned by the contact's getNumbers().
	 */
	private List<ZangiNumber> zangiNumbers = new ArrayList<ZangiNumber>();
	Context context;
	Drawable icon;
	/**
	 * Holder for the row currently being bound; as a field it is overwritten on every getView
	 * call.
	 */
	DialogViewHolder holder;

	public enum DialogContactType {
		ALL, ZANGI_CONTACTS, NO_FAVORITES
	}

	public AledtDialogAdapter(Context contex, ZangiContact zcontact,
			DialogContactType dialogTypeAdapter) {
		this.context = contex;
		// ZANGI_CONTACTS keeps numbers whose isZangi() is true, and NO_FAVORITES keeps numbers
		// whose isFavorite() is false. For example, number A (Zangi, not favorite) and number B
		// (favorite, not Zangi) give [A] in both cases.
		switch (dialogTypeAdapter) {
		case ALL:
			zangiNumbers = zcontact.getNumbers();
			break;
		case ZANGI_CONTACTS:
			for (ZangiNumber znumber : zcontact.getNumbers()) {
				if (znumber.isZangi()) {
					zangiNumbers.add(znumber);
				}
			}
			break;

		case NO_FAVORITES:
			for (ZangiNumber znumber : zcontact.getNumbers()) {
				if (!znumber.isFavorite()) {
					zangiNumbers.add(znumber);
				}
			}
		}

	}

	@Override
	public int getCount() { // return list size
		return zangiNumbers.size();
	}

	@Override
	public Object getItem(int position) { // return current item
		return zangiNumbers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.alert_dialog_item,
					null);
			holder = new DialogViewHolder();
			// fill viewHolder
			holder.icon = (ImageView) convertView.findViewById(R.id.icon_id);
			holder.number = (TextView) convertView
					.findViewById(R.id.contact_number);
			// store holder with view
			convertView.setTag(holder);
		} else {
			holder = (DialogViewHolder) convertView.getTag();
		}
		// Both branches set the icon's visibility, so a recycled row does not keep the icon state
		// of the number it showed before.
		if (zangiNumbers.get(position).isZangi()) {
			holder.icon.setVisibility(ImageView.VISIBLE);
		} else {
			holder.icon.setVisibility(ImageView.GONE);
		}
		holder.number.setText(zangiNumbers.get(position).getNumber());
		return convertView;
	}

	class DialogViewHolder {
		ImageView icon;
		TextView number;
	}
}
