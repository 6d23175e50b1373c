package com.zalrebex.wizzy.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.model.EmojiImageGetter;
import com.zalrebex.wizzy.screens.imageloader.AvatarImageLoader;
import com.zalrebex.wizzy.screens.imageloader.ContactImageWorker;
import com.zalrebex.wizzy.screens.sms.ConversationHistoryFragment;
import com.zalrebex.wizzy.text.BitmapUtils;
import com.zalrebex.wizzy.text.DateTimeUtils;
import com.zalrebex.wizzy.text.SmileyParser;
import com.zalrebex.zangi.EngineManager;
import com.zalrebex.zangi.core.services.MessageStore;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.StringUtils;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.ChatSession;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists chat sessions, one row each, showing the last message preview, its time, a status icon,
 * the contact name or id, an avatar and a badge with the message store's count for that session.
 */
public class ConversationHistoryAdapter extends BaseAdapter {

	private List<ChatSession> zangiChats;
	public Activity context;
	private Drawable defaultAvatar;
	private AvatarImageLoader mImageLoader;
	private ConversationHistoryFragment listFragment;
	private ContactImageWorker avatarInitialLoader = null;
	private Resources res;

	/**
	 * The context is cast to Activity, so anything else throws here; getView inflates rows through
	 * the Activity's layout inflater.
	 */
	public ConversationHistoryAdapter(ConversationHistoryFragment fragment, Context context) {
		this.context = (Activity) context;
		zangiChats = new ArrayList<ChatSession>();
		res = context.getResources();
		defaultAvatar = res.getDrawable(R.drawable.chat_default_avatar);
		mImageLoader = fragment.getImageLoader();
		listFragment = fragment;
		
		avatarInitialLoader = new ContactImageWorker(context,
				R.drawable.chat_default_avatar);  
			
	}
	

	/**
	 * Only outgoing messages get an icon. Failed and not-sent are checked first. The seen check
	 * runs last, so it overrides whatever icon was set above.
	 */
	private void showLastMessageStatus(ConversationViewHolder holder, ZangiMessage zangiMessage) {

		if (!zangiMessage.isIncoming()) // Outgoing message
		{
			if (zangiMessage.getMsgStatus() == ZangiMessage.STATUS_FAILED)
				holder.statusIcon.setImageResource(R.drawable.status_trying); // failed
			else if (zangiMessage.getMsgStatus() == ZangiMessage.STATUS_NOT_SENT)
				holder.statusIcon.setImageResource(R.drawable.status_trying); // failed
			else if (zangiMessage.isUnread()) // Server delivered & SENT
			{
				if (zangiMessage.getMsgStatus() == ZangiMessage.STATUS_SENT)
					holder.statusIcon.setImageResource(R.drawable.status_trying); // Sending
				else if (zangiMessage.getMsgStatus() == ZangiMessage.STATUS_SERVER_DELIVERED)
					holder.statusIcon.setImageResource(R.drawable.status_sent); // sent
			} else if (zangiMessage.getMsgStatus() == ZangiMessage.STATUS_USER_DELIVERED)
				holder.statusIcon.setImageResource(R.drawable.status_delivered); // delivered

			if (zangiMessage.isSeen())
				holder.statusIcon.setImageResource(R.drawable.status_seen); // seen
		} else {
			// Resource 0 clears the icon, so a recycled row does not keep an outgoing status on an
			// incoming message.
			holder.statusIcon.setImageResource(0);
		}

	}

	@Override
	public int getCount() {
		return zangiChats.size();
	}

	@Override
	public Object getItem(int position) {
		return zangiChats.get(position);
	}

	@Override
	public long getItemId(int position) {

		// The row id comes from the session's hashCode, not from its position.
		return zangiChats.get(position).hashCode();
	}

	static class ConversationViewHolder {
		TextView displayName;
		TextView dataText;
		TextView lastMessage;
		TextView badge;

		ImageView profilePic;
		ImageView statusIcon;

	}

