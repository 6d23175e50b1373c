/*
 * Shows contact search results, each with an avatar, a badge when the contact's first number has
 * its isZangi flag set, the name and a display number, and highlights the current search key in
 * the name. It extends ContactsAdapter but keeps its own results list, which the two update
 * overloads fill. The two-argument update stores the key and clears the fling flag before
 * delegating. Avatars load through a ContactImageWorker keyed by the contact's external ID, with a
 * default drawable.
 */
package com.zalrebex.wizzy.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.text.BitmapUtils;
import com.zalrebex.wizzy.screens.imageloader.ContactImageWorker;
import com.zalrebex.wizzy.screens.imageloader.ItemViewHolder;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SearchContactAdapter  extends  ContactsAdapter {

    /**
     * Exposed through isFlingingScroll and setFlingingScroll. Reset to false whenever update is
     * called with a search key.
     */
    private boolean flingingScroll;

    /**
     * Filled by copy in update, so the caller's collection can change later without affecting the
     * rows.
     */
    private List<ZangiContact> contacts = new ArrayList<ZangiContact>();
    private com.zalrebex.wizzy.screens.contactinfo.ContactListFragment listFragment;
    final private Context context;
    /**
     * Null or empty means the name is shown without highlighting.
     */
    private String searchKey;
    private final LayoutInflater mInflater;
    private ContactImageWorker avatarInitialLoader = null;

    public SearchContactAdapter(com.zalrebex.wizzy.screens.contactinfo.ContactListFragment listFragment, Context context) {
        super(listFragment, context);

        this.context = context;

        mInflater = LayoutInflater.from(this.context);
        this.listFragment = listFragment;

        avatarInitialLoader = new ContactImageWorker(context, R.drawable.chat_default_avatar);
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts == null ? null : contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder = null;
        View view = convertView;
        // A recycled view whose tag is null is handled like no view, and a new row is inflated.
        if(view != null) {
            holder = (ItemViewHolder) view.getTag();
        }
        if (holder == null) {
            view = mInflater.inflate(R.layout.search_contact_item, parent, false);

            holder = new ItemViewHolder();
            // The holder fields map to views by the IDs shown here: statusImage is the avatar_icon
            // view that receives the avatar, and avatarImage is the zangi_icon view used as the
            // badge.
            holder.nameText = (TextView) view.findViewById(R.id.contact_name);
            holder.avatarImage = (ImageView) view.findViewById(R.id.zangi_icon);
            holder.statusImage = (ImageView) view.findViewById(R.id.avatar_icon);
            holder.timeText = (TextView) view.findViewById(R.id.contact_number);
            view.setTag(holder);
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
        ZangiContact contact = (ZangiContact) getItem(position);

        if (contact == null) {
            holder.avatarImage.setVisibility(View.GONE);
        } else {
        {

            // The avatar is loaded by the contact's external ID into the avatar_icon view, with
            // chat_default_avatar passed as the default drawable.
            avatarInitialLoader.loadImage(contact.getExtId(), holder.statusImage, R.drawable.chat_default_avatar);

            // Only the first number decides the badge. A contact with no numbers gets no badge.
            if (!contact.getNumbers().isEmpty() && ((ZangiNumber) contact.getNumbers().get(0)).isZangi()) {
                holder.avatarImage.setVisibility(View.VISIBLE);
            }
            else {
                holder.avatarImage.setVisibility(View.GONE);
            }
            // The name is first set as plain text. When a key is present, it is set again as
            // SPANNABLE so that highlightSearchKey can add spans to the text the view holds.
            holder.nameText.setText(contact.getName());
            holder.timeText.setText(contact.getDisplayNumber());
            if (searchKey != null && searchKey.length() > 0) {
                holder.nameText.setText(contact.getName(), TextView.BufferType.SPANNABLE);
                BitmapUtils.highlightSearchKey(holder.nameText, searchKey);
            }
        }
        }

        return view;
    }

    @Override
    public boolean isFlingingScroll() {
        return flingingScroll;
    }

    @Override
    public void setFlingingScroll(boolean f) {
        flingingScroll = f;
    }

    public void setListFragment(com.zalrebex.wizzy.screens.contactinfo.ContactListFragment listFragment) {
        this.listFragment = listFragment;
    }

    @Override
    public void update(Collection<ZangiContact> searchResults) {
        // A null collection is ignored, so the list and the view keep the previous results.
        if (searchResults != null) {
            contacts.clear();
            contacts.addAll(searchResults);
            notifyDataSetChanged();
        }
    }

    @Override
    public void update(Collection<ZangiContact> searchResultContacts, String searchKey) {
        // The flag and the key are set before delegating, so the redraw started in update uses the
        // new key. With a null collection the key is still stored, but no redraw happens.
        flingingScroll = false;
        this.searchKey = searchKey;
        update(searchResultContacts);
    }
}
