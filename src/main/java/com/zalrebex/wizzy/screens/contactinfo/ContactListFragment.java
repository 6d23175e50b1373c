/*
 * Shows phone contacts in a list, with an adapter that is built once and filled by one of three
 * background loaders. On creation it sizes the avatar image loader from the theme's preferred list
 * row height, then builds the adapter. After the view is created it attaches the row click
 * listener, and after the activity is created it attaches a scroll listener that pauses avatar
 * loading during flings. Each loader holds only weak references to the contact service and adapter
 * and pushes its list into the adapter on the main thread.
 */
package com.zalrebex.wizzy.screens.contactinfo;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.ZangiMainApplication;
import com.zalrebex.wizzy.adapter.ContactsAdapter;
import com.zalrebex.wizzy.voice.ActivityNavigator;
import com.zalrebex.wizzy.screens.BaseFragmentActivity;
import com.zalrebex.wizzy.screens.imageloader.AvatarImageLoader;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.services.ContactService;

import java.lang.ref.WeakReference;
import java.util.List;

public class ContactListFragment extends ListFragment {

	private static final String TAG = ContactListFragment.class
			.getSimpleName();
	
	private boolean selectionMode;
	public ContactsAdapter adapter;
	private AvatarImageLoader imageLoader;
	private boolean showAll = false;
	
	
	/**
	 * Resolves the theme's preferred list item height and converts it to pixels with the display
	 * metrics; the result is passed to the avatar loader in onCreate, so it needs an attached
	 * activity.
	 */
	private int getListItemHeight() {
		TypedValue tv = new TypedValue();
		try {
            getActivity().getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, tv, true);
        } catch (Exception e) {
            getActivity().getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, tv, true);
        }
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return (int) tv.getDimension(metrics);
	}

	private ContactService getContactsManager() {
		return ((NotificationEngine) NotificationEngine.getInstance2())
				.getContactService();
	}
	
	private ActivityNavigator getNavigator() {
		return ((NotificationEngine) NotificationEngine.getInstance2())
				.getCallStateHelper();
	}
	
	/**
	 * Used in non-selection mode to open the contact details screen, passing the tapped contact's
	 * ext id as an intent extra; in selection mode a tap does nothing here. The field is read only
	 * in onViewCreated, so a replacement set through setItemClickListener after that point is not
	 * attached to the list.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
			ZangiContact zangiContact = (ZangiContact) getListAdapter().getItem(position);
			if(!selectionMode) {
				getNavigator().openScreenForResultWithFlag(ContactInfoFragment.class, new Intent(ZangiMainApplication.getContext(), BaseFragmentActivity.class).putExtra("com.zalrebex.wizzy.selectedcontactextid", zangiContact.getExtId()), getActivity(), true);
			}
		}
	};
	
	/**
	 * Runs only while no adapter exists, so repeated calls do not reload. showAll picks the
	 * source: true loads through getZangiPhoneContacts, false loads through getAllPhoneContacts.
	 */
	public void initAdapter() {
		if (adapter == null) {
			adapter = new ContactsAdapter(this, getActivity());
			setListAdapter(adapter);
			if (showAll) {
				loadCachedContacts();
			} else {
				loadContacts();
			}
		}
	}
	
	public void setItemClickListener(AdapterView.OnItemClickListener f) {
		itemClickListener = f;
	}
	
	public void setAdapter(ContactsAdapter adapter) {
		this.adapter = adapter;
	}
	
	/**
	 * Subtracts the first visible position from the adapter position to find the child view on
	 * screen; if that row is scrolled out of view, getChildAt returns null and nothing is
	 * refreshed. The tag is cleared before getView rebinds the row.
	 */
	public void refreshItem(Long id) {
		int position = adapter.getItemPosition(id) - getListView()
				.getFirstVisiblePosition();
		View view = getListView().getChildAt(position);
		if (view != null) {
			view.setTag(null);
			adapter.getView(position, view, null);
			adapter.notifyDataSetChanged();
		}
	}
	public void updateContacts(List<ZangiContact> value, String key) {
		adapter.update(value, key);
	}
	
	public void setSelectionMode(boolean selectionMode) {
		this.selectionMode = selectionMode;
	}
	
	/**
	 * Each load method clears the search key before starting its task and does nothing when no
	 * adapter exists yet.
	 */
	public void loadContacts() {
		if(adapter != null) {
			adapter.setSearchKey("");
			SearchContactsLoader contactsLoader = new SearchContactsLoader(getContactsManager(), adapter);
			contactsLoader.execute();
		}
	}
	
	public void setShowAll(boolean showAll) {
		this.showAll = showAll;
	}
	
	public void loadSearchResults() {
		if(adapter != null) {
			adapter.setSearchKey("");
			ContactsLoader contactsLoader = new ContactsLoader(getContactsManager(), adapter);
			contactsLoader.execute();
		}
	}
	
	public void loadCachedContacts() {
		if(adapter != null) {
			adapter.setSearchKey("");
			ContactsReloader contactsLoader = new ContactsReloader(getContactsManager(), adapter);
			contactsLoader.execute();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Pauses avatar loading only while the list is flinging and resumes it for touch scrolling
		// or idle, so images are not fetched for rows that fly past.
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_FLING) {
					imageLoader.setPaused(true);
				} else {
					imageLoader.setPaused(false);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The image loader must exist before initAdapter and before any scroll or pause callback,
		// since those use it without a null check.
		imageLoader = AvatarImageLoader
				.newInstance(getActivity(), getListItemHeight(), R.drawable.chat_default_avatar);
		initAdapter();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.contact_list_fragment, container,
				false);
		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unpauses the loader so it is not left paused if the fragment stops mid-fling.
		imageLoader.setPaused(false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getListView().setOnItemClickListener(itemClickListener);
		getListView().setVisibility(View.VISIBLE);
		
	}
	
	
	/**
	 * The three loaders differ only in the service call made in doInBackground. Weak references
	 * let the service and adapter be collected while the task runs; if the service is gone the
	 * result is null, and if the adapter is gone the result is dropped.
	 */
	private static final class SearchContactsLoader extends
			AsyncTask<Void, Void, List<ZangiContact>> {

		private final WeakReference<ContactService> contactsRef;
		private final WeakReference<ContactsAdapter> adapterRef;

		public SearchContactsLoader(ContactService contactsRef,
				ContactsAdapter adapter) {
			this.contactsRef = new WeakReference<ContactService>(contactsRef);
			this.adapterRef = new WeakReference<ContactsAdapter>(adapter);
		}

		@Override
		protected List<ZangiContact> doInBackground(Void... params) {
			ContactService contactsRef = this.contactsRef.get();
			return contactsRef == null ? null : contactsRef.getAllPhoneContacts();
		}

		@Override
		protected void onPostExecute(List<ZangiContact> result) {
			showResults(result);
		}
		
		private void showResults(List<ZangiContact> result) {
			ContactsAdapter adapter = adapterRef.get();
			if (adapter != null) {
				adapter.update(result);
			}
		}
	}
	
	
	private static final class ContactsLoader extends
			AsyncTask<Void, Void, List<ZangiContact>> {

		private final WeakReference<ContactService> contactsRef;
		private final WeakReference<ContactsAdapter> adapterRef;

		public ContactsLoader(ContactService contactsRef,
				ContactsAdapter adapter) {
			this.contactsRef = new WeakReference<ContactService>(contactsRef);
			this.adapterRef = new WeakReference<ContactsAdapter>(adapter);
		}

		@Override
		protected List<ZangiContact> doInBackground(Void... params) {
			ContactService contactsRef = this.contactsRef.get();
			return contactsRef == null ? null : contactsRef.getAllPhoneContacts();
		}

		@Override
		protected void onPostExecute(List<ZangiContact> result) {
			showResults(result);
		}
		
		private void showResults(List<ZangiContact> result) {
			ContactsAdapter adapter = adapterRef.get();
			if (adapter != null) {
				adapter.update(result);
			}
		}
	}

	private static final class ContactsReloader extends
			AsyncTask<Void, Void, List<ZangiContact>> {

		private final WeakReference<ContactService> contactsRef;
		private final WeakReference<ContactsAdapter> adapterRef;

		public ContactsReloader(ContactService contactsRef,
				ContactsAdapter adapter) {
			this.contactsRef = new WeakReference<ContactService>(contactsRef);
			this.adapterRef = new WeakReference<ContactsAdapter>(adapter);
		}

		@Override
		protected List<ZangiContact> doInBackground(Void... params) {
			ContactService contactsRef = this.contactsRef.get();
			// Unlike the other two loaders, this one calls getZangiPhoneContacts rather than
			// getAllPhoneContacts.
			return contactsRef == null ? null : contactsRef.getZangiPhoneContacts();
		}

		@Override
		protected void onPostExecute(List<ZangiContact> result) {
			showResults(result);
		}
		
		private void showResults(List<ZangiContact> result) {
			ContactsAdapter adapter = adapterRef.get();
			if (adapter != null) {
				adapter.update(result);
			}
		}
	}
}
