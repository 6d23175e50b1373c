/*
 * Binds grouped recent calls (ZangiRecent) to history rows and turns a tap on a row into a voice
 * call. Each bind shows the number at once, then either a cached contact's name and avatar or a
 * ContactLoadTask that fetches the contact, caches it and fades the name in if the row still shows
 * that number. makeCall allows the call only when the number is not blocked, the network is up and
 * messaging is registered or connected, and answers each refusal with a dialog or toast.
 */
package com.zalrebex.wizzy.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.wizzy.AbstractZangiActivity;
import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.ZangiMainApplication;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.wizzy.screens.imageloader.AvatarImageLoader;
import com.zalrebex.wizzy.screens.imageloader.ContactImageWorker;
import com.zalrebex.wizzy.screens.recent.RecentListFragment;
import com.zalrebex.wizzy.text.ConnectionToastManager;
import com.zalrebex.wizzy.voice.ActivityNavigator;
import com.zalrebex.zangi.EngineManager;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PhoneNumberUtils;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.recent.ZangiRecent;

import java.util.ArrayList;
import java.util.List;

public class RecentAdapter extends BaseAdapter {
	
	private List<ZangiRecent> zangiRecentGroups = new ArrayList<ZangiRecent>();

	private final LayoutInflater inflater;
	private Context mContext;
	private ContactImageWorker avatarInitialLoader = null;
	private ActivityNavigator mScreenService;
	private FragmentActivity mActivity;
	private Resources resources;
	/**
	 * Colours and status strings are resolved once in the constructor so each bind reuses them.
	 */
	private int color_red, color_black_sub, color_orange;
	private String status_missed, status_outgoing, status_incoming, zangi_out;
	
	private static final String TAG = ConversationAdapter.class.getSimpleName();
	private AvatarImageLoader mImageLoader;
	private RecentListFragment listFragment;

	public RecentAdapter(RecentListFragment recentListFragment, Context context, FragmentActivity activity) {
		this.mScreenService = ((NotificationEngine) NotificationEngine.getInstance2()).getCallStateHelper();
		this.inflater = LayoutInflater.from(context);
		this.resources = context.getResources();
		this.listFragment = recentListFragment;
		this.mImageLoader = recentListFragment.getImageLoader();
		this.mContext = context;
		this.mActivity = activity;
		color_red = resources.getColor(R.color.color_red);
		color_black_sub = resources.getColor(R.color.color_black_sub_text_color);
		color_orange = resources.getColor(R.color.app_main_color);
		status_missed = resources.getString(R.string.status_missed);
		status_outgoing = resources.getString(R.string.status_outgoing);
		status_incoming = resources.getString(R.string.status_incoming);
		zangi_out = resources.getString(R.string.zangi_out);
		
		// Draws avatars both for known contacts and for bare numbers, with chat_default_avatar as
		// the placeholder.
		avatarInitialLoader = new ContactImageWorker(mContext, R.drawable.chat_default_avatar);
	}
	
