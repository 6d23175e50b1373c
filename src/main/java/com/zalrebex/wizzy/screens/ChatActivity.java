package com.zalrebex.wizzy.screens;

import com.zalrebex.wizzy.screens.sms.ConversationFragment;

/**
 * An activity that shows a chat screen (ConversationActivity, CallingFragmentActivity): the sticker,
 * smiley and panel code reach the chat screen through it.
 */
public interface ChatActivity {
	ConversationFragment getChatFragment();
}
