/*
 * Backs a contact list, binding each contact's name, avatar and Zangi badge into recycled rows and
 * highlighting the current search key within the name. Contacts arrive through update, which keeps
 * a List as given or copies any other Collection into a new ArrayList, then notifies. The
 * two-argument update also sets the search key and clears the fling flag. Avatars load through a
 * ContactImageWorker for contacts with an external id, and getItemPosition finds a row by that id.
 */
package com.zalrebex.wizzy.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.screens.contactinfo.ContactListFragment;
import com.zalrebex.wizzy.screens.imageloader.ContactImageWorker;
import com.zalrebex.wizzy.screens.imageloader.ItemViewHolder;
import com.zalrebex.wizzy.text.BitmapUtils;
import com.zalrebex.zangi.core.model.contact.ZangiContact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ContactsAdapter extends BaseAdapter {
	private static final String TAG = ContactsAdapter.class.getCanonicalName();
	
	private List<ZangiContact> contacts = new ArrayList<ZangiContact>();
	private ContactImageWorker avatarInitialLoader = null;
	private ContactListFragment listFragment;
    private Resources res;
	private final LayoutInflater mInflater;
	private String searchKey;
	private boolean flingingScroll;
	private final Context context;

	public ContactsAdapter(ContactListFragment listFragment, Context context) {
		this.context = context;
		this.mInflater = LayoutInflater.from(this.context);
		this.listFragment = listFragment;
	    res = context.getResources();
	    avatarInitialLoader = new ContactImageWorker(context, R.drawable.chat_default_avatar);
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
		return position;
	}

	/**
	 * Scans in order and returns the first index whose non-null extId equals the argument, or -1
	 * if none does. A null argument matches nothing, because null ids are skipped and equals(null)
	 * is false.
	 */
	public int getItemPosition(Long extId) {
		for (int i = 0; i < contacts.size(); i++) {
			Long contactExtId = contacts.get(i).getExtId();
			if (contactExtId != null && contactExtId.equals(extId)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ZangiContact contact = (ZangiContact) getItem(position);

		View view = convertView;
		ItemViewHolder holder = null;
		// A recycled view with no tag leaves holder null, so a fresh row is inflated for it.
		if (view != null) {
			holder = (ItemViewHolder) view.getTag();
		}

		if (holder == null) {
			view = mInflater.inflate(R.layout.contact_list_item, null);
			holder = new ItemViewHolder();
			holder.nameText = (TextView) view.findViewById(R.id.contact_name);
			holder.avatarImage = (ImageView) view.findViewById(R.id.zangi_icon);
			// statusImage holds the avatar_icon view and avatarImage holds zangi_icon. The avatar
			// loads into statusImage, and the Zangi badge toggles avatarImage.
			holder.statusImage = (ImageView) view.findViewById(R.id.avatar_icon);
			view.setTag(holder);
		}

		// Contacts without an extId get the default avatar directly; the others go through the
		// worker, with the same default drawable passed in.
		if (contact.getExtId() != null) {
			avatarInitialLoader.loadImage(contact, holder.statusImage, R.drawable.chat_default_avatar);
		} else {
			holder.statusImage.setImageResource(R.drawable.chat_default_avatar);
		}

		if(contact.isZangi()) {
			holder.avatarImage.setVisibility(View.VISIBLE);
		} else {
			holder.avatarImage.setVisibility(View.GONE);
		}
		holder.nameText.setText(contact.getName());//name

		// With a non-empty key the name is set again as spannable text so highlightSearchKey can
		// mark the match. A null or empty key leaves the plain text set just above.
		if (searchKey != null && searchKey.length() > 0) {
			holder.nameText.setText(contact.getName(), TextView.BufferType.SPANNABLE);
			BitmapUtils.highlightSearchKey(holder.nameText, searchKey);
		}
		
	return view;
	}

	/**
	 * The fling flag is only stored and read here; the two-argument update resets it to false.
	 */
	public boolean isFlingingScroll() {
		return flingingScroll;
	}

	public void setFlingingScroll(boolean flingingScroll) {
		this.flingingScroll = flingingScroll;
	}

	public void setSearchKey(String searchKey) {
		this.searchKey = searchKey;
	}

	public void update(Collection<ZangiContact> contacts) {
		// A null collection is ignored, which keeps the current rows and skips the notify.
		if (contacts != null) {
			if (contacts instanceof List<?>) {
				this.contacts = (List<ZangiContact>) contacts;
			} else {
				this.contacts = new ArrayList<ZangiContact>(contacts.size());
				this.contacts.addAll(contacts);
			}
			notifyDataSetChanged();
		}
	}

	public void update(Collection<ZangiContact> contacts, String searchMark) {
		this.flingingScroll = false;
		this.searchKey = searchMark;
		update(contacts);
	}
}
