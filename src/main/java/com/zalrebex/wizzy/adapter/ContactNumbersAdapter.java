/*
 * Shows a contact's phone numbers as rows with a label, the number, Zangi and favorite icons and a
 * rates button, and wires each row to call, copy or look up rates. The list stays empty until
 * setZangiContact or update supplies numbers; update also resizes the ListView before it notifies.
 * A tap broadcasts a makeCall intent and a long press opens a copy dialog. The rates button opens
 * RatesInfoActivity when the messaging service reports a connection, and shows a toast otherwise.
 */
package com.zalrebex.wizzy.adapter;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.RatesInfoActivity;
import com.zalrebex.wizzy.ZangiMainApplication;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.wizzy.screens.contactinfo.ContactInfoFragment;
import com.zalrebex.wizzy.text.BitmapUtils;
import com.zalrebex.wizzy.text.ListViewUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.services.ContactService;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.PhoneNumberUtils;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import java.util.ArrayList;
import java.util.List;

public class ContactNumbersAdapter extends BaseAdapter {
	private static final String TAG = ContactNumbersAdapter.class.getCanonicalName();
	/**
	 * Empty until setZangiContact or update is called, so the list starts with no rows.
	 */
	private List<ZangiNumber> zangiNumbers = new ArrayList<ZangiNumber>();
	private Context context;
	private ListView listView;
	private final LayoutInflater inflater;
	private ZangiContact zangiContact;
	/**
	 * Number to highlight in the last-call colour; getView compares it with each row's number.
	 */
	private String recentNumber;
	private BaseCallFragment mBaseScreen;

	public ContactNumbersAdapter(Context context, ListView listView,
			ZangiContact zangiContact, BaseCallFragment mBaseScreen) {
		this.context = context;
		this.listView = listView;
		this.zangiContact = zangiContact;
		this.mBaseScreen = mBaseScreen;
		
		inflater = LayoutInflater.from(context);
		
	}

	@Override
	public int getCount() {
		return zangiNumbers.size();
	}

