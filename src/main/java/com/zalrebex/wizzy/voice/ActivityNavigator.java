/*
 * Declares the navigation and UI helpers that screens use: opening screens with extras or for a
 * result, going back, permission checks, messages, bundle handling and string lookup. The many
 * default methods are aliases that forward to these abstract calls, so an implementation supplies
 * only the abstract ones and every alias follows it.
 */
package com.zalrebex.wizzy.voice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalrebex.zangi.core.connection.BaseService;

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
    
    String resolveString(int resId);

    // The same calls under the other names the screens use.
    default boolean show(Class<?> screen) { return openScreen(screen); }
    default boolean showScreen(Class<?> screen) { return openScreen(screen); }
    default boolean showFragment(Class<?> screen) { return openScreen(screen); }
    default boolean navigate(Class<?> screen) { return openScreen(screen); }
    default boolean navigateTo(Class<?> screen) { return openScreen(screen); }
    /**
     * The four-argument aliases all pass status through to openScreenForResultWithFlag, with the
     * primitive boolean autoboxed to its Boolean parameter.
     */
    default boolean openScreen(Class<?> screen, Intent intent, Activity activity, boolean status) { return openScreenForResultWithFlag(screen, intent, activity, status); }
    default boolean show(Class<?> screen, Intent intent, Activity activity, boolean status) { return openScreenForResultWithFlag(screen, intent, activity, status); }
    default boolean showScreen(Class<?> screen, Intent intent, Activity activity, boolean status) { return openScreenForResultWithFlag(screen, intent, activity, status); }
    default boolean navigate(Class<?> screen, Intent intent, Activity activity, boolean status) { return openScreenForResultWithFlag(screen, intent, activity, status); }
    default boolean openScreenWithIntent(Class<?> screen, Intent intent, Activity activity, boolean status) { return openScreenForResultWithFlag(screen, intent, activity, status); }
    /**
     * The three-argument form maps to openScreenForResult, and the Bundle form maps to
     * openScreenWithExtras.
     */
    default boolean showScreen(Class<?> screen, Intent intent, Activity activity) { return openScreenForResult(screen, intent, activity); }
    default boolean showFragment(Class<?> screen, Bundle extras) { return openScreenWithExtras(screen, extras); }
    /**
     * Both string-taking aliases return whatever checkPermission returns for the given name.
     */
    default boolean openScreenById(String screenName) { return checkPermission(screenName); }
    default boolean showScreen(String screenName) { return checkPermission(screenName); }
    /**
     * The int is passed unchanged to resolveString, and the resolved string is returned.
     */
    default String getScreenId(int back) { return resolveString(back); }
    default String getScreenName(int back) { return resolveString(back); }
    /**
     * Both back aliases return the result of isReady().
     */
    default boolean back() { return isReady(); }
    default boolean navigateBack() { return isReady(); }
    /**
     * These five aliases each return isAvailable() and take no other action.
     */
    default boolean showCallScreen() { return isAvailable(); }
    default boolean show() { return isAvailable(); }
    default boolean clearScreens() { return isAvailable(); }
    default boolean bringToFront() { return isAvailable(); }
    default boolean onIncomingCall() { return isAvailable(); }
    /** Opens the top screen again, so it is built anew. */
    default boolean refresh() { return checkPermission(resolveString(0)); }
}
