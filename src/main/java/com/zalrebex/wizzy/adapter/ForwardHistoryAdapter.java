/*
 * Lists chat sessions a message can go to: update swaps in a new list and redraws, and each
 * getView looks the session's number up in the contact service to choose the shown name and what
 * the avatar loader is given.
 */
package com.zalrebex.wizzy.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.screens.imageloader.AvatarImageLoader;
import com.zalrebex.wizzy.screens.sms.ForwardHistoryFragment;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.ChatSession;

import java.util.ArrayList;
import java.util.List;

/**
 * The chats a message can be forwarded to: one row per chat session with the contact's name (or
 * the number) and avatar.
 */
public class ForwardHistoryAdapter extends BaseAdapter {

	private final List<ChatSession> chats = new ArrayList<ChatSession>();
	private final Activity context;
	private final AvatarImageLoader imageLoader;

	public ForwardHistoryAdapter(ForwardHistoryFragment fragment, Context context) {
		// The context must be an Activity, since rows are inflated with its layout inflater; any
		// other context fails this cast.
		this.context = (Activity) context;
		imageLoader = fragment.getImageLoader();
	}

	public void update(List<ChatSession> sessions) {
		chats.clear();
		// sessions must not be null; the adapter keeps its own list of the entries.
		chats.addAll(sessions);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return chats.size();
	}

	@Override
	public Object getItem(int position) {
		return chats.get(position);
	}

	@Override
	public long getItemId(int position) {
		return chats.get(position).hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = context.getLayoutInflater().inflate(R.layout.conversation_history_item, null);
		}
		ChatSession chat = chats.get(position);
		TextView name = (TextView) convertView.findViewById(R.id.display_name);
		ImageView avatar = (ImageView) convertView.findViewById(R.id.profile_pic);
		// The lookup runs on every bind, so a contact added or renamed shows on the next redraw.
		ZangiContact contact = NotificationEngine.getInstance2().getContactService().getContactByNumber(chat.getNumber());
		name.setText(contact != null && contact.getName() != null ? contact.getName() : chat.getNumber());
		// Without a contact the loader gets the bare number instead, with the default chat avatar
		// as placeholder.
		imageLoader.loadImage(contact != null ? contact : chat.getNumber(), avatar, R.drawable.chat_default_avatar);
		return convertView;
	}
}
