/*
 * Shows ShareItem titles and URLs in checkable rows and writes each checkbox change back into the
 * item's selected flag, so the list itself holds the selection. The checkbox tag carries the
 * position of the item the row currently shows.
 */
package com.zalrebex.wizzy.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.model.ShareItem;

import java.util.List;

public class MultiSelectListAdapter extends ArrayAdapter<ShareItem> {
	
	private List<ShareItem> list;
	private LayoutInflater inflator;

	public MultiSelectListAdapter(Activity activity, List<ShareItem> list) {
	    super(activity, R.layout.multi_select_list_item, list);
	    this.list = list;
	    this.inflator = activity.getLayoutInflater();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		MultiSelectViewHolder viewHolder;
		if (null == convertView) {
			convertView = inflator.inflate(R.layout.multi_select_list_item, null);

			viewHolder = new MultiSelectViewHolder();
			viewHolder.contactName = (TextView) convertView.findViewById(R.id.contact_name);
			viewHolder.contactNumber = (TextView) convertView.findViewById(R.id.contact_number);
			viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
			// The listener is attached once per inflated row and finds its item through the
			// checkbox tag, so a recycled row writes to whichever position it was last bound to.
			viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					int getPosition = (Integer) buttonView.getTag();
					list.get(getPosition).setSelected(buttonView.isChecked());
				}
			});

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (MultiSelectViewHolder) convertView.getTag();
		}
		

		// The tag must be set before setChecked, because setChecked fires the listener. With the
		// old tag still in place, binding item 7 into a row last used for item 2 would copy item
		// 7's flag into item 2.
		viewHolder.checkBox.setTag(position);
		viewHolder.contactName.setText(list.get(position).getTitle());
		viewHolder.contactNumber.setText(list.get(position).getUrl());
		viewHolder.checkBox.setChecked(list.get(position).getSelected());
		
		return convertView;
	}

	static class MultiSelectViewHolder {
		protected TextView contactName;
		protected TextView contactNumber;
		protected CheckBox checkBox;
	}
}
