/*
 * Binds a list of ContactDetails to invite_list_item rows, each showing a name and the contact's
 * email. A view holder cached in the row's tag spares repeated view lookups when the ListView
 * recycles rows.
 */
package com.zalrebex.wizzy.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.model.ContactDetails;

import java.util.List;

public class InviteContactListAdapter extends ArrayAdapter<ContactDetails> {
	
	private List<ContactDetails> list;
	private LayoutInflater inflator;

	public InviteContactListAdapter(Activity activity, List<ContactDetails> list) {
	    super(activity, R.layout.invite_list_item, list);
	    this.list = list;
	    this.inflator = activity.getLayoutInflater();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ContactViewHolder viewHolder = null;
		if (null == convertView) {
			convertView = inflator.inflate(R.layout.invite_list_item, null);

			viewHolder = new ContactViewHolder();
			viewHolder.contactName = (TextView) convertView.findViewById(R.id.contact_name);
			viewHolder.contactNumber = (TextView) convertView.findViewById(R.id.contact_number);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ContactViewHolder) convertView.getTag();
		}
		
		// Both text fields are rewritten on every call, since a recycled row still holds the
		// previous item's text.
		viewHolder.contactName.setText(list.get(position).getName());
		// The second text view is filled from getEmail.
		viewHolder.contactNumber.setText(list.get(position).getEmail());
		
		return convertView;
	}

	static class ContactViewHolder {
		protected TextView contactName;
		protected TextView contactNumber;
	}
}
