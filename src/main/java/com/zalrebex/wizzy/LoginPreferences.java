/*
 * Stores the login, the password and a fixed server name through the shared configuration service,
 * building the Jabber ID as login@server and passing true as the third argument of each putString.
 */
package com.zalrebex.wizzy;

import android.content.Context;

public class LoginPreferences {
    public static void saveCredentials(String login, String password, Context context) {
        NotificationEngine.getInstance2().getConfigurationService().putString("prefJabberIdKey", login + "@" + "chat.example", true);
        NotificationEngine.getInstance2().getConfigurationService().putString("prefPasswordKey", password, true);
        NotificationEngine.getInstance2().getConfigurationService().putString("prefServerKey", "chat.example", true);
    }
}