	protected MessageStore getStorageService() {
		return NotificationEngine.getInstance2().getMessageStore();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ConversationViewHolder holder;

		ZangiContact contact = null;
		
		// Views are looked up once per inflated row and kept in the tag. Recycled rows reuse that
		// holder.
		if (convertView == null) {

			convertView = context.getLayoutInflater().inflate(
					R.layout.conversation_history_item, null);

			holder = new ConversationViewHolder();

			holder.displayName = (TextView) convertView
					.findViewById(R.id.display_name);
			holder.profilePic = (ImageView) convertView
					.findViewById(R.id.profile_pic);
			holder.dataText = (TextView) convertView
					.findViewById(R.id.data_text_id);
			holder.lastMessage = (TextView) convertView
					.findViewById(R.id.last_message);
			holder.badge = (TextView) convertView
					.findViewById(R.id.conversation_history_item_badge);
			holder.statusIcon = (ImageView) convertView
					.findViewById(R.id.last_message_status);

			convertView.setTag(holder);
		} else {
			holder = (ConversationViewHolder) convertView.getTag();
		}

		ChatSession chats = zangiChats.get(position);

		// The last message is used without a null check, so every session must have one.
		ZangiMessage zangiMesage = chats.getLastMessage();
		holder.dataText.setText(DateTimeUtils.formatTimeOfDay(zangiMesage.getTime(), context));

		// Ordinal 0 is text and gets a real preview. Ordinals 1 to 5 show a fixed resource label
		// instead.
		int messageOrdinal = zangiMesage.getMsgTypeOrdinal();
		String message;
		switch (messageOrdinal) {
		case 0:
			message = zangiMesage.getMsg();

			// Text is cut before HTML conversion, so the cut never splits markup. For example, a
			// 60-character message shows its first 49 characters plus "...", 52 in all.
			if (message.length() > 49) {
				message = message.substring(0, 49);
				message += "...";
			}
			String escapedMessage = SmileyParser.toHtml(message);

			// A null result from the smiley parser shows empty text instead of passing null to
			// Html.fromHtml.
			if (escapedMessage == null) {
				holder.lastMessage.setText(StringUtils.emptyString());
			} else {
				holder.lastMessage.setText(Html.fromHtml(escapedMessage,
						new EmojiImageGetter(res, true), null));
			}

			break;
		case 1:
			holder.lastMessage.setText(R.string.image_message);
			break;
		case 2:
			holder.lastMessage.setText(R.string.video_message);
			break;
		case 3:
			holder.lastMessage.setText(R.string.location_message);
			break;
		case 4:
			holder.lastMessage.setText(R.string.audio_message);
			break;
		case 5:
			holder.lastMessage.setText(R.string.sticker_message);

		default:
			break;
		}

		showLastMessageStatus(holder, zangiMesage);

	    // The contact id is shown first as a fallback. A known contact's name replaces it below,
	    // or ContactLoadTask does later.
	    holder.displayName.setText(chats.getNumber());
		contact = NotificationEngine.getInstance2().getContactService().getContactByNumber(chats.getNumber());
		
		if (!chats.isGroup()) {
			
		 
		if(contact != null){
			
			holder.displayName.setText(contact.getName());
			avatarInitialLoader.loadImage(contact, holder.profilePic, R.drawable.chat_default_avatar);
			
		}else{
			
			// An unknown contact is fetched on the serial executor, so these fetches run one at a
			// time. Meanwhile the avatar loads by contact id.
			new ContactLoadTask(chats.getNumber(), holder, position).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,position);
			avatarInitialLoader.loadImage(chats.getNumber(), holder.profilePic, R.drawable.chat_default_avatar);
		}
			
		}
		else{
			// Group sessions get a fixed app icon cropped to a circle. The background is cleared
			// first.
			holder.profilePic.setBackgroundResource(0);
			Bitmap bm = BitmapFactory.decodeResource(context.getResources(),R.drawable.zangi_icon);
			Bitmap circleBitmap = BitmapUtils.toRoundBitmap(bm);
			holder.profilePic.setImageBitmap(circleBitmap);
		}
		
		// The badge shows the unread count of this session. A count of 0 hides
		// the badge, so a recycled row does not keep an old number.
		int count = getStorageService().getUnreadCount(zangiChats.get(position).getJid());
		String countValue = Integer.toString(count);
		
		if(count > 0){

			holder.badge.setText(countValue);
			holder.badge.setVisibility(View.VISIBLE);
			
		}else{
			
			holder.badge.setVisibility(View.GONE);
		}

		return convertView;
				
	}

	/**
	 * Copies the caller's elements into the adapter's own list, so later changes to the caller's
	 * list do not reach the adapter until update is called again.
	 */
	public void update(List<ChatSession> chats) {
		zangiChats.clear();
		zangiChats.addAll(chats);

		notifyDataSetChanged();
	}

	/**
	 * Only rebinds the rows, so names are read again from the contact service, including contacts
	 * saved by ContactLoadTask.
	 */
	public void updateContactNames() {
		notifyDataSetChanged();
	}

	/**
	 * Does nothing when the fetch found no contact or the holder is null. Otherwise it sets the
	 * name and fades it from 10% to full opacity over 200 ms.
	 */
	public void updateItem(int position, ZangiContact contact,
			ConversationViewHolder holder,String contactId) {

		if (contact == null || holder == null)
			return;

		holder.displayName.setText(contact.getName());

		Animation animation = new AlphaAnimation(0.1f, 1.0f);
		animation.setDuration(200);
		holder.displayName.setAnimation(animation);
		animation.startNow();

	}

	// Resolves a contact that is not cached yet and refreshes the row's name when done.
	private class ContactLoadTask extends AsyncTask<Integer, Void, Integer> {
		private final String contactId;
		private final ConversationViewHolder holder;
		private ZangiContact contact = null;
		private final int position;

		public ContactLoadTask(String contactId, ConversationViewHolder holder,
				int position) {
			this.contactId = contactId;
			this.holder = holder;
			this.position = position;
		}

		/**
		 * Runs on a background thread. A fetched contact is saved, so later getView calls find it
		 * locally. Any exception is only logged, which leaves contact null and makes applyResult a
		 * no-op. Returns the position passed as the first parameter.
		 */
		protected Integer resolveContact(Integer... params) {
			
			try {

				ZangiContact ZangiContactI = EngineManager.getInstance()
						.getNetworkService()
						.resolveContactByNumber(contactId);

				if (ZangiContactI != null) {
					contact = ZangiContactI;
					NotificationEngine.getInstance2().getContactService()
							.cacheContact(contactId, ZangiContactI);
				}

			} catch (Exception e) {
				Logger.d("ConversationHistoryAdapter", e.getMessage());
			}

			return params[0];

		}

		protected void applyResult(Integer result) {
			// A recycled row shows another chat by now, so the name is applied only while the
			// holder still shows this task's contact id.
			if (holder.displayName.getText().toString().equals(contactId)) {
				updateItem(result, contact, holder, contactId);
			}
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			return resolveContact(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// onPostExecute runs on the UI thread, so touching the holder's views is allowed here.
			applyResult(result);
		}
	}

}
