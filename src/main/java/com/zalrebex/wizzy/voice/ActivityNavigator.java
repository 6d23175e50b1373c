package com.zalrebex.wizzy.voice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalrebex.zangi.core.connection.BaseService;

/**
 * Service for opening screens, going back, checking permissions and showing messages to the user.
 */
public interface ActivityNavigator extends BaseService {
	boolean isAvailable();
    boolean isReady();
    boolean openScreen(Class<?> screen);

    boolean openScreenWithExtras(Class<?> screen, Bundle b);
    boolean openScreenForResultWithFlag(Class<?> screen, Intent intent, Activity currentActivity, Boolean status);

    boolean openScreenForResult(Class<?> screen, Intent intent, Activity currentActivity);
    void goBack();

    boolean checkPermission(String permission);
    
    void showMessage(String message);
    
    boolean handleBundle(Bundle data);
    
    /**
     * Takes an Android string resource id.
     */
    String resolveString(int resId);
}
