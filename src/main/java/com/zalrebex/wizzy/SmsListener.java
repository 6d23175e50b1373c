/*
 * Reads incoming SMS PDUs and rebroadcasts their content inside the app. Each message body
 * containing "wizzy" in any letter case has its first standalone four-digit number sent as a PIN
 * broadcast. Every non-null body is also sent as a generic text broadcast. Both broadcasts are
 * limited to this app's package.
 */
package com.zalrebex.wizzy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.zalrebex.zangi.core.utils.AppConstants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsListener extends BroadcastReceiver {
    private SharedPreferences preferences;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Retrieves a map of extended data from the intent.
        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            final Bundle bundle = intent.getExtras();
            try {
                if (bundle != null) {
                    // Each PDU is a byte array decoded on its own, so every part of a multipart
                    // message is processed and broadcast separately.
                    final Object[] pdusObj = (Object[]) bundle.get("pdus");
                    SmsMessage[] sms = new SmsMessage[pdusObj.length];
                    for (int i = 0; i < sms.length; i++) {
                        sms[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);

                        String phoneNumber = sms[i].getOriginatingAddress();
                        String message = sms[i].getMessageBody();

                        if ((message != null) && message.toLowerCase().contains("wizzy")) {

                            // The word boundaries give the first run of exactly four digits:
                            // "Wizzy code 1234" yields "1234", while "12345" does not match.
                            Matcher m = Pattern.compile("\\b\\d{4}\\b").matcher(message);
                            if (m.find()) {
                                String pin = message.substring(m.start(), m.start() + 4);
                                Intent intSms = new Intent("com.zalrebex.wizzy.pin_from_sms_receiver");
                                // setPackage restricts delivery to receivers in this app.
                                intSms.setPackage(context.getPackageName());
                                intSms.putExtra(AppConstants.SMS_PIN, pin);
                                context.sendBroadcast(intSms);
                            }
                        }

                        // This runs for every non-null body, including one that already produced a
                        // PIN broadcast.
                        if (message != null) {
                            Intent intSms = new Intent("com.zalrebex.wizzy.generic_sms_receiver");
                            intSms.setPackage(context.getPackageName());
                            intSms.putExtra("com.zalrebex.wizzy.generic_sms_text", message);
                            context.sendBroadcast(intSms);
                        }
                    }
                }

            } catch (Exception e) {
                // Any exception, such as a missing "pdus" entry, silently ends handling of this
                // broadcast and of any remaining PDUs.
                return;
            }
        }

    }

}
