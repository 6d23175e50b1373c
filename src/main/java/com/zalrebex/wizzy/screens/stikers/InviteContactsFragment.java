/*
 * Lists contacts as one row per phone number and filters them as the user types. Tapping a row
 * sends an SMS invitation whose link carries an encrypted token. The text watcher chooses the
 * path: empty text runs loadAllContacts, and any other text runs searchContacts, which cancels the
 * previous search if it is still running. Both background tasks rebuild inviteItems and install a
 * new adapter over that list. The row click reads inviteItems by position, so the list and the
 * adapter must always be the same object.
 */
package com.zalrebex.wizzy.screens.stikers;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.adapter.InviteContactListAdapter;
import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.text.AesCipher;
import com.zalrebex.wizzy.model.ContactDetails;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PhoneNumberUtils;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import java.util.ArrayList;
import java.util.List;

public class InviteContactsFragment extends BaseCallFragment {

	private static final String TAG = InviteContactsFragment.class
			.getCanonicalName();
	private FrameLayout progressLayout;
	private RelativeLayout backLayout;
	/**
	 * Tracks only the latest search. Tasks started by loadAllContacts are never stored here and
	 * cannot be cancelled.
	 */
	private AsyncTask searchTask;
	private ListView contactsListView;
	/**
	 * Reassigned on the background thread inside loadAllContacts.
	 */
	private List<ZangiContact> contacts = new ArrayList<ZangiContact>();
	private EditText searchEditText;
	private InviteContactListAdapter inviteAdapter;
	private ImageView clearSearchIcon;
	private int accountId;
	/**
	 * Stays null until the first load or search finishes, then is replaced wholesale by each later
	 * one.
	 */
	private List<ContactDetails> inviteItems;
	/**
	 * Only onTextChanged does any work, and it rereads the whole field instead of using the
	 * changed range it is given.
	 */
	private TextWatcher searchWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			String searchString = searchEditText.getText().toString();
			if (searchString.length() != 0) {
				searchContacts(searchString);
			} else {
				loadAllContacts();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	/**
	 * Shows the progress overlay, loads every contact off the main thread, and then flattens the
	 * result: a contact with two numbers becomes two rows that share its name. Each number is
	 * normalized using the zip code stored in the navigator, with an empty string as the default.
	 */
	private void loadAllContacts() {

		progressLayout.setVisibility(View.VISIBLE);
		new AsyncTask<Void, Integer, List<ZangiContact>>() {

			@Override
			protected List<ZangiContact> doInBackground(Void... arg0) {
				contacts = NotificationEngine.getInstance2().getMessageStore()
						.getAllContacts();
				// A null result skips the rebuild, so the previous list stays on screen. The
				// progress overlay is still hidden in onPostExecute.
				if (contacts == null) {
					return null;
				}
				return contacts;
			}

			protected void onPostExecute(List<ZangiContact> result) {

				super.onPostExecute(result);
				progressLayout.setVisibility(View.GONE);
				if (result != null) {

					inviteItems = new ArrayList<ContactDetails>();
					for (int i = 0; i < result.size(); i++) {
						for (int j = 0; j < result.get(i).getNumbers().size(); j++) {

							ContactDetails item = new ContactDetails();
							item.setName(result.get(i).getName());
							item.setEmail(result.get(i).getNumbers().get(j)
									.getNumber());
							item.setPhone(PhoneNumberUtils.normalizeNumber(result.get(
									i).getNumbers().get(j).getNumber(), getNavigator()
									.getString(
											"IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b",
											"")));
							inviteItems.add(item);
						}
					}

					// The fragment may have been detached while the task ran. In that case no
					// adapter is created and the rebuilt list is not shown.
					if (getActivity() == null || inviteItems == null)
						return;
					inviteAdapter = new InviteContactListAdapter(
							getActivity(), inviteItems);
					contactsListView.setAdapter(inviteAdapter);
					inviteAdapter.notifyDataSetChanged();

				}
			};
		}.execute();
	}

	/**
	 * cancel(false) does not interrupt a query already in progress. isCancelled is checked both
	 * before the query starts and again in onPostExecute, so a superseded result is dropped
	 * instead of overwriting newer rows. A task that has not yet reached RUNNING is not cancelled
	 * here.
	 */
	private void searchContacts(final String query) {

		if (searchTask != null
				&& searchTask.getStatus() == AsyncTask.Status.RUNNING)
			searchTask.cancel(false);

		searchTask = new AsyncTask<Void, Integer, List<ZangiContact>>() {
			@Override
			protected List<ZangiContact> doInBackground(Void... params) {

				return isCancelled() ? null
						: getCallService().searchContacts(query, 1, false);
			}

			@Override
			protected void onPostExecute(List<ZangiContact> result) {

				super.onPostExecute(result);
				if (isCancelled())
					return;
				
				if (result != null) {
					inviteItems = new ArrayList<ContactDetails>();
					for (int i = 0; i < result.size(); i++) {
						// Each search hit is looked up again by its external id to get its full
						// number list, while the row name still comes from the hit itself.
						ZangiContact zangiContact = getContactService().getContactByExtId(result.get(i).getExtId());
						List<ZangiNumber> numbers = zangiContact.getNumbers();
						for (int j = 0; j < numbers.size(); j++) {
							ContactDetails item = new ContactDetails();
							item.setName(result.get(i).getName());
							item.setEmail(numbers.get(j)
									.getNumber());
							item.setPhone(PhoneNumberUtils.normalizeNumber(numbers.get(j).getNumber(), getNavigator()
									.getString(
											"IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b",
											"")));
							inviteItems.add(item);

						}

					}

					if (getActivity() == null || inviteItems == null)
						return;
					inviteAdapter = new InviteContactListAdapter(
							getActivity(), inviteItems);
					contactsListView.setAdapter(inviteAdapter);
					inviteAdapter.notifyDataSetChanged();


				}
			}

		}.execute();

	}

	/**
	 * Builds the plaintext as display name, phone and id joined by commas, e.g. display name D,
	 * phone 5550100 and id 3 give "D,5550100,3". It then encrypts that text, adds the token to the
	 * invite link after the localized message, and opens an SMS composer addressed to the phone.
	 */
	protected void sendInviteSms(String phoneNumber, int accountId2) {
		String itemToEncript =  getNavigator().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "")+ ","
				+ phoneNumber + "," + accountId2;

			
			// The cipher is used through static calls: the key must be set before encrypt, and
			// getEncrypted returns the result of the most recent encrypt. Keep these three calls
			// in this order.
			AesCipher.setKey("AES_KEY_16_BYTES");
			AesCipher.encrypt(itemToEncript);
			String encrypted = AesCipher.getEncrypted();
			// make the token URL-safe
			encrypted = encrypted.replace("+", "-").replace("/", "_");
			String inviteLink = "http://invite.example/i/" + encrypted;
			String message = String.format(this.getResources().getString(
					R.string.sticker_invite_message_text))
					+ " " + inviteLink;
			Logger.d("SEND GIFT FRAGMENT", "ENCRIPT STRING  === " + encrypted);
			final Intent smsIntent;
			// On API 19 and above, a SENDTO intent with an smsto: URI is used, and it is pinned to
			// the default SMS app when the platform reports one. Older versions use a VIEW intent
			// with the mms-sms type and put the number in an "address" extra.
			if (Build.VERSION.SDK_INT >= 19) { // 19 or above api
				String defaultSmsPackageName = Telephony.Sms
						.getDefaultSmsPackage(getActivity());

				smsIntent = new Intent(Intent.ACTION_SENDTO,
						Uri.parse("smsto:" + Uri.encode(phoneNumber)));

				smsIntent.putExtra("sms_body", message);

				if (defaultSmsPackageName != null) {
					smsIntent.setPackage(defaultSmsPackageName);
				}

			} else { // For early versions
				smsIntent = new Intent(Intent.ACTION_VIEW);
				smsIntent.setType("vnd.android-dir/mms-sms");
				smsIntent.putExtra("address", phoneNumber);
				smsIntent.putExtra("sms_body", message);
			}
			// If no activity can handle the intent, the failure is only logged and the user sees
			// nothing.
			try {
				startActivity(smsIntent);
			} catch (Exception ex) {
				Logger.error(TAG, ex.getMessage(), ex);
			}

		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View convertView = inflater.inflate(
				R.layout.send_invite_contact_list, container, false);
		progressLayout = (FrameLayout) convertView
				.findViewById(R.id.progress_layout);
		contactsListView = (ListView) convertView
				.findViewById(R.id.listview);
		backLayout=(RelativeLayout) convertView.findViewById(R.id.back_layout);
		searchEditText = (EditText) convertView
				.findViewById(R.id.contacts_search_et);
		clearSearchIcon = (ImageView) convertView
				.findViewById(R.id.delete_search_key);
		searchEditText.addTextChangedListener(searchWatcher);
		// This value is read from the current sticker pack id key and is embedded as the last
		// field of the invite plaintext.
		accountId = getNavigator().getInt(AppConstants.CURRENT_STICKER_PACK_ID, 0);
		// Starts the first load before any row exists, so inviteItems is still null until the task
		// finishes.
		loadAllContacts();
		contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View arg1,
					int position, long arg3) {

				// Rows whose normalized phone is null show a toast instead of an SMS.
				if (inviteItems.get(position).getPhone() != null) {
					sendInviteSms(inviteItems.get(position).getPhone(), accountId);
				} else {
					showToastResource(R.string.invalid_number);
				}

			}
		});

		backLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				getActivity().onBackPressed();
			}
		});

		clearSearchIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Setting empty text fires the watcher, which reloads the full contact list.
				searchEditText.setText("");
				
			}
		});
		return convertView;
	}
}
