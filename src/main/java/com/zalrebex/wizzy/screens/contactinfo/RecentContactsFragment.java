/*
 * Contact list variant that fills its adapter at once on the calling thread with every phone
 * contact instead of using a background loader.
 */
package com.zalrebex.wizzy.screens.contactinfo;

import android.os.Bundle;

import com.zalrebex.wizzy.adapter.ContactsAdapter;
import com.zalrebex.wizzy.NotificationEngine;

public class RecentContactsFragment extends ContactListFragment {

	public RecentContactsFragment() {
		setShowAll(false);
	}
	
	/**
	 * Only the first call builds and fills the adapter; later calls see a non-null adapter and do
	 * nothing.
	 */
	@Override
	public void initAdapter() {
		if (adapter == null) {
			adapter = new ContactsAdapter(this, getActivity());
			setListAdapter(adapter);
			adapter.update(NotificationEngine.getInstance2().getContactService().getAllPhoneContacts());
			}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// super.onCreate already runs this override, so this second call is a no-op.
		initAdapter();
	}

}