	/**
	 * Shown when a call targets a blocked number. The dialog cannot be dismissed by back or
	 * outside taps, so the user must choose unblock or cancel.
	 */
	private void blockedContactCallOrSendMessageAlert(final String number) {
		AlertDialog.Builder alertDialog = ZangiApplication.getAlertDialog(mContext);
		alertDialog.setTitle(R.string.titel_zangi);
		alertDialog.setMessage(R.string.block_contact_call_or_send_message_text);
		alertDialog.setCancelable(false);
		alertDialog.setPositiveButton(R.string.unbloc_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				List<String> numbers = new ArrayList<String>();
				// The number is formatted with the zip code from configuration, which defaults to
				// empty, and the same zip code is passed to unblockNumbers.
				numbers.add(PhoneNumberUtils.formatNumber(number, NotificationEngine.getInstance2().getConfigurationService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "")));
				NotificationEngine.getInstance2().getCoreService().unblockNumbers(numbers, NotificationEngine.getInstance2().getConfigurationService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", ""));
			}
		});
		
		alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		AlertDialog infoAlert = alertDialog.create();
		infoAlert.show();
		ZangiApplication.setCurrentDialog(infoAlert);
	}
	
	
	/**
	 * Stores in private call preferences whether the next call is a video call. commit writes
	 * synchronously, so the value is in place before makeCall runs right after it.
	 */
	public void callVideo(boolean callVideotype) {
		SharedPreferences.Editor videoCallEditor = ZangiMainApplication.getContext().getSharedPreferences(AppConstants.CALL_PREFERENCES_NAME, Activity.MODE_PRIVATE).edit();
		videoCallEditor.putBoolean(AppConstants.IS_VIDEO_CALL, callVideotype);
		videoCallEditor.commit();
	}
	

	@Override
	public int getCount() {
		return zangiRecentGroups.size();
	}

	@Override
	public Object getItem(int position) {
		return zangiRecentGroups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		RecentViewHolder holder;
        if (convertView == null) {
		    convertView = inflater.inflate(R.layout.recent_history_item, parent, false);
		    holder = new RecentViewHolder();
			holder.infoLayout = (RelativeLayout) convertView.findViewById(R.id.recent_info);
		    holder.displayNumber = (TextView) convertView.findViewById(R.id.recent_display_number);
		    holder.dateText = (TextView) convertView.findViewById(R.id.recent_date);
		    holder.timeTypeText = (TextView) convertView.findViewById(R.id.recent_time_type);
		    holder.callCountText = (TextView) convertView.findViewById(R.id.recent_call_count);
		    holder.avatarImage = (ImageView) convertView.findViewById(R.id.avatar_image);
		    // The name colour is set only when the row is created, since no step below changes it.
		    holder.displayNumber.setTextColor(resources.getColor(R.color.color_black_text_color));
		    convertView.setTag(holder);
		} else {
			holder = (RecentViewHolder) convertView.getTag();
		}
        final ZangiRecent recentCall = zangiRecentGroups.get(position);
        // The listener is replaced on every bind so it captures this position's recentCall. A tap
        // clears the recent badge count, broadcasts a badge refresh, records a voice call, places
        // the call and stores the number in configuration.
        holder.infoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NotificationEngine.getInstance2().getConfigurationService().putInt(AppConstants.RECENT_BADGE_COUNT, 0);
				ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.wizzy.ScreenRecent.badge"));
				String phoneNumber = recentCall.getNumber();
				callVideo(false);
				makeCall(phoneNumber);
				NotificationEngine.getInstance2().getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", phoneNumber, true);
			}
		});
        
        // A group of 3 calls shows "(3)"; a single call clears the text, which a recycled row may
        // still hold.
        if(recentCall.getCallCount() > 1) {
            holder.callCountText.setText("(" + recentCall.getCallCount() + ")");
        } else {
        	holder.callCountText.setText("");
        }
        
        holder.dateText.setText(recentCall.getDateText());
        // Missed calls are red, outgoing and incoming calls use the sub-text colour, and ZANGI_OUT
        // uses the app's main colour. Both views' colours are set each time because rows are
        // reused.
        switch (recentCall.getCallType()) {
		case MISSED:
			holder.callCountText.setTextColor(color_red);
			holder.timeTypeText.setTextColor(color_red);
			holder.timeTypeText.setText(status_missed);
			break;
		case OUTGOING:
			holder.timeTypeText.setTextColor(color_black_sub);
			holder.callCountText.setTextColor(color_black_sub);
			holder.timeTypeText.setText(status_outgoing);
			break;
		case INCOMING:
			holder.timeTypeText.setTextColor(color_black_sub);
			holder.callCountText.setTextColor(color_black_sub);
			holder.timeTypeText.setText(status_incoming);
			break;
		case ZANGI_OUT:
			holder.callCountText.setTextColor(color_orange);
			holder.timeTypeText.setTextColor(color_orange);
			holder.timeTypeText.setText(R.string.zangi_out);
			break;
		default:
			break;
		}
        
        // The raw number goes in first because ContactLoadTask later compares this text with its
        // own number; this order is what lets a stale task skip a row that has since been rebound.
        holder.displayNumber.setText(recentCall.getNumber());
		// A cache hit shows the name and the contact avatar immediately, with no background work.
		ZangiContact contact = NotificationEngine.getInstance2().getContactService().getCachedContact(recentCall.getNumber());
		if(contact != null) {
			holder.displayNumber.setText(contact.getName());
			avatarInitialLoader.loadImage(contact, holder.avatarImage, R.drawable.chat_default_avatar);
		} else {
			// On a miss, the lookup runs in the background while the avatar is loaded for the
			// number alone. SERIAL_EXECUTOR runs these tasks one at a time, in order.
			new ContactLoadTask(recentCall.getNumber(), holder, position).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Integer[]{position});
			avatarInitialLoader.loadImageForNumber(recentCall.getNumber(), holder.avatarImage, R.drawable.chat_default_avatar);
		}
		
		return convertView;
	}
	
	/**
	 * Returns true only when the activity's makeCall does; every refusal path returns false. The
	 * checks run in order: activity present, number not blocked, network available, then
	 * registered or connected.
	 */
	public boolean makeCall(String to) {
		boolean res = false;
		if (mActivity != null) {
			// A non-null block entry means the number is blocked, which leads to the unblock
			// dialog instead of a call.
			if (NotificationEngine.getInstance2().getCoreService().getBlockNumber(to) == null) {
				if (!NotificationEngine.getInstance2().getMessagingService().isNetworkAvailable()) {
					showCustomAlert(R.string.not_connected_system_error);
				} else {
					if (NotificationEngine.getInstance2().getMessagingService().isRegistered() || NotificationEngine.getInstance2().getMessagingService().isConnected()) {
						res = ((AbstractZangiActivity) mActivity).makeCall(to);
					} else {
						// When messaging is neither registered nor connected, the connecting toast
						// is flagged visible and no call is made.
						ConnectionToastManager.getInstance();
						ConnectionToastManager.setConnectingToastVisible(true);
					}
				}
			} else {
				blockedContactCallOrSendMessageAlert(to);
			}
		}
		
		return res;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * Shows a long custom toast with the given string resource. Any toast held in
	 * BaseCallFragment's shared field is cancelled first, so only the newest one is shown.
	 */
	public void showCustomAlert(int infoResurce) {
		Context context = ZangiMainApplication.getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.toast_layout, null);
		final TextView status = (TextView) view.findViewById(R.id.toast_layout_text);
		status.setText(infoResurce);

		if (BaseCallFragment.toast != null) {
			BaseCallFragment.toast.cancel();
		}
		
		BaseCallFragment.toast = new Toast(context);
		BaseCallFragment.toast.setView(view);
		BaseCallFragment.toast.setDuration(Toast.LENGTH_LONG);
		BaseCallFragment.toast.show();
	}

	/**
	 * The list is kept by reference, so the caller's later edits to it show at the next redraw.
	 */
	public void update(List<ZangiRecent> itemList) {
		this.zangiRecentGroups = itemList;
		notifyDataSetChanged();
	}

	/**
	 * Fades the name in from 10% to full opacity over 200 ms; a null contact or holder leaves the
	 * row untouched.
	 */
	public void updateItem(int index, ZangiContact contact, RecentViewHolder holder, String number) {
		if (contact != null) {
			if (holder != null) {
				holder.displayNumber.setText(contact.getName());
				Animation animation = new AlphaAnimation(0.1f, 1.0f);
				animation.setDuration(200);
				holder.displayNumber.setAnimation(animation);
				animation.startNow();
			}
		}
	}

	/**
	 * Fetches the contact for one number off the UI thread and caches it for later binds. Back on
	 * the UI thread, it writes the name into the holder it was started for.
	 */
	private class ContactLoadTask extends AsyncTask<Object, Void, Object> {

		/**
		 * Stays null when no contact is found or the lookup throws; updateItem then changes
		 * nothing.
		 */
		private ZangiContact contact = null;
		private final String number;
		private final RecentViewHolder holder;
		private final int position;

		public ContactLoadTask(String number, RecentViewHolder holder, int position) {
			super();
			this.number = number;
			this.holder = holder;
			this.position = position;
		}

		protected Integer loadContact(final Integer... params) {
			try {
				// Only a found contact is cached, so a number with no contact is looked up again
				// on every bind.
				ZangiContact zangiContact = EngineManager.getInstance().getContactService().getContactByNumber(number);
				if (zangiContact != null) {
					contact = zangiContact;
					NotificationEngine.getInstance2().getContactService().cacheContact(number, zangiContact);
				}
			} catch (Exception e) {
				// Errors are only logged, and the task still returns the position, so
				// onPostExecute runs.
				Logger.e(TAG, e.getMessage());
			}
			return params[0];
		}

		protected void onContactLoaded(Integer index) {
			// A recycled row shows a different number by now, so the name is applied only while
			// the holder still shows this task's number.
			if (holder.displayNumber.getText().toString().equals(number)) {
				updateItem(index, contact, holder, number);
			}
		}

		@Override
		protected Object doInBackground(Object... params) {

			// The Object[] params arrive as the Integer[] given to executeOnExecutor, which is why
			// this cast holds.
			return loadContact((Integer[]) params);
		}

		@Override
		protected void onPostExecute(Object param) {
			onContactLoaded((Integer) param);
		}
	}
	
	private class RecentViewHolder {
		public RelativeLayout infoLayout;
		public TextView displayNumber;
		public TextView dateText;
		public TextView timeTypeText;
		public TextView callCountText;
		public ImageView avatarImage;
	}
}
