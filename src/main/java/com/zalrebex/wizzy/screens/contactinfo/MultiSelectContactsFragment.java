/*
 * Lets the user tick phone numbers from the contact list and then either block them or send them
 * an invitation SMS, depending on an intent flag. Three background tasks can fill the list: a load
 * through the contact service, a load from device storage, and a search driven by the text field.
 * Each one flattens contacts into one ShareItem per number and replaces the shared entries list
 * and the adapter, so row positions always index into entries. onPause cancels whichever tasks are
 * running and onResume starts again any task left cancelled.
 */
package com.zalrebex.wizzy.screens.contactinfo;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.ZangiMainApplication;
import com.zalrebex.wizzy.adapter.MultiSelectListAdapter;
import com.zalrebex.wizzy.model.ShareItem;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.ContactUtils;
import com.zalrebex.zangi.core.utils.PhoneNumberUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import java.util.ArrayList;
import java.util.List;

public class MultiSelectContactsFragment extends BaseCallFragment{

	private final String className = MultiSelectContactsFragment.class.getCanonicalName();
	private List<ShareItem> entries;
	private ListView contactsListView;
	private MultiSelectListAdapter multiSelectAdapter;
	private TextView inviteButton;
	private TextView blockButton;
	private RelativeLayout backLayout;
	private ImageButton backButton;
	private AsyncTask contactsLoadTask;
	private AsyncTask storageLoadTask;
	private FrameLayout progressLayout;
	
	private EditText searchField;
	private ImageView clearSearchButton;
	
	private AsyncTask searchTask;

	/**
	 * Registers the class name and screen type with the base fragment at construction time.
	 */
	public MultiSelectContactsFragment() {
		setPendingNumber(className);
		setCurrentScreen(ScreenType.MULTISELECT_LIST);
	}
	
