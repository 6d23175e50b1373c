/*
 * Backs a dialog list in which each row shows an icon and a text from two parallel arrays given to
 * the constructor. The row count comes from the titles array.
 */
package com.zalrebex.wizzy.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.wizzy.R;

public class DialerAlertDialogAdapter extends BaseAdapter {

	String[] itemTitle;
	Context mContext;
	int[] drawableId;

	/**
	 * The icon array must be at least as long as the title array, because getView indexes both by
	 * the same position.
	 */
	public DialerAlertDialogAdapter(String[] title, Context context, int[] id) {
		itemTitle = title;
		mContext = context;
		drawableId = id;
	}

	@Override
	public int getCount() {
		return itemTitle.length;
	}

	@Override
	public Object getItem(int position) {
		// No item object is offered, so callers must work from the position or the item id.
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so a click handler can index the arrays with it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
        DialerItemViewHolder holder;

        if (convertView == null) {
        	convertView = mInflater.inflate(R.layout.dialer_alert_dialog_item, null);
        	holder = new DialerItemViewHolder();
        	holder.icon = (ImageView) convertView.findViewById(R.id.icon_id);
        	holder.contactNumber = (TextView) convertView.findViewById(R.id.contact_number);
        	
        	convertView.setTag(holder);
        } else {
        	holder = (DialerItemViewHolder)convertView.getTag(); 
        }
		
		// Both views are set on every call, so a recycled row shows the current position's icon
		// and text.
		holder.icon.setImageResource(drawableId[position]);
		holder.contactNumber.setText(itemTitle[position]);

		return convertView;
	}
	
	class DialerItemViewHolder {
		ImageView icon;
		TextView contactNumber;
	}

}
