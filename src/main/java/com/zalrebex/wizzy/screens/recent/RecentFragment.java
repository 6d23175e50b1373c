/*
 * Shows the call-history tab. A child RecentListFragment holds the list, and two header text views
 * switch between all recents and missed calls. Each list is loaded from the status service by an
 * AsyncTask and pushed into the list's adapter. A load is skipped while the previous task of the
 * same kind is still running, and every load ends by enabling or dimming the clear button
 * depending on whether the result is empty. Three broadcast receivers registered in onCreateView
 * reload the list, redraw it, or clear the image cache; onDestroy unregisters them, onResume
 * reloads all recents and onPause cancels pending loads.
 */
package com.zalrebex.wizzy.screens.recent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.wizzy.MainZangiActivity;
import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.wizzy.screens.imageloader.ContactImageWorker;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PhoneNumberUtils;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.recent.ZangiRecent;

import java.util.List;

public class RecentFragment extends BaseCallFragment {
	
	/**
	 * Serves as the log tag and is also the value handed to setPendingNumber in the constructor.
	 */
	private static final String TAG = RecentFragment.class.getCanonicalName();
	
	private RecentListFragment recentListFragment;
	private LinearLayout progressLayout;
	private TextView missedCallsView;
	private TextView allRecentView;
	private ImageButton clearButton;
	/**
	 * Kept so that a second tap during a load does not start a parallel query, and so that onPause
	 * can cancel the load.
	 */
	private AsyncTask<Void, Void, List<ZangiRecent>> missedRecentsTask;
	private AsyncTask<Void, Void, List<ZangiRecent>> allRecentsTask;
	private BroadcastReceiver recentUpdateReceiver;
	private BroadcastReceiver contactChangeReceiver;
	private BroadcastReceiver callReceiver;
	private BroadcastReceiver imageCacheReceiver;
	private AdapterView.OnItemClickListener itemClickListener;
	private AdapterView.OnItemLongClickListener itemLongClickListener;
	
	public RecentFragment() {
		setPendingNumber(TAG);
		setCurrentScreen(BaseCallFragment.ScreenType.TAB_RECENT_T);
	}
	
	/**
	 * Loads only missed calls through getRecents(true). A new task is created unless the previous
	 * one reports RUNNING.
	 */
	private void loadMissedRecents() {
		if (missedRecentsTask == null || missedRecentsTask.getStatus() != AsyncTask.Status.RUNNING) {
			Logger.info(TAG, "UPDATE_MISSED_RECENTS");
			// The progress layout is shown for every missed-call load, whereas loadAllRecents
			// shows it only when showProgress is true.
			missedRecentsTask = new AsyncTask<Void, Void, List<ZangiRecent>>() {
				protected void onPreExecute() {
					progressLayout.setVisibility(View.VISIBLE);
				};
				protected List<ZangiRecent> doInBackground(Void... params) {
					return getStatusService().getRecents(true);
				};
				protected void onPostExecute(List<ZangiRecent> recents) {
					// Replaces the adapter contents; an empty result dims the clear button to
					// alpha 128 and disables it.
					recentListFragment.getRecentAdapter().update(recents);
					setClearButtonEnabled(recents.size() > 0);
					progressLayout.setVisibility(View.GONE);
				}
			}.execute();
		}
	}
	
