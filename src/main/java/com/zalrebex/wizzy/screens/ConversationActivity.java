/*
 * Hosts the conversation fragment and picks the chat it shows from the launching or re-delivered
 * intent. initChatDataFromIntent takes the peer jid from a MsgNotification extra or a plain
 * user_jid extra. It looks up the stored chat session and makes it the messaging service's current
 * chat. On first creation it runs before the fragment exists and builds the session itself; from
 * onNewIntent it reinitialises the existing fragment. The static sInstance lets other screens
 * reach and finish this activity.
 */
package com.zalrebex.wizzy.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.zalrebex.wizzy.AbstractZangiActivity;
import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.screens.sms.ChatSubActivity;
import com.zalrebex.wizzy.screens.sms.ConversationFragment;
import com.zalrebex.zangi.EngineManager;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PhoneNumberUtils;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.ChatSession;

public class ConversationActivity extends AbstractZangiActivity implements ChatActivity
{
	private static String TAG = ConversationActivity.class.getCanonicalName();
	
	private ConversationFragment mScreenChat;
	
	public static ConversationActivity sInstance;
	
	public ConversationActivity()
	{
		super();
		// Published in the constructor, before onCreate, and cleared in onDestroy only if no newer
		// instance has taken its place.
		ConversationActivity.sInstance = this;
	}

	@Override
	public ConversationFragment getChatFragment()
	{
		return mScreenChat;
	}
	
	public ConversationFragment getScreenChat()
	{
		return mScreenChat;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a picked location is handled; both coordinates default to 0 when the result intent
		// lacks them.
		if (requestCode == AppConstants.PICK_LOCATION_REQUEST_CODE && resultCode != Activity.RESULT_CANCELED)
		{
			switch (resultCode)
			{
			case Activity.RESULT_OK:
			{
				Double latitude = data.getDoubleExtra(AppConstants.LATITUDE, 0);
				Double longitude = data.getDoubleExtra(AppConstants.LONGITUDE, 0);
				
				mScreenChat.sendLocation(latitude, longitude);
				break;
			}
			}
		}
	}
	
	public void initChatDataFromIntent(Intent intent)
	{
		ChatSession chat = null;
		
		if (intent != null && intent.getExtras() != null)
		{
			Bundle bundle = intent.getExtras();
			
			MsgNotification not = bundle.getParcelable(AppConstants.EXTRA_MESSAGE_ENTER_PARAM);
			
			String userJid = bundle.getString("com.zalrebex.wizzy.user_jid", null);
			
			// A notification's jid takes precedence over the user_jid extra.
			if (not != null)
			{
				userJid = not.getJid();
			}
			
			if (userJid != null)
			{
				chat = NotificationEngine.getInstance2().getRegistrationService().getChatSession(userJid);
                
				// mScreenChat is assigned in onCreate only after this method returns, so the first
				// call from onCreate always takes the else branch below.
				if (mScreenChat != null)
				{
					if (chat != null)
					{
						chat.setActive(true);
						mMessagingService.setCurrentChat(chat);
						mScreenChat.initChat();
					}
					else if (not != null && not.isGroup())
					{
						ChatSession creatSess = new ChatSession();
						creatSess.setActive(true);
						creatSess.setGroup(not.isGroup());
						creatSess.setJid(not.getJid());
						creatSess.setNumber(not.getNumber());
						creatSess.setDisplayName(not.getDisplayName());
						
						mMessagingService.setCurrentChat(creatSess);
						mScreenChat.initChat();
					}
					else
					{
						mMessagingService.setCurrentChat(null);
						mScreenChat.openChat(PhoneNumberUtils.extractUsername(userJid), null);
					}
				}
				else
				{
					String num = PhoneNumberUtils.extractUsername(userJid);
					
					// Without a stored session, a known contact fills the new session; otherwise
					// the notification's number and name are used, or the username for both.
					if (chat == null)
					{
						chat = new ChatSession();
						ZangiContact zangiContact = EngineManager.getInstance().getContactService().getContactByNumber(num);
						
						if (zangiContact != null)
						{
							chat.setContact(zangiContact, num);
							chat.setExtId(zangiContact.getExtId());
						}
						else
						{
							chat = new ChatSession();
							chat.setActive(true);
							chat.setJid(userJid);
							if (not != null)
							{
								chat.setNumber(not.getNumber());
								chat.setDisplayName(not.getDisplayName());
							}
							else
							{
								chat.setNumber(num);
								chat.setDisplayName(num);
							}
						}
					}
					
					// Jids with this prefix are marked as system chats under a fixed display name.
					if (chat.getJid().startsWith("wizzy"))
					{
						chat.setDisplayName("Wizzy");
						chat.setSystemChat(true);
					}
					
					mScreenService.showScreen(ConversationFragment.class.getCanonicalName());
					mMessagingService.setCurrentChat(chat);
				}
			}
			
			// Runs for any intent with extras, even when no jid was found.
			ZangiApplication.dismissCurrentDialog();
		}
		else
		{
			Logger.d(TAG, "!!!!!Chat without intent");
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		Logger.d(TAG, "onCreate!!!!!");
		
		initChatDataFromIntent(getIntent());
		
		setContentView(R.layout.base_fragment_activity);
		
		if (!mEngine.isStarted()) 
		{
			mEngine.startCoreServices();
			mEngine.startDataServices();
		}
		
		mScreenChat = (ConversationFragment) Fragment.instantiate(this, ConversationFragment.class.getName());
		
		getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, mScreenChat, TAG).commit();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (ConversationActivity.sInstance == this) {
			ConversationActivity.sInstance = null;
		}
		
		// Any open ChatSubActivity is finished together with this activity.
		if (ChatSubActivity.sInstance != null)
		{
			ChatSubActivity.sInstance.finish();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) 
	{
		super.onNewIntent(intent);
		
		Logger.d(TAG, "onNewIntent!!!!!");
		
		initChatDataFromIntent(intent);
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		mMessagingService.setChatVisible(true); // the service reads this flag as "paused"
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// The keyguard-dismiss flag is present only while the activity is in the foreground;
		// onPause removes it again.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		mMessagingService.setChatVisible(false);
	}
	
	@Override
	public boolean processKeyDown(int keyCode, KeyEvent event)
	{
		boolean res = true;
		
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
			{
				// Back closes the topmost open panel in the order emoticon, file transfer, voice;
				// only when all are closed does it navigate back and finish.
				if (getChatFragment().isEmoticonPanelVisible())
				{
					getChatFragment().hideEmoticonPanel();
				}
				else if (getChatFragment().isFileTransferPanelVisible())
				{
					getChatFragment().hideFileTransferPanel();
				}
				else if (getChatFragment().isVoicePanelVisible())
				{
					getChatFragment().hideVoicePanel();
				}
				else
				{
					mScreenService.goBack();
					this.finish();
				}
				
				break;
			}
			default:
			{
				// Keys other than back are reported as not handled.
				res = false;
				break;
			}
		}
		
		return res;
	}
}
