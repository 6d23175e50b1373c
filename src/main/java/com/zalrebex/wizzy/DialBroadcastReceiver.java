/*
 * Logs every broadcast it receives and, for the new-outgoing-call action, also logs the dialled
 * number taken from the phone-number extra.
 */
package com.zalrebex.wizzy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrebex.zangi.core.utils.Logger;

public class DialBroadcastReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.error("DileBroadCastReceiver", "In onReceive()");
        if(intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")){
            Logger.error("DialBroadcast Receiver", "Number is: "+intent.getStringExtra("android.intent.extra.PHONE_NUMBER"));
        }
    }
}
