/*
 * Shows calling-rate countries with a flag, a name and a "+code", and filters them by prefix.
 * mOriginalValues holds the full set and ratesListItemArrayList holds the rows on screen. The
 * filter builds a subset from the full set on a worker thread, and publishResults swaps it in on
 * the UI thread. Flags are read from the app's assets on each bind, named by the country code
 * resolved from the description.
 */
package com.zalrebex.wizzy.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.ZangiMainApplication;
import com.zalrebex.zangi.core.model.country.CountryCodeResolver;
import com.zalrebex.zangi.core.model.http.RatesListItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class RateCountryAdapter extends BaseAdapter implements Filterable {
	private List<RatesListItem> ratesListItemArrayList = new ArrayList<RatesListItem>();
	private List<RatesListItem> mOriginalValues = new ArrayList<RatesListItem>();
	private LayoutInflater inflater;
	private Context mContext;

	public RateCountryAdapter(List<RatesListItem> ratesList, Context mContext) {
		// Both fields start as the same list object, so until a filter result is published the
		// shown rows are exactly the caller's list.
		this.mOriginalValues = ratesList;
		this.ratesListItemArrayList = ratesList;
		this.inflater = LayoutInflater.from(mContext);
		this.mContext = mContext;
	}

	@Override
	public int getCount() {
		return ratesListItemArrayList.size();
	}

	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {

				// Swapping the reference rather than editing the list leaves mOriginalValues whole
				// for the next query.
				ratesListItemArrayList = (ArrayList<RatesListItem>) results.values;
				notifyDataSetChanged();

			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				ArrayList<RatesListItem> FilteredArrayNames = new ArrayList<RatesListItem>();

				// Only when no full set exists does the current display list become it, copied so
				// later swaps do not change it.
				if (mOriginalValues == null) {
					mOriginalValues = new ArrayList<RatesListItem>(ratesListItemArrayList); // saves
																								// the
																								// original
																								// data
																								// in
																								// mOriginalValues
				}

				// A null or empty query returns the full set itself, restoring every row.
				if (constraint == null || constraint.length() == 0) {
					results.count = mOriginalValues.size();
					results.values = mOriginalValues;
				} else {
					constraint = constraint.toString().toLowerCase();
					for (int i = 0; i < mOriginalValues.size(); i++) {
						String data = mOriginalValues.get(i).getDescription();
						String code = mOriginalValues.get(i).getPhoneCode();
						// The lowercased query is tested as a prefix of the name, then of the
						// phone code, and the else-if adds each item at most once. Example: "ar"
						// keeps "Argentina", and "37" keeps an item with code "374".
						if (data.toLowerCase().startsWith(constraint.toString())) {
							FilteredArrayNames.add(mOriginalValues.get(i));
						} else if(code.toLowerCase().startsWith(constraint.toString())){
							FilteredArrayNames.add(mOriginalValues.get(i));
						}
					}
					results.count = FilteredArrayNames.size();
					results.values = FilteredArrayNames;
				}
				return results;
			}
		};
		return filter;
	}

	@Override
	public RatesListItem getItem(int i) {
		return ratesListItemArrayList.get(i);
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewgroup) {
		CountryViewHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.country_rate_lint_item, viewgroup, false);
			holder = new CountryViewHolder();
			holder.flagImage = (ImageView) view.findViewById(R.id.flag_image);
			holder.countryName = (TextView) view.findViewById(R.id.country_name);
			holder.geoCodeText = (TextView) view.findViewById(R.id.geo_code_text);
			view.setTag(holder);
		} else {
			holder = (CountryViewHolder) view.getTag();
		}
		String description = ratesListItemArrayList.get(i).getDescription();
		// The resolved code, lowercased, names the flag asset: a code of "XY" opens flags/xy.png.
		String gCode = CountryCodeResolver.getInstance().getCountryCode(description);
		InputStream s = null;
		Bitmap image = null;
		AssetManager am = ZangiMainApplication.getContext().getAssets();
		try {
			s = am.open("flags/" + gCode.toLowerCase() + ".png");
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Any failure to open or decode leaves image null, and setting a null bitmap clears the
		// view, so a recycled row does not keep another country's flag.
		try {
			image = BitmapFactory.decodeStream(s);
		} catch (Exception e) {
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (IOException e) {
				}
			}
		}
		holder.flagImage.setImageBitmap(image);
		holder.countryName.setText(ratesListItemArrayList.get(i).getDescription());
		// A leading plus is added for display: a code of 374 shows as +374.
		holder.geoCodeText.setText("+" + ratesListItemArrayList.get(i).getPhoneCode());

		return view;
	}

	private class CountryViewHolder {
		public ImageView flagImage;
		public TextView countryName;
		public TextView geoCodeText;
	}
}
