/*
 * Shows the details of one recent call entry: its calls, the matching contact's name, photo,
 * numbers, online status and block state, with actions to call, call out, call back, message,
 * invite, add to favorites, block and open shared media. onCreateView binds the views and reads
 * the entry from MainZangiActivity's shared arguments, or else from the activity intent. onResume
 * registers three broadcast receivers and calls refresh, which rebuilds the call list, resolves or
 * builds the contact and sets which buttons show; onPause unregisters the receivers. The block
 * label's text also serves as the blocked state read by the block listener and the status
 * receiver, and most listeners need refresh to have filled recent, contact and phoneNumbers first.
 */
package com.zalrebex.wizzy.screens.recent;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalrebex.wizzy.MainZangiActivity;
import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.adapter.AledtDialogAdapter;
import com.zalrebex.wizzy.adapter.ContactNumbersAdapter;
import com.zalrebex.wizzy.adapter.RecentInfoAdapter;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.wizzy.screens.BaseFragmentActivity;
import com.zalrebex.wizzy.screens.HomeTabsFragment;
import com.zalrebex.wizzy.screens.SharedMediaFragmentActivity;
import com.zalrebex.wizzy.text.DateTimeUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Constants;
import com.zalrebex.zangi.core.utils.ContactUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PhoneNumberUtils;
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.recent.RecentCallType;
import com.zalrebex.zangi.core.model.recent.ZangiRecent;
import com.zalrebex.zangi.core.model.recent.ZangiRecentItem;
import com.zalrebex.zangi.core.model.sms.InstantMessage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class RecentInfoScreen extends BaseCallFragment {
	private static final String TAG = RecentFragment.class.getCanonicalName();
	
	private RecentInfoAdapter recentAdapter;
	private ListView numbersList;
	private ContactNumbersAdapter numbersAdapter;
	private LinearLayout callButton;
	private LinearLayout messageButton;
	private ImageButton addContactButton;
	private ImageView contactImage;
	private TextView outgoingDate;
	private TextView contactName;
	private RelativeLayout outgoingHeader;
	private LinearLayout buttonsLayout;
	private LinearLayout videoCallLayout;
	private LinearLayout addToFavoriteLayout;
	private LinearLayout callOutInclude;
	private LinearLayout callBackInclude;
	private LinearLayout inviteButton;
	private View buttonsInclude;
	private View videoCallMessage;
	private View mainLayout;
	private View dividerLine;
	private TextView statusText;
	private ScrollView scrollView;
	private LinearLayout callOutLayout;
	private LinearLayout callBackLayout;
	private LinearLayout sharedMediaHolder;
	private TextView blockText;
	
	private ZangiRecent recent;
	private ZangiContact contact;
	/**
	 * Reused across refreshes: cleared and refilled each time refresh runs, then handed to
	 * recentAdapter.
	 */
	private List<ZangiRecentItem> recentItems = new ArrayList<ZangiRecentItem>();
    
	/**
	 * Filled only by refresh when a stored contact matches the recent number; the invite and
	 * favorite listeners index into it, so they depend on that refresh having run.
	 */
	private String[] phoneNumbers;
	/**
	 * Set in onCreateView to the first blocked match found among the contact's formatted numbers,
	 * or to the lookup for the recent number when no contact matches; null means nothing is
	 * blocked.
	 */
	private ZangiBlockNumber blockNumber;
	/**
	 * Built lazily in onResume and set back to null in onPause, so each resume registers a fresh
	 * instance.
	 */
	BroadcastReceiver contactUpdateReceiver;
	private BroadcastReceiver messageReceiver;
	private BroadcastReceiver makeCallReceiver;
	private RelativeLayout progressLayout;
	private ProgressBar progressBar;
	private int progress3;

	public RecentInfoScreen() {
		setPendingNumber(TAG);
		setCurrentScreen(ScreenType.TAB_HISTORY_T);
	}
	
	private void refresh() {
		
		// The entry comes from the activity-wide arguments first, falling back to the intent extra
		// under the same key.
		recent = (ZangiRecent) MainZangiActivity.getArguments().getSerializable(Constants.RECENT_ITEM);
		if (recent == null) {
			recent = (ZangiRecent)getActivity().getIntent().getSerializableExtra(Constants.RECENT_ITEM);
		}
		if (recent != null) {
			recentItems.clear();
			for (ZangiRecentItem callInfo : recent.getItems()) {
				// An outgoing call that lasted zero seconds is relabelled CANCELED on the shared
				// item itself, so a 0 s outgoing call shows as canceled and then passes the filter
				// below.
				if (callInfo.getDuration() == 0 && callInfo.getCallType() == RecentCallType.OUTGOING) {
					callInfo.setCallType(RecentCallType.CANCELED); // Canceled
				}
				// Only the six listed call types are kept; an item of any other type is dropped
				// from the list shown.
				if (callInfo.getCallType() == RecentCallType.OUTGOING || callInfo.getCallType() == RecentCallType.CANCELED || callInfo.getCallType() == RecentCallType.ZANGI_OUT) {
					recentItems.add(callInfo);
				}
				else if(callInfo.getCallType() == RecentCallType.INCOMING ||callInfo.getCallType() == RecentCallType.MISSED ||callInfo.getCallType() == RecentCallType.CALLBACK){
					recentItems.add(callInfo);
				}
			}
			
			recentAdapter.update(recentItems);
			// With no qualifying calls the header with the date is hidden, but the date text is
			// still set below.
			if (recentItems.isEmpty()) {
				outgoingHeader.setVisibility(View.GONE);
			}
			outgoingDate.setText(DateTimeUtils.formatLongDate(recent.getDate()));

			contact = getCallService().getContactByNumber(recent.getNumber());
			
			// Numbers sent for a presence request: each contact number, formatted against the
			// value stored under the IDENTITY_ZIP_CODE key, skipping null or empty results and any
			// equal to the value stored under IDENTITY_DISPLAY_NAME.
			ArrayList<String> numbersForStatus = new ArrayList<String>();
			if (contact != null) {

				for (ZangiNumber number : contact.getNumbers()) {
                    String phoneNumber=PhoneNumberUtils.formatNumber(number.getNumber(),getNavigator().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", ""));
                    if (phoneNumber!=null) {
                        if (phoneNumber.length() > 0 && !phoneNumber.equals(getNavigator().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", ""))) {
                            numbersForStatus.add(phoneNumber);
                        }
                    }
				}
			} else {
				numbersForStatus.add(PhoneNumberUtils.formatNumber(recent.getNumber(), getNavigator().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "")));
			}
			
			// Replies arrive later as INST_MESSAGES_RECEIVED broadcasts, which messageReceiver
			// passes to updateStatus.
			getMessageService().requestUsersStatus(numbersForStatus);
			
			loadContactImage(contactImage, contact);
			// Normalized form of the recent number, used below to find which of the contact's own
			// numbers it is.
			String exNumber = PhoneNumberUtils.normalizeNumber(recent.getNumber(), initAdapter());
			String expectedNumber = null;
			if (contact != null) {
				// A contact for which isZangi is true gets the button row and the video call
				// message; any other contact gets the alternative button include instead.
				if (contact.isZangi()) {
					buttonsLayout.setVisibility(View.VISIBLE);
					videoCallMessage.setVisibility(View.VISIBLE);
					buttonsInclude.setVisibility(View.GONE);
				}
				else {
					buttonsLayout.setVisibility(View.GONE);
					videoCallMessage.setVisibility(View.GONE);
					buttonsInclude.setVisibility(View.VISIBLE);
				}
				
				// Sized to every number, but filled only with non-null ones in order, so trailing
				// slots stay null when some numbers are null.
				phoneNumbers = new String[contact.getNumbers().size()];
				int i = 0;
				for (ZangiNumber number : contact.getNumbers()) {
					if (number.getNumber() != null) {
						phoneNumbers[i] = number.getNumber();
						i++;
					}
				}
				
				contactName.setText(contact.getName());
				if (contact.getNumbers() == null) {
					contact = ContactUtils.loadContactNumbers(ZangiApplication.getContext(), contact);
				}
				// Compares normalized forms so that differently written versions of one number
				// match; on a match expectedNumber keeps the contact's own spelling.
				boolean found = false;
				for (ZangiNumber number : contact.getNumbers()) {
					if (exNumber != null && exNumber.equals(PhoneNumberUtils.normalizeNumber(number.getNumber(), initAdapter()))) {
						found = true;
						expectedNumber = number.getNumber();
						break;
					}
				}
				if(found){
					addContactButton.setVisibility(View.GONE);
				}
				else{
					addContactButton.setVisibility(View.GONE);
				}
			} else {
				// With no stored contact, a one-number contact is built from the raw recent
				// number, labelled as mobile, so the numbers list and the code below always have a
				// non-null contact.
				buttonsLayout.setVisibility(View.VISIBLE);
				contactName.setText(recent.getNumber());
				contact = new ZangiContact();
				List<ZangiNumber> numbers = new ArrayList<ZangiNumber>();
				ZangiNumber number = new ZangiNumber();
				number.setLabel(getString(R.string.title_mobile));
				number.setNumber(recent.getNumber());
				numbers.add(number);
				contact.setNumbers(numbers);
				addContactButton.setVisibility(View.VISIBLE);
			}
			
			// The favorite entry shows only while the contact has a number not yet marked favorite
			// and an external contact id.
			if (contact == null || (contact != null && contact.isAnyNotFavoriteNumber() && contact.getExtId() != null)) {
				addToFavoriteLayout.setVisibility(View.VISIBLE);
				dividerLine.setVisibility(View.VISIBLE);
			}
			else {
				addToFavoriteLayout.setVisibility(View.GONE);
				dividerLine.setVisibility(View.GONE);
			}
			
			// Falls back first to the raw recent number, then to an empty string, so the adapter
			// never receives null.
			if(expectedNumber == null)
				expectedNumber = recent.getNumber();
			if (expectedNumber == null) 
				expectedNumber = "";
			
			numbersAdapter.setRecentNumber(expectedNumber);
			numbersAdapter.update(contact.getNumbers());
		}
	}
	
	/**
	 * Dials the recent number and stores it under IDENTITI_CALL_NUMBER; does nothing when no entry
	 * was loaded.
	 */
	private void callRecent() {
		if (recent != null) {
			callContact(recent.getNumber());
			getNavigator().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", recent.getNumber(), true);
		}
	}
	
    private void sendMessage() {
		if (recent != null) {
			startConversation(recent.getNumber(),recent.getName(),null,false);
		}
	}
	
	private void openNativeContact() {
		if (recent != null) {
			((BaseFragmentActivity)getActivity()).startNativeContactActivity(true, recent.getNumber());
		}
	}
	
	/**
	 * Sets a circular crop of the contact's photo from the system contacts provider, or a letter
	 * avatar built from the name and id when there is no photo stream or it fails to decode.
	 * Without an external id the image view keeps whatever it already shows.
	 */
	private void loadContactImage(ImageView imageView, ZangiContact contact) {
		if(contact != null && contact.getExtId() != null) {
			try {
				Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.getExtId());
				InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(getActivity().getContentResolver(), uri, true);
				if (input != null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
					Bitmap bitmap = BitmapFactory.decodeStream(input);
					// A photo that does not decode gets the letter avatar.
					if (bitmap == null) {
						input.close();
						imageView.setImageBitmap(loadAvatarBitmap(contact.getFirstName(), contact.getLastName(), contact.getExtId()));
						return;
					}

			        // Draws into a new ARGB_8888 bitmap of the photo's size so the pixels outside
			        // the circle can stay transparent.
			        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Config.ARGB_8888);
			        Canvas canvas = new Canvas(output);

			        Paint paint = new Paint();
			        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

			        // Crop the photo to a circle
			        paint.setAntiAlias(true);
			        canvas.drawARGB(0, 0, 0, 0);
			        paint.setColor(0xff424242);
			        // The circle is centred on the photo with radius half its width, using integer
			        // division: for a 96x64 photo the centre is (48,32) and the radius 48, so the
			        // top and bottom of the circle are cut off by the canvas.
			        canvas.drawCircle(bitmap.getWidth()/2, bitmap.getHeight()/2, bitmap.getWidth()/2, paint);
			        
			        // SRC_IN keeps photo pixels only where the circle was drawn, turning the
			        // opaque grey circle into a mask.
			        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			        canvas.drawBitmap(bitmap, rect, rect, paint);

					imageView.setImageBitmap(output);
					input.close();
				} else {
					imageView.setImageBitmap(loadAvatarBitmap(contact.getFirstName(), contact.getLastName(), contact.getExtId()));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Status 1 shows online; 0 shows the last-seen time, or blank when last activity is -1; 2
	 * shows blank. Any other status leaves the text as it was.
	 */
	private void updateStatus(InstantMessage instantMessage) {
		if(instantMessage.getStatus() == 1) {
			statusText.setText(R.string.online);
		} else if(instantMessage.getStatus() == 0) {
			if(instantMessage.getLastActivity() != -1) {
				Calendar cal = new GregorianCalendar();
				// Last activity is taken as seconds ago and scaled to milliseconds: a value of 120
				// gives a time two minutes before now.
				cal.setTime(new Date(System.currentTimeMillis() - instantMessage.getLastActivity()*1000L));
				statusText.setText(DateTimeUtils.formatLastOnline(cal));
			}else {
				statusText.setText("");
			}
		} else if(instantMessage.getStatus() == 2) {
			statusText.setText("");
		}
	}
	
	/**
	 * Rejects the number when formatting returns null, and stops with a toast when not connected.
	 * The CALL_OUT_ACTION flag is set before startCall, and the number is stored only if startCall
	 * returned non-null.
	 */
	public void callOut(String num) {
		if (PhoneNumberUtils.formatNumber(num, initAdapter()) != null) {
			if (!getConnectionService().isConnected()) {
				showToastResource(R.string.not_connected_system_error);
				return;
			}

			getNavigator().putBoolean("CALL_OUT_ACTION", true);
			boolean success = startCall(num, PhoneNumberUtils.formatNumber(num, initAdapter()),true) != null;
			if (success) {
				getNavigator().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", num, true);
			}
		} else {
			showToastResource(R.string.invalid_number);
		}
	}
	
	/**
	 * The progress overlay is shown before the request; when makeCallback returns false it is
	 * hidden at once, otherwise it stays until hideProgress runs, for example through
	 * showHelpDialog.
	 */
	public void callBack(String num) {
		showCallBackProgress(progressLayout, mainLayout, progressBar);
		if (!makeCallback(num, progressLayout, mainLayout)) {
			hideProgress();
		}
	}
	
	/**
	 * Marks every number whose text equals the given one, saves the contact, broadcasts
	 * favoriteAdd and redraws the numbers list. Does nothing when no contact is loaded.
	 */
	private void setFavorite(String number, boolean isFavorite) {
		if (contact != null) {
			for (ZangiNumber num : contact.getNumbers()) {
				if (num.getNumber().equals(number)) {
					num.setFavorite(isFavorite);
				}
			}
			NotificationEngine.getInstance2().getRegistrationService().updateContact(contact, false);
			Intent intent = new Intent("com.zalrebex.wizzy.favoriteAdd");
			ZangiApplication.getContext().sendBroadcast(intent);
			numbersAdapter.update(contact.getNumbers());		
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View vw = inflater.inflate(R.layout.screen_recent_info, container, false);
		mainLayout = (RelativeLayout)vw.findViewById(R.id.main_recent_info_layout);
		buttonsInclude = vw.findViewById(R.id.buttons_include_layout);
		videoCallMessage = vw.findViewById(R.id.video_call_message_layout);
		inviteButton = (LinearLayout)vw.findViewById(R.id.invite_long_button);
		sharedMediaHolder = (LinearLayout)vw.findViewById(R.id.shared_media_holder);
		callOutLayout = (LinearLayout)vw.findViewById(R.id.contact_info_call_out_layout);
		callBackLayout = (LinearLayout)vw.findViewById(R.id.contact_info_call_back_layout);
		callOutInclude = (LinearLayout)vw.findViewById(R.id.call_out_include);
		callBackInclude = (LinearLayout)vw.findViewById(R.id.callback_button_include);
		blockText = (TextView)vw.findViewById(R.id.block_contact_text);
		callButton =(LinearLayout)vw.findViewById(R.id.recent_call_button);
		messageButton = (LinearLayout)vw.findViewById(R.id.message_button_layout_id);
		addContactButton = (ImageButton)vw.findViewById(R.id.recent_add_contact_button);
		addToFavoriteLayout = (LinearLayout)vw.findViewById(R.id.add_to_favorite);
		dividerLine = (View)vw.findViewById(R.id.divider_line_add_to_favorite);
		numbersList = (ListView)vw.findViewById(R.id.numbers_layout);
		// The entry is read here as well as in refresh because the contact lookup and the block
		// state below are needed before onResume runs.
		recent = (ZangiRecent) MainZangiActivity.getArguments().getSerializable(Constants.RECENT_ITEM);
		if (recent == null) {
			recent = (ZangiRecent)getActivity().getIntent().getSerializableExtra(Constants.RECENT_ITEM);
		}
		contact = getCallService().getContactByNumber(recent.getNumber());
		// The adapter gets the contact as looked up here, which can be null; refresh later passes
		// it a number list through update.
		numbersAdapter = new ContactNumbersAdapter(getActivity(), numbersList, contact, this);
		numbersList.setBackgroundColor(0);
		numbersList.setAdapter(numbersAdapter);
		buttonsLayout = (LinearLayout)vw.findViewById(R.id.layout_buttons);
		statusText = (TextView)vw.findViewById(R.id.status);
		videoCallLayout = (LinearLayout)vw.findViewById(R.id.contact_info_video_call_layout);
		contactImage = (ImageView) vw.findViewById(R.id.recent_contact_image);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
		getResources();
		scrollView=(ScrollView)vw.findViewById(R.id.page_scroll_view);
		contactImage.setBackgroundResource(R.drawable.default_contact_avatar);
		ListView outgoingCallsList = (ListView) vw.findViewById(R.id.recent_outgoing_calls_list);
		outgoingHeader = (RelativeLayout)vw.findViewById(R.id.recent_outgoing_header);
		outgoingDate = (TextView) vw.findViewById(R.id.recent_outgoing_date);
		contactName = (TextView) vw.findViewById(R.id.recent_contact_name);
		recentAdapter = new RecentInfoAdapter(getActivity(),outgoingCallsList);
		
		inviteButton.setOnClickListener(inviteClickListener);
		addToFavoriteLayout.setOnClickListener(favoriteClickListener);
		outgoingCallsList.setAdapter(recentAdapter);
		progressLayout = (RelativeLayout) vw.findViewById(R.id.progress_layout);
		progressBar = (ProgressBar) vw.findViewById(R.id.progressBar1);
		progressBar.setProgress(0);
		progress3 = 0;
		
		videoCallLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setSelectionMode(true);

				callRecent();		

			}
		});
		
		// Posted so the scroll to the top happens after the first layout pass, when the scroll
		// view has its content size.
		scrollView.post(new Runnable() {
			 
	        @Override
	        public void run() {
	            scrollView.fullScroll(ScrollView.FOCUS_UP);
	        }
	    });
		
		if(contact!=null){
			// Stops at the first of the contact's numbers that is blocked, so one blocked number
			// is enough for the label to read unblock.
			for (int i = 0; i < contact.getNumbers().size(); i++) {
				blockNumber=getAppInstance().getCoreService().getBlockNumber(
						PhoneNumberUtils.formatNumber(contact.getNumbers().get(i).getNumber(), getNavigator().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "")));
				if (blockNumber != null) {
					break;
				}
			}
			
		}
		else{
			blockNumber=getAppInstance().getCoreService().getBlockNumber(PhoneNumberUtils.formatNumber(recent.getNumber(),getNavigator().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "")));
		}

		// The label text set here is later compared with the block string to tell whether the
		// contact counts as blocked.
		if(blockNumber==null){
			blockText.setText(getActivity().getString(R.string.block_contact));
		}
		else{
			blockText.setText(getActivity().getString(R.string.unblock_contact));
		}
		
		blockText.setOnClickListener(blockClickListener);
		callBackLayout.setOnClickListener(callBackClickListener);
		callBackInclude.setOnClickListener(callBackClickListener);
		callOutInclude.setOnClickListener(callOutClickListener);
		callOutLayout.setOnClickListener(callOutClickListener);
		
		sharedMediaHolder.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Uses the contact as last set by refresh and formats each of its numbers for the
				// shared media screen.
				String[] elements=new String[contact.getNumbers().size()];
				for(int i=0;i<contact.getNumbers().size();i++){
					elements[i]=PhoneNumberUtils.formatNumber(contact.getNumbers().get(i).getNumber(), initAdapter());
				}
				Intent intent=new Intent(getActivity(),SharedMediaFragmentActivity.class);
				intent.putExtra(Constants.SHARED_MEDIA_NUMBERS, elements);
				startActivity(intent);
			}
		});
		
		return vw;
	}

	@Override
	public void onPause() {
		super.onPause();
		// All three receivers are registered in onResume, so each pause is expected to follow a
		// resume.
		getActivity().unregisterReceiver(messageReceiver);
		getActivity().unregisterReceiver(contactUpdateReceiver);
		getActivity().unregisterReceiver(makeCallReceiver);
		
		contactUpdateReceiver = null;
		// Records tab index 1 in the shared arguments when leaving this screen.
		MainZangiActivity.getArguments().putInt(Constants.SELECTED_TAB, 1);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// onPause sets this field to null, so a new receiver is created and registered on each
		// resume; on a contact list update broadcast it reruns refresh.
		if(contactUpdateReceiver == null && getActivity() != null) {
			contactUpdateReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					refresh();
				}

			};
			
			getActivity().registerReceiver(contactUpdateReceiver, new IntentFilter("com.zalrebex.wizzy.updateContactListUI"));
		}
		
		// Handles makeCall broadcasts sent with the app broadcast permission: dials the number
		// extra with selection mode false and stores it under IDENTITI_CALL_NUMBER.
		makeCallReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				setSelectionMode(false);

				callContact(intent.getStringExtra("number")); 
				getNavigator().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", intent.getStringExtra("number"), true);
			}
		};
		
		getActivity().registerReceiver(makeCallReceiver, new IntentFilter("makeCall"), AppConstants.APP_BROADCAST_PERMISSION, null);
		
		messageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(android.content.Context context, android.content.Intent intent) {
				InstantMessage instantMessage = (InstantMessage) intent.getSerializableExtra("com.zalrebex.wizzy.INST_MESSAGE_OBJECT");
				// Presence is shown only for messages whose alias belongs to the contact, and only
				// while the label reads block, that is while the contact is not blocked.
				if (instantMessage != null && containsNumber(contact, instantMessage.getAlias())) {	
					if(blockText.getText().equals(getActivity().getString(R.string.block_contact))) {
					updateStatus(instantMessage);
					Logger.d(TAG, "!!!!!isOnline=" + instantMessage.getStatus());
					}
				}
			};
		};
		getActivity().registerReceiver(messageReceiver, new IntentFilter("com.zalrebex.wizzy.INST_MESSAGES_RECEIVED"));
		// refresh runs after the receivers are registered so status replies to its presence
		// request are caught; it also leaves contact non-null whenever an entry was loaded, which
		// the loop below relies on.
		refresh();

		// The shared media entry is shown only when some number of the contact has messages
		List conversations=new ArrayList();
		for(int i=0;i<contact.getNumbers().size();i++){
			// Each number is formatted and given a fixed chat domain suffix to form the address
			// that messages are looked up by.
			String chatAddress=PhoneNumberUtils.formatNumber(contact.getNumbers().get(i).getNumber(), initAdapter())+"@msg.chat.example";
			if(NotificationEngine.getInstance2().getRegistrationService().getMessages(chatAddress)!=null){
				conversations.addAll(NotificationEngine.getInstance2().getRegistrationService().getMessages(chatAddress));
			}
		}

		// Messages for several numbers are summed, so a single message on any number is enough to
		// show the entry.
		if(conversations.size()>0){
			sharedMediaHolder.setVisibility(View.VISIBLE);
		}
		else{
			sharedMediaHolder.setVisibility(View.GONE);
		}
	}
	
	private OnClickListener callBackClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (recent != null) {
				// The block check uses the raw recent number; a blocked number opens the unblock
				// dialog instead of calling.
				if (NotificationEngine.getInstance2().getCoreService().getBlockNumber(recent.getNumber())==null) {
					callBack(recent.getNumber());
					getNavigator().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", recent.getNumber(), true);
				} else {
					showUnblockDialog(recent.getNumber(), blockText);
				}
			}
		}
	};
	
	private OnClickListener callOutClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (recent != null) {
				if (NotificationEngine.getInstance2().getCoreService().getBlockNumber(recent.getNumber())==null) {
					callOut(recent.getNumber());
					getNavigator().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", recent.getNumber(), true);
				} else {
					showUnblockDialog(recent.getNumber(),blockText);
				}
			}
			
		}
	};
	
	private final OnClickListener blockClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Collects the contact's formatted numbers, skipping any that fail to format; with no
			// contact the list is empty.
			List<String> numbers=new ArrayList<String>();
			if(contact!=null){
				for (int i = 0; i < contact.getNumbers().size(); i++) {
					String number=PhoneNumberUtils.formatNumber(contact.getNumbers().get(i).getNumber(),getNavigator().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", ""));
					if (number!=null){
						numbers.add(number);
					}
				}	
			}
			// The current label text chooses between the block and unblock dialogs, which receive
			// the label to update.
			if(blockText.getText().equals(getActivity().getString(R.string.block_contact))){
				showBlockDialog(numbers, blockText);
			}
			else{
				showUnblockContactDialog(numbers,blockText);
			}
		}
	};
	
	private final OnClickListener inviteClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// With no numbers nothing happens; with one the invite goes straight out; with several
			// the chosen row index selects the entry in phoneNumbers.
			if (phoneNumbers.length > 0) {
				if (phoneNumbers.length == 1) {
					sendInvitationSms(phoneNumbers[0]);
				} else {
					AlertDialog.Builder alertDialog = ZangiApplication
							.getAlertDialog(getActivity());
					alertDialog.setTitle(R.string.invite_btn);
					alertDialog.setAdapter(
							new AledtDialogAdapter(getActivity(), contact,
									AledtDialogAdapter.DialogContactType.ALL),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									sendInvitationSms(phoneNumbers[which]);
								}
							});
					alertDialog.create().show();
				}
			}
		}
	};
	
	private final OnClickListener favoriteClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {			
				// One number is marked at once and the entry hidden; with several, the dialog
				// lists only non-favorite numbers, and the entry hides once none remain or when
				// there are none to list.
				if (phoneNumbers.length > 0) {
					if (phoneNumbers.length == 1) {
						setFavorite(phoneNumbers[0], true);
						addToFavoriteLayout.setVisibility(View.GONE);
						dividerLine.setVisibility(View.GONE);
					}
					else {
						final ListAdapter adapter = new AledtDialogAdapter(getActivity(), contact, AledtDialogAdapter.DialogContactType.NO_FAVORITES);
						if (adapter.getCount() > 0) {
							AlertDialog.Builder alertDialog = ZangiApplication.getAlertDialog(getActivity());
							alertDialog.setTitle(R.string.add_to_favorites);
							alertDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
		
								@Override
								public void onClick(DialogInterface dialog, int which) {
									setFavorite(((ZangiNumber)adapter.getItem(which)).getNumber(), true);
									if (!contact.isAnyNotFavoriteNumber()) {
										addToFavoriteLayout.setVisibility(View.GONE);
										dividerLine.setVisibility(View.GONE);
									}
								}
							});
							alertDialog.create().show();
						}
						else {
							addToFavoriteLayout.setVisibility(View.GONE);
							dividerLine.setVisibility(View.GONE);
						}
					}
				}		
		}
	};

	/**
	 * Runs after onCreateView, so the buttons used here are already bound.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		callButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The plain call button passes false for selection mode, while the video call
				// layout passes true before the same callRecent.
				setSelectionMode(false);

				callRecent();
			}
		});
		
		messageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendMessage();
			}
		});
		
		addContactButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openNativeContact();
			}
		});

	}
	
	/**
	 * Undoes the call-back progress state: hides the overlay and enables the home tab widget and
	 * the main layout again.
	 */
	protected void hideProgress() {
		progressLayout.setVisibility(View.GONE);
		HomeTabsFragment.tabWidget.setEnabled(true);
		setViewEnabled(mainLayout, true);
	}
	
	/**
	 * Clears any call-back progress first so that the tabs and screen are enabled again before the
	 * help dialog appears.
	 */
	@Override
	protected void showHelpDialog(int hederTextId, int msgId) {
		hideProgress();
		super.showHelpDialog(hederTextId, msgId);
	}
}
