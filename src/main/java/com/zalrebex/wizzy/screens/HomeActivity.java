/*
 * Main tabbed screen that also routes call and chat intents and keeps the missed-call list in step
 * with the server. onCreate and onNewIntent start the engine if needed and pass the intent to
 * checkCalling, which returns to an ongoing call or sets the start page and fetches missed calls.
 * A registration receiver, live only between onResume and onPause, refetches missed calls and
 * checks contacts once registration succeeds. getMissedCalls downloads the list off the UI thread,
 * stores each entry as a missed recent call, raises the stored missed count and broadcasts UI
 * refreshes. onDestroy stops the engine when neither the engine's activity nor a call screen
 * remains.
 */
package com.zalrebex.wizzy.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;

import com.zalrebex.wizzy.AbstractZangiActivity;
import com.zalrebex.wizzy.MainZangiActivity;
import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.gallery.GalleryMainActivity;
import com.zalrebex.wizzy.screens.sms.FilePickerActivity;
import com.zalrebex.wizzy.screens.sms.TakePhotoActivity;
import com.zalrebex.wizzy.screens.sms.gallery.ZangiImagesGalleryFragmentActivity;
import com.zalrebex.zangi.EngineManager;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.services.MessageStore;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.connection.keepalive.HttpApiClient;
import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.model.http.MissedCall;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.recent.ZangiRecentItem;
import com.zalrebex.zangi.core.model.recent.RecentCallType;

import java.io.IOException;
import java.util.List;

public class HomeActivity extends AbstractZangiActivity
{
	private HomeTabsFragment screenHome;
	private BroadcastReceiver mSignallingBroadcastReceiver;
	
	public static HomeActivity sInstance;
	
	private static final String TAG = HomeActivity.class.getCanonicalName();
	
	private void checkCalling(Intent intent)
	{
		if (intent == null || intent.getExtras() == null)
			return;
		
		// Any CALL_STATE value while the call screen exists sends the user back to that call: this
		// screen closes and the call screen is shown.
		if (CallingFragmentActivity.sInstance != null && intent.getIntExtra(AppConstants.CALL_STATE, -1) != -1)	//call
		{
			finish();
			mScreenService.showCallScreen();
		}
		else
		{
			if (7 == intent.getIntExtra(AppConstants.CALL_STATE, -1))	//for missed call notification
			{
				Logger.d(TAG, "!!!!!Missed notification");
				
				// The counter is reset before fetching, so the fetch below counts up from zero.
				mConfigurationService.putInt(AppConstants.MISSED_COUNT, 0);
				MainZangiActivity.getArguments().putInt(AppConstants.SHOW_SRUCH_PAGE, 1);
				getMissedCalls();
				ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.wizzy.ScreenRecent.badge"));	
			} else if (3 == intent.getIntExtra(AppConstants.CALL_STATE, -1)) {
			MainZangiActivity.getArguments().putInt(AppConstants.SHOW_SRUCH_PAGE, 2);
		}
		}
	}
	
	private void deinitSignallingReceiver()
	{
		// Both this and initSignallingReceiver test the field first, so repeated pause and resume
		// calls never register or unregister the receiver twice.
		if (mSignallingBroadcastReceiver != null)
		{
			unregisterReceiver(mSignallingBroadcastReceiver);
			mSignallingBroadcastReceiver = null;
		}
	}
	
	private void initSignallingReceiver()
	{
		if (mSignallingBroadcastReceiver == null)
		{
			mSignallingBroadcastReceiver = new BroadcastReceiver() 
			{
				@Override
				public void onReceive(Context context, Intent intent) 
				{
		        	if ("com.zalrebex.wizzy.ACTION_REGISTRATION_CHANGED".equals(intent.getAction()))
		        	{
		        		ZangiRegistrationEventArgs ev = intent.getParcelableExtra(ZangiEventArgs.EVENT_ENTER_PARAM);
		        		
		        		if (ev == null)
		        		{
		        			Logger.e(TAG, "Invalid event args");
		        		}
		        		else
		        		{
		        			Logger.d(TAG, "Home Signal Receive "+ev.getEventType()+"!!!!!!!!!!");
		        			
			    			switch(ev.getEventType())
			    			{
				    			// Only REGISTRATION_OK acts: it refreshes missed calls, which need
				    			// registration, and checks contacts for changes.
				    			case REGISTRATION_OK:
				    			{
				    				getMissedCalls();
									mContactService.checkContactsForChanges();
				    				break;
				    			}
							default:
								break;
			    			}
		        		}
		        	}
				}
			};
			
			IntentFilter filter = new IntentFilter("com.zalrebex.wizzy.ACTION_REGISTRATION_CHANGED");
			registerReceiver(mSignallingBroadcastReceiver, filter);
		}
	}
	