	@Override
	public Object getItem(int position) {
		return zangiNumbers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returning false for every position marks all rows as disabled, so taps reach the listeners
	 * that getView sets on each row view rather than the list's item click.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContactNumberViewHolder holder = null;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.contact_number_info_item,
					parent, false);
			holder = new ContactNumberViewHolder();
			holder.label = (TextView) convertView
					.findViewById(R.id.contact_number_label);
			holder.ratesButton = (Button) convertView
					.findViewById(R.id.rates_info_activity);
			holder.numberText = (TextView) convertView
					.findViewById(R.id.contact_number);
			holder.zangiIcon = (ImageView) convertView
					.findViewById(R.id.recent_is_zangi);
			holder.favoriteIcon = (ImageView) convertView
					.findViewById(R.id.recent_is_favorite);
			convertView.setTag(holder);
		} else {
			holder = (ContactNumberViewHolder) convertView.getTag();
		}
		ZangiNumber number = zangiNumbers.get(position);
		// A null entry leaves the row's views and listeners as they were last bound.
		if (number != null) {
			holder.label
					.setText(BitmapUtils.getNumberLabel(number.getLabel(), context));
			holder.numberText.setText(number.getNumber());
			if (zangiNumbers.get(position).isZangi()) {
				holder.zangiIcon.setVisibility(View.VISIBLE);
			} else {
				holder.zangiIcon.setVisibility(View.INVISIBLE);
			}
			if (zangiNumbers.get(position).isFavorite()) {
				holder.favoriteIcon.setVisibility(View.VISIBLE);
			} else {
				holder.favoriteIcon.setVisibility(View.INVISIBLE);
			}
			// The number is read back from the text view just set; this final copy is captured by
			// the rates, click and long-click listeners below.
			final String phoneNumber = holder.numberText.getText().toString();
			// The rates button is hidden when normalizeNumber returns null for this number under
			// the stored zip-code setting (default empty), and shown otherwise.
			String nmb = PhoneNumberUtils.normalizeNumber(phoneNumber, NotificationEngine.getInstance2().getAudioEngine().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", ""));
			if(nmb == null){
			holder.ratesButton.setVisibility(View.GONE);
			} else {
				holder.ratesButton.setVisibility(View.VISIBLE);
			}
			
			// Listeners are replaced on every bind, so a recycled row acts on its current number
			// and not on the number it showed before.
			holder.ratesButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The connection is checked when the button is clicked, not when the row is
					// bound. The activity is started from the application context, which needs
					// FLAG_ACTIVITY_NEW_TASK.
					boolean isConnected = NotificationEngine.getInstance2().getMessagingService().isConnected();
					if (isConnected) {
						Intent infoIntent = new Intent(ZangiMainApplication.getContext(),
								RatesInfoActivity.class);
						infoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						infoIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						infoIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						infoIntent.putExtra(AppConstants.RATES_NUMBER_EXTRA, phoneNumber);
						ZangiMainApplication.getContext().startActivity(infoIntent);
					} // end isconnected if
					else showCustomAlert(R.string.not_connected);
				}
			});
			
			// Both branches set a colour because rows are recycled. While recentNumber is null,
			// equals returns false, so every row gets the default colour.
			if (number.getNumber().equals(recentNumber)) {
				holder.numberText.setTextColor(context.getResources().getColor(R.color.last_call_number_color));
			}else {
				holder.numberText.setTextColor(context.getResources().getColor(R.color.def_text_color));
			}

			convertView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Sets the static ContactInfoFragment.callInitiated flag, then
							// broadcasts makeCall with the phone number in the number extra.
							ContactInfoFragment.callInitiated = true;
							context.sendBroadcast(new Intent(
									"makeCall").putExtra("number", phoneNumber));
						}
					});
			convertView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					menuDialogForTextMessage(phoneNumber);
					// Returning true consumes the long click so the row's click does not also fire.
					return true;
				}
			});
		}
		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	
	/**
	 * Replaces the contact and the shown list but does not notify, so the list redraws only after
	 * notifyDataSetChanged or update.
	 */
	public void setZangiContact(ZangiContact zangiContact) {
		this.zangiContact = zangiContact;
		this.zangiNumbers = zangiContact.getNumbers();
	}

	/**
	 * Builds a cancelable dialog titled with the number and holding one copy item. Choosing index
	 * 0 puts the number on the clipboard as plain text labelled phone_number. After it is shown,
	 * the dialog is registered with ZangiApplication.setCurrentDialog.
	 */
	private void menuDialogForTextMessage(final String number) {
		final AlertDialog.Builder alertDialog = ZangiApplication
				.getAlertDialog(context);
		LayoutInflater inflater_ = LayoutInflater.from(context);
		inflater_.inflate(R.layout.title_bar, null);
		alertDialog.setCancelable(true);
		CharSequence[] menuItems = { context.getString(R.string.copy_title_message) };
		alertDialog.setTitle(number);
		alertDialog.setItems(menuItems,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							ClipboardManager clipboard = (ClipboardManager) context
									.getSystemService(Context.CLIPBOARD_SERVICE);
							ClipData clip = ClipData.newPlainText(
									"phone_number", number);
							clipboard.setPrimaryClip(clip);
						}
					}
				});
		AlertDialog customDialog = alertDialog.create();
		customDialog.setCanceledOnTouchOutside(true);
		customDialog.show();
		ZangiApplication.setCurrentDialog(customDialog);
	}


	protected ContactService getContactService() {
		return NotificationEngine.getInstance2().getContactService();
	}

	/**
	 * Shows a long toast with the toast_layout view and the given string resource, built on the
	 * application context.
	 */
	public void showCustomAlert(int resId) {

		Context context = ZangiMainApplication.getContext();
	    LayoutInflater inflater = LayoutInflater.from(context);
	    View layout = inflater.inflate(R.layout.toast_layout, null);
	     
	    TextView text = (TextView) layout.findViewById(R.id.toast_layout_text);
	    text.setText(resId);
	     
	    Toast toast = null;
	    if( toast != null ){
	    	toast.cancel();
	    }
	     
	    toast = new Toast(context);
	    toast.setView(layout);
	    toast.setDuration(Toast.LENGTH_LONG);
	    toast.show();
	}

	/**
	 * Stores the list as given, resizes the ListView with ListViewUtils, then notifies so the rows
	 * redraw.
	 */
	public void update(List<ZangiNumber> zangiNumbers) {
		this.zangiNumbers = zangiNumbers;
		ListViewUtils.setListViewHeightToContent(listView);
		notifyDataSetChanged();
	}

	public void setRecentNumber(String recentNumber) {
		this.recentNumber = recentNumber;
	}

	private class ContactNumberViewHolder {
		public TextView label;
		public Button ratesButton;
		public TextView numberText;
		public ImageView zangiIcon;
		public ImageView favoriteIcon;
	}
}