	/**
	 * On Delete this wipes all history, reloads all recents without a spinner, broadcasts the
	 * badge intent so badge listeners refresh, and disables the clear button at once, before the
	 * reload result arrives.
	 */
	private void confirmClearHistory() {
		ZangiApplication.getAlertDialog(getActivity())
				.setTitle(R.string.delete_all)
				.setMessage(R.string.clear_history)
				.setPositiveButton(R.string.delete,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								getStatusService().clearAll();
								// loadAllRecents also moves the header highlight to All, so
								// clearing while the missed view is shown switches the tab back to
								// All.
								loadAllRecents(false);
								ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.wizzy.ScreenRecent.badge"));
								clearButton.getBackground().setAlpha(128);
								clearButton.setEnabled(false);
							}
						}).setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}
	
	/**
	 * Alpha 250 of 255 gives the enabled look and 128 gives the dimmed one; setEnabled is changed
	 * together with it so a dimmed button ignores taps.
	 */
	private void setClearButtonEnabled(boolean enabled) {
		if (enabled) {
			clearButton.getBackground().setAlpha(250);
			clearButton.setEnabled(true);
		} else {
			clearButton.getBackground().setAlpha(128);
			clearButton.setEnabled(false);
		}
	}
	
	/**
	 * Moves the highlight to the All header even when a load is already running, and only then
	 * decides whether to start a task. showProgress is true for user actions (header tap,
	 * per-number delete) and false for quiet refreshes (resume, broadcast, clear all).
	 */
	private void loadAllRecents(final boolean showProgress) {
		allRecentView.setBackgroundColor(getResources().getColor(R.color.app_main_color));
		allRecentView.setTextColor(getResources().getColor(R.color.color_white));
		missedCallsView.setBackgroundColor(getResources().getColor(R.color.background_color));
		missedCallsView.setTextColor(getResources().getColor(R.color.color_black_text_color));
		// Also requires recentListFragment, because onPostExecute writes into its adapter.
		if ((allRecentsTask == null || allRecentsTask.getStatus() != AsyncTask.Status.RUNNING) && recentListFragment != null) {
			Logger.info(TAG, "UPDATE_ALL_RECENTS");
			allRecentsTask = new AsyncTask<Void, Void, List<ZangiRecent>>() {
				protected void onPreExecute() {
					if (showProgress)
						progressLayout.setVisibility(View.VISIBLE);
				};
				protected List<ZangiRecent> doInBackground(Void... params) {
					return getStatusService().getRecents(false);
				};
				protected void onPostExecute(List<ZangiRecent> recents) {
					recentListFragment.getRecentAdapter().update(recents);
					setClearButtonEnabled(recents.size() > 0);
					if (showProgress)
						progressLayout.setVisibility(View.GONE);
				}
			}.execute();
		}
	}
	
	/**
	 * The dialog title is the matching contact's name, or that contact's display number when it
	 * has no name, or the raw recent number when no contact matches the normalized number.
	 */
	private void confirmDeleteContactRecents(int position) {
		final ZangiRecent recentCall = (ZangiRecent) recentListFragment.getListAdapter().getItem(position);
		ZangiContact contact = getCallService().getContactByNumber(PhoneNumberUtils.normalizeNumber(recentCall.getNumber(), initAdapter()));
		String title = contact != null ? (contact.getName() != null ? contact.getName() : contact.getDisplayNumber()) : recentCall.getNumber();
		ZangiApplication.getAlertDialog(getActivity())
				.setTitle(title)
				.setMessage(R.string.delete_all_numbers)
				.setPositiveButton(R.string.delete,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Deletes using the same normalized form of the number that the
								// contact lookup used, then reloads all recents with the spinner.
								getStatusService().deleteRecentsByNumber(PhoneNumberUtils.normalizeNumber(recentCall.getNumber(), initAdapter()));
								loadAllRecents(true);
							}
						}).setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.d(TAG, "OnCreateView");
		View view = inflater.inflate(R.layout.screen_tab_recent, container,
				false);
		missedCallsView = (TextView) view.findViewById(R.id.missed_calls);
		allRecentView = (TextView) view.findViewById(R.id.all_recent);
		clearButton = (ImageButton) view.findViewById(R.id.clear_calls);
		recentListFragment = new RecentListFragment();
		progressLayout = (LinearLayout) view.findViewById(R.id.progress_layout);
		progressLayout.setVisibility(View.GONE);
		// commitAllowingStateLoss lets the transaction run even after the state has been saved, at
		// the cost of the change being lost on restore.
		getChildFragmentManager().beginTransaction().replace(R.id.recent_list_holder, recentListFragment).commitAllowingStateLoss();
		allRecentView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				loadAllRecents(true);
			}
		});
		// The Missed header recolors both headers itself, while loadAllRecents does the
		// mirror-image recoloring internally.
		missedCallsView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				missedCallsView.setBackgroundColor(getResources().getColor(R.color.app_main_color));
				missedCallsView.setTextColor(getResources().getColor(R.color.color_white));
				allRecentView.setBackgroundColor(getResources().getColor(R.color.background_color));
				allRecentView.setTextColor(getResources().getColor(R.color.color_black_text_color));
				loadMissedRecents();
			}
		});
		itemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				// Opening a recent resets the badge count to 0 and broadcasts the badge intent,
				// then passes the tapped recent to RecentInfoScreen both through the activity's
				// shared arguments and as an intent extra.
				NotificationEngine.getInstance2().getConfigurationService().putInt(AppConstants.RECENT_BADGE_COUNT, 0);
				ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.wizzy.ScreenRecent.badge"));
				MainZangiActivity.getArguments().putSerializable(AppConstants.RECENT_CALL_EXTRA, (ZangiRecent) recentListFragment.getListAdapter().getItem(position));
				loadContacts().openScreenWithIntent(RecentInfoScreen.class, new Intent().putExtra(AppConstants.RECENT_CALL_EXTRA, (ZangiRecent) recentListFragment.getListAdapter().getItem(position)), null, false);
			}
		};
		itemLongClickListener = new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long arg3) {
				confirmDeleteContactRecents(position);
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		};
		recentListFragment.setOnItemClickListener(itemClickListener);
		recentListFragment.setOnItemLongClickListener(itemLongClickListener);
		clearButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The confirmation appears only when the adapter has rows.
				if (recentListFragment.getRecentAdapter().getCount() > 0)
					confirmClearHistory();
			}
		});
		
				
		// If the view is created again for the same fragment instance, the earlier receiver is
		// unregistered first so it is not registered twice.
		if (recentUpdateReceiver != null)
			getActivity().unregisterReceiver(recentUpdateReceiver);
		recentUpdateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				Logger.d(TAG, "recent update");
				// Refreshes quietly, and like every call to loadAllRecents it moves the highlight
				// to All.
				loadAllRecents(false);
				
			}
		};
		getActivity()
				.registerReceiver(
						recentUpdateReceiver,
						new IntentFilter(
								"com.zalrebex.wizzy.UPDATE_RECENT_LIST_UI_KEY"));
		
		if (contactChangeReceiver != null)
			getActivity().unregisterReceiver(contactChangeReceiver);
		contactChangeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				Logger.d(TAG, "contct change recent update");
				// A contact change only redraws the existing rows so they pick up new contact
				// data; the recents are not queried again.
				recentListFragment.getRecentAdapter().notifyDataSetChanged();
				
				
			}
		};
		getActivity()
				.registerReceiver(
						contactChangeReceiver,
						new IntentFilter(
								"com.zalrebex.wizzy.updateContactListUI"));
		
		if (imageCacheReceiver != null)
			getActivity().unregisterReceiver(imageCacheReceiver);
		imageCacheReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				Logger.d(TAG, "contct change recent update");
				// Only empties the shared image cache; the rows are not redrawn here.
				ContactImageWorker.getInstance().clearCache();
				
				
			}
		};
		getActivity()
				.registerReceiver(
						imageCacheReceiver,
						new IntentFilter(
								"com.zalrebex.wizzy.updateImageCache"));

		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The receivers were registered on the activity, so they are unregistered on it.
		getActivity().unregisterReceiver(recentUpdateReceiver);
		getActivity().unregisterReceiver(contactChangeReceiver);
		getActivity().unregisterReceiver(imageCacheReceiver);
	}
	
	@Override
	public void onPause() {
		Logger.d(TAG, "!!! onPause");
		// A cancelled task skips onPostExecute, so the adapter keeps its earlier rows and the
		// spinner has to be hidden here.
		if (allRecentsTask != null) 
			allRecentsTask.cancel(true);
		if (missedRecentsTask != null) 
			missedRecentsTask.cancel(true);
		progressLayout.setVisibility(View.GONE);
		// This receiver is never registered; unregistering null would throw
		if (callReceiver != null)
			getActivity().unregisterReceiver(callReceiver);
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloads every time the tab resumes, without a spinner and with the All header
		// highlighted.
		loadAllRecents(false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		super.onViewCreated(view, savedInstanceState);
	}

}