	public void getMissedCalls()
	{
		Logger.d(TAG, "!!!!!Get missed calls");
		// Nothing is fetched while unregistered; the receiver calls this again once registration
		// succeeds while the screen is resumed.
		if (mSignalingService.isRegistered())
		{
			new AsyncTask<Void, Void, ServiceResult<List<MissedCall>>>()
			{
		        @Override
		        protected ServiceResult<List<MissedCall>> doInBackground(Void... params)
		        {
		            ServiceResult<List<MissedCall>> services = null;
		            
		            try 
		            {
		                // An IOException leaves the result null, which onPostExecute treats the
		                // same as a missing body.
		                services = HttpApiClient.getInstance().getMissedCalls();
		            } 
		            catch (IOException e) 
		            {
		                Logger.e(TAG, e.getMessage());
		            }
		            
		            return services;
		        }

		        @Override
		        protected void onPostExecute(ServiceResult<List<MissedCall>> missedCalls)
		        {
		            super.onPostExecute(missedCalls);

		            if (missedCalls == null || missedCalls.getBody() == null)
		            {
		                Logger.d(TAG, "No missed calls");
		                
		                return;
		            }
		            
		            Logger.d(TAG, "Missed calls count=" + missedCalls.getBody().size());
		            
		            for (int i = 0; i < missedCalls.getBody().size(); i++)
		            {
		            	ZangiRecentItem recentCall = new ZangiRecentItem();
		            	String contajctId = missedCalls.getBody().get(i).getFrom();
		            	
		            	// For callers whose id starts with "87", the alias replaces the id only
		            	// when it is non-null and has either number info or at least one stored
		            	// message under its chat jid; otherwise the original id is kept.
		            	if (contajctId.startsWith("87")){
		                	MessageStore messageStore = EngineManager.getInstance().getRegistrationService();
		                    
		                    if (missedCalls.getBody().get(i).getAlias() != null && (messageStore.getNumberInfo(missedCalls.getBody().get(i).getAlias()) != null || messageStore.getMessages(missedCalls.getBody().get(i).getAlias() + "@msg.chat.example", 1, 0).size() > 0))
		                    {
		                    	contajctId = missedCalls.getBody().get(i).getAlias();
		                    }
		                    
		                    Logger.e(TAG, "Local contact " + missedCalls.getBody().get(i).getAlias());
		            	}
		            	
		            	// The stored number gets a leading "+", so a caller "100" is recorded as
		            	// "+100".
		            	recentCall.setNumber("+"+contajctId);
		            	recentCall.setTime(missedCalls.getBody().get(i).getTime());
		            	recentCall.setCallType(RecentCallType.MISSED);
		            	
		                mRecentService.addRecentCall(recentCall, false);
		                // The persisted count grows by one per entry, so three entries on a stored
		                // 2 give 5.
		                mConfigurationService.putInt(AppConstants.MISSED_COUNT, mConfigurationService.getInt(AppConstants.MISSED_COUNT, 0) + 1);
		            }
		            
		        	// Both broadcasts go out whenever a body was received, even if it held no
		        	// entries.
		        	HomeActivity.this.sendBroadcast(new Intent("com.zalrebex.wizzy.UPDATE_RECENT_LIST_UI_KEY"));
		            HomeActivity.this.sendBroadcast(new Intent("com.zalrebex.wizzy.ScreenRecent.badge"));
		        }
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		HomeActivity.sInstance = this;
		
		if (!mEngine.isStarted()) 
		{
			mEngine.startCoreServices();
			mEngine.startDataServices();
		}
		
		setContentView(R.layout.base_fragment_activity);
		
		screenHome = new HomeTabsFragment();
		
		getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, screenHome).commit();
		
		// Runs the replace synchronously, so the tabs fragment is attached before the intent is
		// handled.
		getSupportFragmentManager().executePendingTransactions();
		
		checkCalling(getIntent());
		
		Logger.d(TAG, "showChatScreen"+getIntent().getBooleanExtra("showChatScreen", false));
		// The flag is read from the shared arguments rather than the intent, and it is cleared
		// before starting, so the chat opens once per setting of the flag.
		if (MainZangiActivity.getArguments().getBoolean("showChatScreen", false))
		{
			Bundle bundle = getIntent().getExtras();
			Intent in = new Intent(this, ConversationActivity.class);
			
			// An existing conversation and its camera, gallery and file picker screens are
			// finished before the new conversation is started.
			if (ConversationActivity.sInstance != null)
			{
				ConversationActivity.sInstance.finish();
				if (TakePhotoActivity.sInstance != null)
				{
					TakePhotoActivity.sInstance.finish();
				}
				
				if (ZangiImagesGalleryFragmentActivity.sInstance != null)
				{
					ZangiImagesGalleryFragmentActivity.sInstance.finish();
				}
				
				if (FilePickerActivity.sInstance != null)
				{
					FilePickerActivity.sInstance.finish();
				}
				
				if (GalleryMainActivity.sInstance != null)
				{
					GalleryMainActivity.sInstance.finish();
				}
			}
			
			// The launching extras are copied, so the conversation receives the same notification
			// or jid extras.
			in.putExtras(bundle);
			MainZangiActivity.getArguments().putBoolean("showChatScreen", false);
			
			in.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(in);
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		if (HomeActivity.sInstance == this) {
			HomeActivity.sInstance = null;
		}
		
		// The engine is stopped on a background thread only when it reports no activity and no
		// call screen exists; otherwise it keeps running.
		if (mEngine.getActivity() == null && CallingFragmentActivity.sInstance == null)
		{
			Logger.d(TAG, "!!!!! Main Activity="+mEngine.getActivity());
			
			new Thread(new Runnable() 
			{
				@Override
				public void run() 
				{
					mEngine.stop();
				}
			}).start();
		}
		else
		{
			Logger.d(TAG, "!!!!! CallingFragxomentActivity="+CallingFragmentActivity.sInstance);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		
		Logger.d(TAG, "!!!!!onNewIntent="+intent);
		
		if (!mEngine.isStarted()) 
		{
			mEngine.startCoreServices();
			mEngine.startDataServices();
		}
		
		checkCalling(intent);
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		deinitSignallingReceiver();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Each resume registers the receiver and fetches missed calls, so returning to this screen
		// refreshes the list whenever registration is in place.
		initSignallingReceiver();
		getMissedCalls();
	}
}
