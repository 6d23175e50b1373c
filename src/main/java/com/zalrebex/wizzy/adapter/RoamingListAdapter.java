/*
 * Shows roaming numbers as rows with a country name, the number and an icon that is visible only
 * for active entries. getView gets the country name by passing each item's getCountryName value to
 * getCountryByIso on the common storage service. For each active row it draws, it also saves that
 * row's number to configuration under ACTIV_ROAMING_NUMBER. update copies the given list into the
 * adapter's own list before redrawing.
 */
package com.zalrebex.wizzy.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.http.ZangiRoamingNumber;

import java.util.ArrayList;
import java.util.List;

public class RoamingListAdapter extends BaseAdapter {

    private Activity context;
    /**
     * Owned by the adapter. update clears it and copies the new items in, so later changes to the
     * caller's list do not show.
     */
    private List<ZangiRoamingNumber> contacts;
    private ZangiRoamingNumber item;

    public RoamingListAdapter(Context context) {
        // A context that is not an Activity makes this cast throw ClassCastException. getView
        // needs the Activity's inflater.
        this.context = (Activity) context;
        contacts = new ArrayList<ZangiRoamingNumber>();

    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The ID is the item's hashCode, so it is tied to the object rather than its position.
        return contacts.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The lookup result is dereferenced directly, so each item's value must resolve to a known
        // country.
        String text = ZangiApplication.getInstance().getZangiCommonStorageService().getCountryByIso(contacts.get(position).getCountryName()).getName();
        String code = contacts.get(position).getRoamingNumber();
        boolean isActiv = contacts.get(position).getActive();

        if (convertView == null) {
            LayoutInflater l=context.getLayoutInflater();
            convertView=l.inflate(R.layout.roaming_list_item, null);
        }
        // A fresh holder is built and its views looked up on every call, recycled or not. The tag
        // is overwritten each time.
        RoamingListHolder listHolder = new RoamingListHolder();

        listHolder.countryText = (TextView) convertView.findViewById(R.id.country);
        listHolder.countryText.setText(text);


        listHolder.zipCodeText = (TextView) convertView.findViewById(R.id.zip_code);

        listHolder.roamingNumberText = (TextView) convertView.findViewById(R.id.number);
        listHolder.roamingNumberText.setText(code);

        listHolder.statusImage = (ImageView) convertView.findViewById(R.id.image);

        if (isActiv) {
            // Remember the active roaming number
            NotificationEngine.getInstance2().getConfigurationService().putString("ACTIV_ROAMING_NUMBER", code);
            listHolder.statusImage.setVisibility(View.VISIBLE);
        }
        else {
            // GONE also removes the icon's space from the row layout.
            listHolder.statusImage.setVisibility(View.GONE);
        }

        if (listHolder.statusImage.isShown()) {


        }


        convertView.setTag(listHolder);

        return convertView;
    }
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    static class RoamingListHolder {
        TextView countryText;
        TextView zipCodeText;
        TextView roamingNumberText;
        ImageView statusImage;

    }

    /**
     * A null list makes addAll throw after the old items are already cleared.
     */
    public void update(List<ZangiRoamingNumber> list) {
        this.contacts.clear();
        this.contacts.addAll(list);
        notifyDataSetChanged();
    }


}
