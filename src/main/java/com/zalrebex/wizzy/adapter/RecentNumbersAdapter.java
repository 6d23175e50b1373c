/*
 * Lists the phone numbers of one contact as disabled rows. Each row has a label, the number, a
 * badge when the number's isZangi flag is set and a star when it is a favorite. The number equal
 * to recentNumber is drawn in a highlight color and every other number in a dark default color, so
 * setRecentNumber should be called before the list redraws. update swaps in the caller's list and
 * redraws. inviteBySMS builds an SMS intent prefilled with the invitation text, choosing its form
 * by platform level.
 */
package com.zalrebex.wizzy.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.text.BitmapUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import java.util.ArrayList;
import java.util.List;

public class RecentNumbersAdapter extends BaseAdapter {

    private static final String TAG = RecentNumbersAdapter.class.getCanonicalName();
    private final LayoutInflater inflater;
    /**
     * Empty until update. After that it is the caller's own list, not a copy.
     */
    private List<ZangiNumber> zangiNumbers = new ArrayList<ZangiNumber>();
    private Context context;
    private ZangiContact zangiContact;
    private ListView listView;
    /**
     * Null until setRecentNumber is called. While it is null no row matches, because String.equals
     * returns false for null.
     */
    private String recentNumber;

    public RecentNumbersAdapter(Context context, ListView listView, ZangiContact zangiContact) {
        this.context = context;
        this.listView = listView;
        this.zangiContact = zangiContact;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return zangiNumbers.size();
    }

    @Override
    public Object getItem(int position) {
        return zangiNumbers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // The rows are display only.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecentNumbersHolder holder;
        // The four child views are looked up once per inflated row and kept in the tag for reuse.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.contact_number_info_item, parent, false);
            holder = new RecentNumbersHolder();
            holder.labelText = (TextView) convertView.findViewById(R.id.contact_number_label);
            holder.numberText = (TextView) convertView.findViewById(R.id.contact_number);
            holder.zangiIcon = (ImageView) convertView.findViewById(R.id.recent_is_zangi);
            holder.favoriteIcon = (ImageView) convertView.findViewById(R.id.recent_is_favorite);
            convertView.setTag(holder);
        } else {
            holder = (RecentNumbersHolder) convertView.getTag();
        }

        // Each number must have a non-null getNumber, since it is set as text and used as the
        // receiver of equals below.
        ZangiNumber zangiNumber = zangiNumbers.get(position);

        holder.labelText.setText(BitmapUtils.getNumberLabel(zangiNumber.getLabel(), context));
        holder.numberText.setText(zangiNumber.getNumber());

        if (zangiContact != null && zangiContact.getExtId() != null && zangiContact.isZangi()) {}
        // Visibility is set in both branches because rows are recycled. INVISIBLE keeps the
        // badge's space, so numbers stay aligned whether or not the badge shows.
        if (zangiNumbers.get(position).isZangi()) {
            holder.zangiIcon.setVisibility(View.VISIBLE);

        } else {
            holder.zangiIcon.setVisibility(View.INVISIBLE);
        }

        if (zangiNumbers.get(position).isFavorite()) {
            holder.favoriteIcon.setBackgroundResource(R.drawable.favorite_star);
        } else {
            // Resource 0 clears the background, so a recycled row drops a star left from its
            // previous number.
            holder.favoriteIcon.setBackgroundResource(0);
        }

        // The number of the recent call is highlighted
        if (zangiNumber.getNumber().equals(recentNumber)) {
            holder.numberText.setTextColor(Color.parseColor("#f26921"));
        } else {
            holder.numberText.setTextColor(Color.parseColor("#333333"));
        }


        holder.numberText.getText().toString();
        return convertView;
    }


    public void update(List<ZangiNumber> numbers) {
        zangiNumbers = numbers;
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    protected void inviteBySMS(String number) {
        Intent smsIntent;
        // On API 19 and later the intent is SENDTO with an smsto: URI. The number is URI-encoded
        // so characters such as '+' or spaces survive. Older levels use VIEW with the MMS/SMS
        // directory MIME type and pass the number in the address extra.
        if (Build.VERSION.SDK_INT >= 19) { // At least KitKat
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context);
            Uri uri = Uri.parse("smsto:" + Uri.encode(number));
            smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
            smsIntent.putExtra("sms_body", context.getText(R.string.invitation_email_text));
            // getDefaultSmsPackage returns null when no default SMS app is set. The intent is then
            // left unpinned and the system picks a handler.
            if (defaultSmsPackageName != null) {
                smsIntent.setPackage(defaultSmsPackageName);
            }
        } else {
            smsIntent = new Intent(Intent.ACTION_VIEW);
            smsIntent.setType("vnd.android-dir/mms-sms");
            smsIntent.putExtra("address", number);
            smsIntent.putExtra("sms_body", context.getText(R.string.invitation_email_text));
        }

        // A failure to start the activity, such as no app handling the intent, is logged instead
        // of propagating to the caller.
        try {
            context.startActivity(smsIntent);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
        }
    }

    public void setZangiContact(ZangiContact zangiContact) {
        this.zangiContact = zangiContact;
    }

    public void setRecentNumber(String recentNumber) {
        this.recentNumber = recentNumber;
    }

    /**
     * Caches a row's views so getView skips findViewById on recycled rows.
     */
    private class RecentNumbersHolder {
        public TextView labelText;
        public TextView numberText;
        public ImageView zangiIcon;
        public ImageView favoriteIcon;
    }
}
