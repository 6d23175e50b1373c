/*
 * Shows the user's roaming numbers fetched from the server, offers activate or deactivate, edit
 * and delete for each through a dialog, and opens AddRoamingScreen to add one. roamingNumbers
 * backs the adapter, and refreshList copies it into the adapter. loadRoamings appends to that
 * list, so every path that reloads first clears it. onPause clears the list and cancels the load,
 * so each onResume finds it empty and fetches again. Activation state is reported to the server
 * and mirrored under "ACTIV_ROAMING_NUMBER" through getContactService.
 */
package com.zalrebex.wizzy.screens.settings.roaming;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.adapter.RoamingListAdapter;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.wizzy.screens.HomeTabsFragment;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.services.Preferences;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.connection.keepalive.HttpApiClient;
import com.zalrebex.zangi.core.model.country.Country;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ZangiRoamingNumber;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

public class MyRoamingsScreen extends BaseCallFragment {
	private static final String TAG = MyRoamingsScreen.class.getCanonicalName();
	ProgressBar progressBar;
	private ListView roamingList;
	private RelativeLayout newNumberLayout;
	private RoamingListAdapter adapter;
	private ArrayList<ZangiRoamingNumber> roamingNumbers;
	/**
	 * Fetched once in the constructor and used by the edit action to pass the chosen entry's
	 * values under fixed keys.
	 */
	private final Preferences configService;
	/**
	 * Reset at the start of each request. If setRoamingActive returns null or throws,
	 * doInBackground returns null.
	 */
	private Boolean lastResult;

	/**
	 * Assigned only by loadRoamings. onCreateView makes an empty list, so the first onResume
	 * always starts a load, and the task exists before onPause cancels it.
	 */
	private AsyncTask loadTask;
	
	public MyRoamingsScreen() {
		setPendingNumber(TAG);
		setCurrentScreen(ScreenType.ROAMING);
		this.configService = getAppInstance().getConfigurationService();
	}
	
	private void loadRoamings() {
		loadTask = new AsyncTask<Void, Void, ServiceResult<Set<ZangiRoamingNumber>>>() {
			@Override
			protected void onPreExecute() {
				progressBar.setVisibility(View.VISIBLE);
			};
			@Override
			protected ServiceResult<Set<ZangiRoamingNumber>> doInBackground(Void... params) {
				ServiceResult<Set<ZangiRoamingNumber>> result=null;
				try {
					result = HttpApiClient.getInstance().getRoamingList(true);
				} catch (IOException e) {
					Logger.log(TAG, e.getMessage(), e);
				}
				return result;
			}
			
			protected void onPostExecute(ServiceResult<Set<ZangiRoamingNumber>> result) {
				super.onPostExecute(result);
				// A failed request leaves the screen for HomeTabsFragment and shows the roaming
				// error.
				if (result == null) {
					loadContacts().openScreen(HomeTabsFragment.class);
					showToastResource(R.string.error_roaming);
					progressBar.setVisibility(View.GONE);
					return;
				}

				Set<ZangiRoamingNumber> numbers = result.getBody();
				if (numbers != null) {
					// Appends the returned set, so duplicate rows are avoided only because callers
					// clear the list before loading.
					roamingNumbers.addAll(numbers);
					refreshList();
					progressBar.setVisibility(View.GONE);
				} else {
					progressBar.setVisibility(View.GONE);
					showToastResource(R.string.error_roaming);
				}
				if (roamingNumbers.size() == 0) {
				}
			}
		}.execute();
		
	}
	
