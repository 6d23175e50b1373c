/*
 * Turns an incoming intent into a call or into a hand-off to the home screen. A CALL_NUMBER extra
 * starts a call directly, after optionally hiding a chat notification and cancelling the recent
 * one. A data URI, tel: or any other scheme, is either stored in configuration with the home tabs
 * fragment shown when the "continue" setting is true, or starts the main activity in a new task.
 * The tel: path also cleans up the number first. showCustomAlert reports a busy line through a
 * toast.
 */
package com.zalrebex.wizzy.screens;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.wizzy.AbstractZangiActivity;
import com.zalrebex.wizzy.MainZangiActivity;
import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.ZangiMainApplication;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.signal.CallSession;

public class CallActivity extends AbstractZangiActivity
{
	Toast toast;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		
		Bundle extras = getIntent().getExtras();
		
		if (extras != null)
		{
			String callNumber = extras.getString(AppConstants.CALL_NUMBER);
			if (callNumber != null)
			{
				Boolean isCall = getIntent().getBooleanExtra(AppConstants.IS_CALL, false);
				Boolean close_notification = getIntent().getBooleanExtra(AppConstants.CLOSE_NOTIFICATION, false);
				
				String number = callNumber;
				
				if (isCall)
				{
					NotificationEngine notefEngine = (NotificationEngine) NotificationEngine.getInstance2();
					number = number.substring(1, number.length());
					notefEngine.hideNotification(number + "@msg.chat.example");
				}
				
				if (close_notification) 
				{
					NotificationEngine notefEngine = (NotificationEngine) NotificationEngine.getInstance2();
					notefEngine.cancelRecentNotification();
				}
				
	            makeCall(callNumber);
				finish();
			}
		}
		
		Uri data = intent.getData();   
		
		if (data != null) 
		{   
			String contact = data.toString();
            CallSession session = CallSession.getActiveSession();
            
            if (data.getScheme()!=null && data.getScheme().equals("tel"))
            {
            	// The scheme is "tel", so the first four characters are "tel:". The rest is
            	// percent-decoded and stripped of spaces, dashes and parentheses:
            	// "tel:+1%20(22)%2033-44" decodes to "+1 (22) 33-44" and ends as "+1223344".
            	contact = Uri.decode(contact.substring(4, contact.length()));
            	
            	contact = contact.replace(" ", "");
            	contact = contact.replace("-", "");
            	contact = contact.replace("(", "");
            	contact = contact.replace(")", "");
            	
            	Logger.d("Call_Activity", contact);
            	
            	boolean isContinue = mConfigurationService.getBoolean("continue", false);
            	
            	if (isContinue)
            	{
            		// An active call session blocks the new number: the user gets a toast and the
            		// activity closes without storing anything.
            		if (session != null)
            		{
            			showCustomAlert(R.string.is_on_anoter_call);
    	        		finish();
            		}
            		else
            		{
            			// Selects page 2 in the shared arguments and stores the cleaned number
            			// under its configuration key, next to the FROM_CALL_ACTIVITY flag.
            			MainZangiActivity.getArguments().putInt(AppConstants.SHOW_SRUCH_PAGE,2);
            			mScreenService.showFragment(HomeTabsFragment.class);
            			mConfigurationService.putBoolean("FROM_CALL_ACTIVITY", true);
            			mConfigurationService.putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", contact);
            		}
            	}
            	else
            	{
            		Intent in = new Intent(this, MainZangiActivity.class);
                	in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                	startActivity(in);
            	}
        		finish();
            }
            else
            {
	            // Non-tel URIs take the same two branches, but the raw data.toString() is stored
	            // unchanged and no active-call check is made.
	            boolean isContinue = mConfigurationService.getBoolean("continue", false);
	            
	            if (isContinue)
	            {
	            	MainZangiActivity.getArguments().putInt(AppConstants.SHOW_SRUCH_PAGE,2);
	            	mScreenService.showFragment(HomeTabsFragment.class);
	            	mConfigurationService.putBoolean("FROM_CALL_ACTIVITY", true);
	            	mConfigurationService.putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", contact);
	            }
	            else
	            {
	            	Intent in = new Intent(this, MainZangiActivity.class);
	        		in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        		startActivity(in);
	            }
	            
	            finish();
            }
        }
		
	}
	
	@Override
	public void showCustomAlert(int resId)
	{
		Context context = ZangiMainApplication.getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		View toastRoot = inflater.inflate(R.layout.toast_layout, null);
		TextView text = (TextView) toastRoot.findViewById(R.id.toast_layout_text);
		text.setText(resId);
		// A previous toast is cancelled first, so repeated alerts replace each other instead of
		// queuing; the view is inflated with the application context rather than this activity.
		if (toast != null)
			toast.cancel();
		toast = new Toast(context);
		toast.setView(toastRoot);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}
}
