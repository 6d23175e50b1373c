/*
 * Shows a list of countries as rows, each with its dialing code in parentheses and a shortened
 * name. The row whose ISO code equals the active country gets a visible check image. The active
 * country is read from preferences once, in the constructor.
 */
package com.zalrebex.wizzy.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.R;
import com.zalrebex.zangi.core.services.Preferences;
import com.zalrebex.zangi.core.model.country.Country;

import java.util.List;

public class CountryItemListAdapter extends ArrayAdapter<Country> {
	private LayoutInflater inflater;
	private String activeCountryIso = null;

	public CountryItemListAdapter(Context context, List<Country> objects) {
		super(context, 0, objects);

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 
		// This value is read only here, so a later change to the preference is not shown until a
		// new adapter is built.
		activeCountryIso = getConfigurationService().getString("ACTIVE_COUNTRY_ISO", "");
	}
    
    protected Preferences getConfigurationService() {
		return NotificationEngine.getInstance2().getPreferences();
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Country item = getItem(position);

		if (convertView == null)
			convertView = inflater.inflate(R.layout.country_item, null);

		ImageView choiseCountry = (ImageView) convertView.findViewById(R.id.chakc_box);

		// Both branches set the visibility because a recycled row still carries the check state of
		// the row it showed before.
		if (activeCountryIso.equals(item.getIso()))
			choiseCountry.setVisibility(View.VISIBLE);
		else
			choiseCountry.setVisibility(View.GONE);

		TextView tvZipCode = (TextView) convertView.findViewById(R.id.itemZipCode);

		// The null checks let the row layout leave out the code or name view without a crash.
		if (tvZipCode != null)
			tvZipCode.setText("(" + item.getCode() + ")");

		TextView tvName = (TextView) convertView.findViewById(R.id.itemCountry);

		if (tvName != null) {
			String countryName = item.getName();

			// Names over 20 characters keep their first 20 and get an ellipsis, so a 25-character
			// name shows as 23 characters.
			if (countryName.length() > 20)
				countryName = countryName.substring(0, 20) + "...";

			tvName.setText(countryName);
		}

		return convertView;
	}
	
}