	/**
	 * The dialog items are ordered the same way for both states: index 0 toggles activation, 1
	 * edits, 2 deletes.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		String emptyText = "";
		@Override
		public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
			AlertDialog.Builder alertDialog = ZangiApplication.getAlertDialog(getActivity());
			alertDialog.setTitle(R.string.title_roaming);
			final ZangiRoamingNumber roaming = (ZangiRoamingNumber) adapter.getItem(position);
			CharSequence[] items = roaming.getActive() ? new CharSequence[] {getText(R.string.deactivate_roaming), getText(R.string.edit), getText(R.string.delete)} : new CharSequence[] {getText(R.string.activate_roaming), getText(R.string.edit), getText(R.string.delete)};
			alertDialog.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					// The list is cleared and the adapter emptied immediately, and
					// setActiveRoaming reloads the list only when the server reports success.
					if(item == 0) {
						roamingNumbers.clear();
						if(roaming.getActive()) {
							// Deactivation sends emptyText as the country name. setActiveRoaming
							// treats an empty name as clearing the stored active number.
							setActiveRoaming(emptyText, roaming.getRoamingNumber());
							refreshList();
						}else{
							setActiveRoaming(roaming.getCountryName(), roaming.getRoamingNumber()); 
							refreshList();
						}
					}

					if (item == 1) {
						// getCountryName holds an ISO code, which is what getCountryByIso looks
						// up.
						String fullNumber = roaming.getCountryName();
						Country country = ZangiApplication.getInstance().getZangiCommonStorageService().getCountryByIso(fullNumber);
						String number = roaming.getRoamingNumber();
						Boolean isActive = roaming.getActive();
						String finalZipCode = "" + country.getCode();
						// Strip the country code prefix from the stored roaming number
						String finalNumber = number.substring(finalZipCode.length(), number.length());
						// The split values and the active flag are written with these keys just
						// before AddRoamingScreen opens.
						configService.putString("putCountry", fullNumber, true);
						configService.putString("putNumber", finalNumber, true);
						configService.putString("putZipCode", "" + country.getCode(), true);
						configService.putBoolean("isActive", isActive.booleanValue());
						loadContacts().openScreen(AddRoamingScreen.class);

						roamingNumbers.clear();
						refreshList();
					}

					if (item == 2) {
						
						// The delete runs off the main thread. Its onPostExecute changes the list
						// only when the server confirmed the deletion.
						new AsyncTask<Void, Void, Boolean>() {

							@Override
							protected Boolean doInBackground(Void... arg0) {
								String countryName = roaming.getCountryName();
								ServiceResult<String> result = HttpApiClient.getInstance().deleteRoamingNumber(countryName, false);
								boolean isDelete = false;
								// Only a non-null, OK result counts as deleted. Deleting the
								// active entry also clears the stored active number.
								if (result != null && result.isOk()) {
									isDelete = true;
									if (roaming.getActive()){
										getContactService().setValue("ACTIV_ROAMING_NUMBER", "");	
									}
								}
								return isDelete;
							}

							@Override
							protected void onPostExecute(Boolean result) {
								super.onPostExecute(result);
								if (result) {
									// Removes the entry locally instead of refetching.
									roamingNumbers.remove(roaming);
									refreshList();
								} else {
									showToastResource(R.string.unable_to_make_changes_roaming);
								}
							}

						}.execute();

					}
				}
				
				
			});
			AlertDialog alert = alertDialog.create();
			// Touching outside dismisses the dialog without acting on any item.
			alert.setCanceledOnTouchOutside(true);
			alert.show();
		}
	};
	
	/**
	 * Every list change must be followed by this call, because the adapter keeps its own copy set
	 * by update.
	 */
	private void refreshList(){
		adapter.update(roamingNumbers);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.screen_my_roamings, container, false);
		
		roamingList = (ListView) view.findViewById(R.id.roaming_list);
		newNumberLayout = (RelativeLayout) view.findViewById(R.id.new_number_layout);
		
		roamingNumbers = new ArrayList<ZangiRoamingNumber>();
		adapter = new RoamingListAdapter(getActivity());
		
		roamingList.setAdapter(adapter);
		roamingList.setOnItemClickListener(itemClickListener);
		progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
		newNumberLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before AddRoamingScreen opens, so that screen starts with it.
				AddRoamingScreen.pendingIndex = 1;
				loadContacts().openScreen(AddRoamingScreen.class);
				roamingNumbers.clear();
				refreshList();
			}
		});
		return view;
	}
	
	@Override
	public void onPause() {
		// Clearing the list makes the next onResume reload. Cancelling stops a load still in
		// progress from appending to the cleared list.
		roamingNumbers.clear();
		loadTask.cancel(true);
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (roamingNumbers.size() == 0) {
			loadRoamings();
		}
	}
	
	/**
	 * Sends countryName to the server as the roaming to activate, with an empty name used for
	 * deactivation. On success it records the matching active number and reloads the list.
	 */
	private void setActiveRoaming(final String countryName, final String roamingNumber) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				lastResult = null;
				try {
					ServiceResult<String> result = HttpApiClient.getInstance().setRoamingActive(countryName, false);
					if (result != null) {
						lastResult = result.isOk();
					}
				} catch (IOException e) {
					Logger.log(TAG, e.getMessage(), e);
				}
				// Three outcomes: TRUE when the server accepts, FALSE when it refuses, null when
				// there is no response or an IOException occurs.
				return lastResult;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (result != null) {
					if (result == true) {
						String name = "";
						// The empty deactivate name stores an empty active number. A country
						// (ISO code) makes roamingNumber the active one.
						if (countryName.length() > 0) {
							name = roamingNumber;
						}
						getContactService().setValue("ACTIV_ROAMING_NUMBER", name);
						// The caller cleared roamingNumbers, so this reload refills the list with
						// the server's current activation flags.
						loadRoamings();
						if (countryName.length() > 0) {
						}
					} else {
						showToastResource(R.string.unable_to_make_changes_roaming);
						// On refusal or failure, MyRoamingsScreen is opened again, so the list the
						// caller cleared is loaded on resume.
						loadContacts().openScreen(MyRoamingsScreen.class);
					}
				} else {
					showToastResource(R.string.unable_to_make_changes_roaming);
					loadContacts().openScreen(MyRoamingsScreen.class);
				}
			}
		}.execute();
	}
}