	/**
	 * Cancels a still-running earlier load without interrupting it, then shows the progress
	 * overlay until the new result arrives. Because cancel(false) lets the old doInBackground
	 * finish, its isCancelled check only skips the service call when cancellation came first.
	 */
	private void loadContactList() {
		
		if(contactsLoadTask != null && contactsLoadTask.getStatus() == AsyncTask.Status.RUNNING) {
			contactsLoadTask.cancel(false);
		}
		
		progressLayout.setVisibility(View.VISIBLE);

		contactsLoadTask=new AsyncTask<Void, Void, List<ZangiContact>>() {

			
			@Override
			protected List<ZangiContact> doInBackground(Void... params) {
				return isCancelled() ? null : NotificationEngine.getInstance2().getContactService().getAllPhoneContacts();
			}
			
			@Override
			protected void onPostExecute(List<ZangiContact> result) {
				showResults(result);
			}
			
			// A cancelled task leaves the list and progress overlay as they are. Each contact
			// gives one row per number: two contacts with three and one numbers give four rows,
			// each titled with the contact name, holding the raw number and showing it normalized
			// with the configured string.
			protected void showResults(List<ZangiContact> result) {
				super.onPostExecute(result);
				if (!isCancelled()) {
					progressLayout.setVisibility(View.GONE);
					if (result!=null) {
						entries=new ArrayList<>();
						for (int i = 0; i < result.size(); i++) {					
							for (int j = 0; j < result.get(i).getNumbers().size(); j++) {
								ShareItem shareItem=new ShareItem();
								shareItem.setTitle(result.get(i).getName());
								shareItem.setUrl(result.get(i).getNumbers().get(j).getNumber());
								shareItem.setDescription(PhoneNumberUtils.normalize(result.get(i).getNumbers().get(j).getNumber(), MultiSelectContactsFragment.getConfigurationService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "")));
								entries.add(shareItem);
							}
						}
						
						// The adapter is rebuilt only while the fragment is attached to an
						// activity; entries is replaced either way.
						if (getActivity()!=null) {
							multiSelectAdapter = new MultiSelectListAdapter(getActivity(), entries);
							contactsListView.setAdapter(multiSelectAdapter);
							multiSelectAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		}.execute();
	
	}

	/**
	 * Same cancel-and-reload pattern as loadContactList, but reads contacts straight from device
	 * storage through ContactUtils and builds the ShareItems on the background thread, logging
	 * elapsed milliseconds at each stage.
	 */
	private void loadContactsFromStorage() {
		if(storageLoadTask != null && storageLoadTask.getStatus() == AsyncTask.Status.RUNNING) {
			storageLoadTask.cancel(false);
		}
		progressLayout.setVisibility(View.VISIBLE);
		
		storageLoadTask = new AsyncTask<Void, Void, List<ShareItem>>() {

			@Override
			protected List<ShareItem> doInBackground(Void... params) {
				List<ShareItem> items = null;
				if (!isCancelled()) {
					long startTime = System.currentTimeMillis();
					Logger.d("BLOCK_CONTACT_LIST_LOAD", "START TIME === "+startTime);
					List<ZangiContact> result = ContactUtils.getPhoneContacts(ZangiMainApplication.getContext(), false);
					if (result != null) {
						long secondTime = System.currentTimeMillis();
						long endTime = secondTime - startTime;
						Logger.d("BLOCK_CONTACT_LIST_LOAD", "CONTACT_LOADED_FROM_STORAGE === " + endTime);
						if (result!=null) {
							items=new ArrayList<>();
							for (int i = 0; i < result.size(); i++) {					
								List<ZangiNumber> numbers = result.get(i).getNumbers();
								for (int j = 0; j < numbers.size(); j++) {
									ShareItem shareItem=new ShareItem();
									shareItem.setTitle(result.get(i).getName());
									shareItem.setUrl(numbers.get(j).getNumber());
									shareItem.setDescription(PhoneNumberUtils.normalize(numbers.get(j).getNumber(), MultiSelectContactsFragment.getConfigurationService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "")));
									items.add(shareItem);
								}
							}
							endTime = System.currentTimeMillis() - startTime;
							Logger.d("BLOCK_CONTACT_LIST_LOAD", "AFTER_FOR CIKLE === " + endTime);
						}
						// entries is set to the returned list on the main thread, so row positions in
						// the adapter match indexes used by the click handlers.
						
					}
				
				}
				// Stays null when the task is cancelled before starting or storage returns null,
				// and the main-thread step then leaves the list unchanged.
				return items;
			}

			@Override
			protected void onPostExecute(List<ShareItem> result) {
				showResults(result);
			}
			
			protected void showResults(List<ShareItem> result) {
				super.onPostExecute(result);
				if (!isCancelled()) {
					progressLayout.setVisibility(View.GONE);
					if (result!=null) {
							entries = result;
							multiSelectAdapter = new MultiSelectListAdapter(getActivity(), result);
							contactsListView.setAdapter(multiSelectAdapter);
							multiSelectAdapter.notifyDataSetChanged();
					}
				}
			}
		}.execute();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v=inflater.inflate(R.layout.multi_select_list_fragment, container, false);
		contactsListView=(ListView) v.findViewById(R.id.listview);
		inviteButton=(TextView) v.findViewById(R.id.invite_button);
		blockButton=(TextView) v.findViewById(R.id.block_button);
		backLayout = (RelativeLayout)v.findViewById(R.id.back_layout);
		backButton=(ImageButton) v.findViewById(R.id.back_button_id);
		searchField = (EditText)v.findViewById(R.id.contacts_search_et);
		clearSearchButton =(ImageView) v.findViewById(R.id.delete_search_key);
		searchField.addTextChangedListener(searchWatcher);
		backLayout.setOnClickListener(backClickListener);
		backButton.setOnClickListener(backClickListener);
		progressLayout = (FrameLayout) v.findViewById(R.id.progress_layout);
		// The intent flag picks the mode: true shows invite and loads through the contact service,
		// false shows block and loads from device storage.
		boolean isContactListSelection = getActivity().getIntent().getBooleanExtra(AppConstants.CONTACT_LIST_SELECTION, false);
		
	
		if (isContactListSelection) {
			blockButton.setVisibility(View.GONE);
			loadContactList();
		} else {
			inviteButton.setVisibility(View.GONE);
			loadContactsFromStorage();
			
		}
		
		clearSearchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchField.setText("");
				
			}
		});
		
		blockButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both buttons do nothing until a load has filled entries.
				if (entries == null) {
					return;
				}
				List<String> blockList=new ArrayList<String>();
				for (int i = 0; i <entries.size(); i++) {
					if (entries.get(i).getSelected()) {
						// Each selected number is normalized again with the configured string, and
						// numbers that normalize to null are skipped before the list goes to the
						// core service. The screen then goes back as if the back button were
						// pressed.
						String normalizeNumber=PhoneNumberUtils.normalize(entries.get(i).getUrl(), MultiSelectContactsFragment.getConfigurationService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", ""));
						if (normalizeNumber!=null) {
							blockList.add(normalizeNumber);
						}
					}
				}
				getAppInstance().getCoreService().blockNumbers(blockList, MultiSelectContactsFragment.getConfigurationService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", ""));
				backClickListener.onClick(null);
			}
		});
		
		inviteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (entries == null) {
					return;
				}
				// Every selected number is prefixed with a comma, so selecting 111 and 222 yields
				// ",111,222".
				String numbersString="";
				for (int i = 0; i < entries.size(); i++) {
					if (entries.get(i).getSelected()) {
						numbersString=numbersString+","+entries.get(i).getUrl();
					}
				}
				sendInvitationSms(numbersString);
			}
		});
		
		// Flips both the item's selected flag and the row checkbox, so the checkbox state matches
		// entries without rebuilding the adapter; this depends on entries being the list the
		// current adapter shows.
		contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				CheckBox checkBox=(CheckBox) view.findViewById(R.id.checkbox);
				ShareItem shareItem=entries.get(position);
				if (shareItem.getSelected()) {
					shareItem.setSelected(false);
					checkBox.setChecked(false);
				}else{
					shareItem.setSelected(true);
					checkBox.setChecked(true);
				}
			}
		});
		return v;
	}
	
	private View.OnClickListener backClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			MultiSelectContactsFragment.getScreenService().back();
		}
	};
	
	/**
	 * Every edit starts a new search with the full field text, cancelling a search still in
	 * progress; clearing the field also triggers a search with an empty key.
	 */
	private  TextWatcher searchWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String key = searchField.getText().toString();
			searchContacts(key);
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	private void searchContacts(final String query) {
		if(searchTask != null && searchTask.getStatus() == AsyncTask.Status.RUNNING) {
			searchTask.cancel(false);
		}
		
		searchTask = new AsyncTask<Void, Void, List<ZangiContact>>() {
			
			@Override
			protected List<ZangiContact> doInBackground(Void... params) {
				return isCancelled() ? null : MultiSelectContactsFragment.getCallService().searchContacts(query,1,false);
			}
			
			@Override
			protected void onPostExecute(List<ZangiContact> result) {
				showResults(result);
			}
			
			// Search results carry no numbers of their own here, so each contact is looked up
			// again by ext id on the main thread to get its numbers. Rows are built as in the
			// other loaders, replacing entries and the adapter.
			protected void showResults(List<ZangiContact> result) {
				super.onPostExecute(result);
				if (!isCancelled()&&result!=null) {
					entries=new ArrayList<ShareItem>();
					for (int i = 0; i < result.size(); i++) {					
						List<ZangiNumber> numbers = MultiSelectContactsFragment.getCallService().getContactByExtId(result.get(i).getExtId()).getNumbers();
						for (int j = 0; j < numbers.size(); j++) {
							ShareItem shareItem=new ShareItem();
							shareItem.setTitle(result.get(i).getName());
							shareItem.setUrl(numbers.get(j).getNumber());
							shareItem.setDescription(PhoneNumberUtils.normalize(numbers.get(j).getNumber(), MultiSelectContactsFragment.getConfigurationService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "")));
							entries.add(shareItem);
						}
					}
					multiSelectAdapter = new MultiSelectListAdapter(getActivity(), entries);
					contactsListView.setAdapter(multiSelectAdapter);
					multiSelectAdapter.notifyDataSetChanged();
				}
			}
		}.execute();
	}
	
	/**
	 * Cancels only running tasks; a task that has already finished keeps its results.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if(searchTask != null && searchTask.getStatus() == AsyncTask.Status.RUNNING) {
			searchTask.cancel(false);
		}
		if (storageLoadTask != null && storageLoadTask.getStatus() == AsyncTask.Status.RUNNING) {
			storageLoadTask.cancel(false);
		}
		if (contactsLoadTask != null && contactsLoadTask.getStatus() == AsyncTask.Status.RUNNING) {
			contactsLoadTask.cancel(false);
		}
	}

	/**
	 * Any task marked cancelled, whether by onPause or by being replaced, is started again; the
	 * search restarts with the current field text.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (contactsLoadTask != null && contactsLoadTask.isCancelled()) {
			loadContactList();
		}
		if (storageLoadTask != null && storageLoadTask.isCancelled()) {
			loadContactsFromStorage();
		}
		if (searchTask != null && searchTask.isCancelled()) {
			searchContacts(searchField.getText().toString());
		}
	}
}
