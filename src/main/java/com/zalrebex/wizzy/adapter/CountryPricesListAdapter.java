/*
 * Lists call prices per destination and filters them by dialing-code prefix. getFilter searches
 * mOriginalValues and publishes the matches into countryPricesListItems. getCount, getItem and
 * getView read only that displayed list, so every filter pass changes what the list shows. Prices
 * are multiplied by the currency rate given to the constructor and shown with its currency code.
 */
package com.zalrebex.wizzy.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.R;
import com.zalrebex.zangi.core.model.http.CountryPricesListItem;

import java.util.ArrayList;
import java.util.List;

public class CountryPricesListAdapter extends BaseAdapter implements Filterable{

	private List<CountryPricesListItem> countryPricesListItems = new ArrayList<CountryPricesListItem>();
	/**
	 * The master list that every filter pass searches. The displayed list is swapped for filter
	 * results but this one is kept.
	 */
	private List<CountryPricesListItem> mOriginalValues = new ArrayList<CountryPricesListItem>(); // Original Values
    private LayoutInflater inflater;
    private Context mContext;
    private String currencyCode;
    private double currencyRate;

    public CountryPricesListAdapter(List<CountryPricesListItem> countryPricesListItems,
    		Context mContext,double curencyRate,String currencyName) {
    	// Both fields start as the same list object, so until a filter publishes, the shown list
    	// and the master list are one list.
    	this.mOriginalValues = countryPricesListItems;
    	this.countryPricesListItems = countryPricesListItems;
        inflater = LayoutInflater.from(mContext);
        this.mContext = mContext;
        currencyRate = curencyRate;
        currencyCode = currencyName;
    }
    
	@Override
	public int getCount() {
		return countryPricesListItems.size();
	}

    @Override
    public Filter getFilter() {
        return new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // On an empty constraint this is the master list itself; otherwise it is a fresh
                // list of matches.
                countryPricesListItems = (ArrayList<CountryPricesListItem>) results.values; // has the filtered
                // values
                notifyDataSetChanged();  // notifies the data with new filtered values
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();        // Holds the results of a filtering operation in values
                ArrayList<CountryPricesListItem> FilteredArrList = new ArrayList<CountryPricesListItem>();

                // The master list is rebuilt from the shown list only when it is null, which can
                // happen only if the constructor was given null.
                if (mOriginalValues == null) {
                    mOriginalValues = new ArrayList<CountryPricesListItem>(countryPricesListItems); // saves the original data in mOriginalValues
                }

                /********
                 *
                 *  If constraint(CharSequence that is received) is null returns the mOriginalValues(Original) values
                 *  else does the Filtering and returns FilteredArrList(Filtered)
                 *
                 ********/
                if (constraint == null || constraint.length() == 0) {
                    // set the Original result to return
                    results.count = mOriginalValues.size();
                    results.values = mOriginalValues;
                    FilteredArrList.addAll(mOriginalValues);
                    
                } else {
                	
                    // Lowercasing both sides makes the prefix test ignore case. It matches on the
                    // code only, so "3" keeps codes "374" and "33" but not "43".
                    constraint = constraint.toString().toLowerCase();
                   
                    for (int i = 0; i < mOriginalValues.size(); i++) {
                        String data = mOriginalValues.get(i).getCode();
                        if (data.toLowerCase().startsWith(constraint.toString())) {
                            FilteredArrList.add(mOriginalValues.get(i));
                        }
                    }
                    // If no code starts with the typed text, a stored zip-code preference is put
                    // in front and the search runs again. For example, stored "1" and typed "20"
                    // search for "120".
                    if(FilteredArrList.size() == 0){
                     
                    	String filterString = NotificationEngine.getInstance2().getPreferences().getString("CHOOSEN_COUNRTY_ZIP_CODEcom.beint.zangi.core.c.b", "");
    					String newZipCode = filterString+constraint;

    					constraint = newZipCode.toString().toLowerCase();
    					
    					for (int i = 0; i < mOriginalValues.size(); i++) {
    						
    						String number = mOriginalValues.get(i).getCode();
    						
    						if (number.toLowerCase().startsWith(constraint.toString())) {
    							FilteredArrList.add(mOriginalValues.get(i));
    						}
    					}
                    }
                    // set the Filtered result to return
                    results.count = FilteredArrList.size();
                    results.values = FilteredArrList;
                }
                return results;
            }
        };
    }

	@Override
	public CountryPricesListItem getItem(int position) {
		return countryPricesListItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so list code cannot tell rows apart by id.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// The holder keeps the three text views in the row's tag, so a recycled row skips
		// findViewById.
		CountryPriceViewHolder holder;

		if (convertView == null) {
			
			convertView = inflater.inflate(R.layout.country_prices_list, parent,false);
			
			holder = new CountryPriceViewHolder();
			
			holder.operatorName = (TextView) convertView.findViewById(R.id.country_operator_name);
			holder.phoneCode = (TextView) convertView.findViewById(R.id.country_phone_code);
			holder.priceText = (TextView) convertView.findViewById(R.id.country_number_prise);
			
			convertView.setTag(holder);
		} 
		else
			holder = (CountryPriceViewHolder) convertView.getTag();
		
		holder.operatorName.setText(countryPricesListItems.get(position).getDestination());
		holder.phoneCode.setText("+"+countryPricesListItems.get(position).getCode());
		
		// The price is converted and rounded to two decimals: 0.05 at rate 400 gives "20.00".
		// String.format uses the default locale, so the decimal separator may be a comma.
		String countryNumberPrice = String.format("%.2f", countryPricesListItems.get(position).getPrice()*currencyRate);
		// The shown text is the price, a space, the currency code and then the value_minute string
		// resource.
		holder.priceText.setText(countryNumberPrice+" "+currencyCode+mContext.getString(R.string.value_minute));
		
		return convertView;
	}
	
	private class CountryPriceViewHolder {
		public TextView operatorName;
		public TextView phoneCode;
		public TextView priceText;
	}
}
