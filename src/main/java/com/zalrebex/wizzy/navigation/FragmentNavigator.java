/*
 * Keeps a four-slot circular stack of screen class names and launches screens as activities built
 * around that stack. Each open method picks a host activity (HomeActivity, ConversationActivity or
 * BaseFragmentActivity), passes the screen class as the "com.zalrebex.wizzy.FragmentName" extra,
 * starts it from the application context and then pushes the name through showMessage. isReady
 * turns a back press into a new open: per-screen rules pick a parent screen, and otherwise the
 * entry below the top is reopened by name through checkPermission. start resets the stack, goBack
 * pops it, and handleBundle launches CallingFragmentActivity without touching the stack.
 */
package com.zalrebex.wizzy.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zalrebex.wizzy.MainZangiActivity;
import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.ZangiMainApplication;
import com.zalrebex.wizzy.gallery.GalleryMainActivity;
import com.zalrebex.wizzy.screens.BaseFragmentActivity;
import com.zalrebex.wizzy.screens.CallingFragmentActivity;
import com.zalrebex.wizzy.screens.ConversationActivity;
import com.zalrebex.wizzy.screens.HomeActivity;
import com.zalrebex.wizzy.screens.HomeTabsFragment;
import com.zalrebex.wizzy.screens.contactinfo.ContactInfoFragment;
import com.zalrebex.wizzy.screens.recent.RecentInfoScreen;
import com.zalrebex.wizzy.screens.settings.callrates.AccountSettingsFragment;
import com.zalrebex.wizzy.screens.settings.callrates.BalanceScreen;
import com.zalrebex.wizzy.screens.settings.callrates.PrivacySettingsFragment;
import com.zalrebex.wizzy.screens.settings.callrates.SettingsFragment;
import com.zalrebex.wizzy.screens.settings.free.minutes.FreeMinutesListFragment;
import com.zalrebex.wizzy.screens.settings.free.minutes.GetFreeMinutesFragment;
import com.zalrebex.wizzy.screens.settings.free.minutes.SendGiftFragment;
import com.zalrebex.wizzy.screens.settings.roaming.AddRoamingScreen;
import com.zalrebex.wizzy.screens.settings.roaming.MyRoamingsScreen;
import com.zalrebex.wizzy.screens.sms.ConversationFragment;
import com.zalrebex.wizzy.screens.sms.FilePickerActivity;
import com.zalrebex.wizzy.screens.sms.ForwardMessageFragment;
import com.zalrebex.wizzy.screens.sms.SmsSettingsFragment;
import com.zalrebex.wizzy.screens.sms.TakePhotoActivity;
import com.zalrebex.wizzy.screens.sms.gallery.ZangiImagesGalleryFragmentActivity;
import com.zalrebex.wizzy.screens.verify.FirstLoginVerifyFragment;
import com.zalrebex.wizzy.screens.verify.ForgotPassNumberScreen;
import com.zalrebex.wizzy.screens.verify.RegistrationScreen;
import com.zalrebex.wizzy.screens.verify.SignInScreen;
import com.zalrebex.wizzy.screens.verify.UserNumberScreen;
import com.zalrebex.wizzy.voice.ActivityNavigator;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.connection.keepalive.BaseConnectionManager;
import com.zalrebex.zangi.core.model.sms.ChatSession;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;

public class FragmentNavigator extends BaseConnectionManager implements ActivityNavigator {

    private static final String TAG = FragmentNavigator.class.getCanonicalName();
    /**
     * Slot of the top entry, or -1 when the stack is empty. showMessage wraps it from 3 back to 0,
     * and pops never take it below -1, so it stays between -1 and 3.
     */
    private int stackIndex = -1;
    /**
     * Canonical class names of recently shown screens. With four slots, a fifth push overwrites
     * the oldest entry instead of growing the array.
     */
    private String[] screenStack = new String[]{null, null, null, null};

    /**
     * Returns the name backIndex entries below the top. It returns "" when the stack is empty, or,
     * for backIndex above 0, when it holds fewer than two entries. Example: with A,B,C and
     * stackIndex 2, resolveString(0) is C and resolveString(1) is B. The "" result lets
     * showMessage call equals on an empty stack.
     */
    @Override
    public String resolveString(int backIndex) {
        if (backIndex > 0) {
            if (stackIndex < 1)
                return "";
            return screenStack[stackIndex - backIndex];
        }
        if (stackIndex < 0)
            return "";
        return screenStack[stackIndex - backIndex];
    }

    /**
     * Clears the stack, so navigation after a restart begins with no history. It always reports
     * success.
     */
    @Override
    public boolean start() {
        Logger.i(TAG, "starting...");
        stackIndex = -1;
        screenStack = new String[]{null, null, null, null};
        return true;
    }

    /**
     * Only logs; the stack keeps its entries until the next start.
     */
    @Override
    public boolean stop() {
        Logger.i(TAG, "stopping...");
        return true;
    }

    // Handles back navigation from the screen on top of the stack
    @Override
    public boolean isReady() {
        // With an empty stack there is nothing to go back from, so the home tabs are opened.
        if (stackIndex < 0) {
            openScreen(HomeTabsFragment.class);
        } else {
            Logger.d(TAG, "!!!!! Back from " + screenStack[stackIndex]);
            // A null top entry skips every rule, and the method returns true without navigating.
            if (screenStack[stackIndex] != null) {
                if (screenStack[stackIndex].equals(RegistrationScreen.class.getCanonicalName())) {
                    // Going back from registration leaves the app. A MAIN/HOME intent with
                    // FLAG_ACTIVITY_CLEAR_TOP and FLAG_ACTIVITY_NEW_TASK brings up the device home
                    // screen and carries the EXIT extra. The same intent is built for the home
                    // tabs and first-login verify screens.
                    Intent backIntent = new Intent("android.intent.action.MAIN");
                    backIntent.addCategory("android.intent.category.HOME");
                    backIntent.addFlags(67108864);
                    backIntent.addFlags(268435456);
                    backIntent.putExtra("EXIT", true);
                    NotificationEngine.getInstance2().getContext().startActivity(backIntent);
                } else if (screenStack[stackIndex].equals(HomeTabsFragment.class.getCanonicalName())) {
                    Intent backIntent = new Intent("android.intent.action.MAIN");
                    backIntent.addCategory("android.intent.category.HOME");
                    backIntent.addFlags(67108864);
                    backIntent.addFlags(268435456);
                    backIntent.putExtra("EXIT", true);
                    NotificationEngine.getInstance2().getContext().startActivity(backIntent);
                } else if (screenStack[stackIndex].equals(SignInScreen.class.getCanonicalName())) {
                    // Going back from sign-in reopens registration with isScreenBackward set.
                    // Because these extras are non-null, they are copied onto the launch intent.
                    Intent intent = new Intent();
                    intent.putExtra("isScreenBackward", true);
                    openScreenForResultWithFlag(RegistrationScreen.class, intent, null, false);
                } else if (screenStack[stackIndex].equals(FirstLoginVerifyFragment.class.getCanonicalName())) {
                    Intent backIntent = new Intent("android.intent.action.MAIN");
                    backIntent.addCategory("android.intent.category.HOME");
                    backIntent.addFlags(67108864);
                    backIntent.addFlags(268435456);
                    backIntent.putExtra("EXIT", true);
                    NotificationEngine.getInstance2().getContext().startActivity(backIntent);
                } else if (screenStack[stackIndex].equals(GetFreeMinutesFragment.class.getCanonicalName()) || screenStack[stackIndex].equals(AccountSettingsFragment.class.getCanonicalName())) {
                    // These explicit rules open the parent screen through openScreen, which pushes
                    // it on top; the entry being left is not popped first. For the home tabs, the
                    // tab index is written into MainZangiActivity's shared arguments before
                    // HomeActivity is launched.
                    MainZangiActivity.getArguments().putInt(AppConstants.HOME_TAB_INDEX, 4);
                    openScreen(HomeTabsFragment.class);
                } else if (screenStack[stackIndex].equals(SendGiftFragment.class.getCanonicalName()) || screenStack[stackIndex].equals(FreeMinutesListFragment.class.getCanonicalName())) {
                    openScreen(GetFreeMinutesFragment.class);
                } else if (screenStack[stackIndex].equals(PrivacySettingsFragment.class.getCanonicalName())) {
                    openScreen(SettingsFragment.class);
                } else if (screenStack[stackIndex].equals(RecentInfoScreen.class.getCanonicalName())) {
                    MainZangiActivity.getArguments().putInt(AppConstants.HOME_TAB_INDEX, 1);
                    openScreen(HomeTabsFragment.class);
                } else if (screenStack[stackIndex].equals(AddRoamingScreen.class.getCanonicalName())) {
                    openScreen(MyRoamingsScreen.class);
                } else if (screenStack[stackIndex].equals(MyRoamingsScreen.class.getCanonicalName()) || screenStack[stackIndex].equals(SettingsFragment.class.getCanonicalName())) {
                    MainZangiActivity.getArguments().putInt(AppConstants.HOME_TAB_INDEX, 4);
                    openScreen(HomeTabsFragment.class);
                } else if (screenStack[stackIndex].equals(UserNumberScreen.class.getCanonicalName())) {
                    // With no live HomeActivity, the user is taken to sign-in instead of the home
                    // tabs.
                    if (HomeActivity.sInstance == null) {
                        openScreen(SignInScreen.class);
                    } else {
                        openScreen(HomeTabsFragment.class);
                    }
                } else if (screenStack[stackIndex].equals(ForgotPassNumberScreen.class.getCanonicalName())) {
                    openScreen(SignInScreen.class);
                } else if (screenStack[stackIndex].equals(ContactInfoFragment.class.getCanonicalName())) {
                    MainZangiActivity.getArguments().putInt(AppConstants.HOME_TAB_INDEX, 2);
                    openScreen(HomeTabsFragment.class);
                } else if (screenStack[stackIndex].equals(SmsSettingsFragment.class.getCanonicalName())) {
                    MainZangiActivity.getArguments().putInt(AppConstants.HOME_TAB_INDEX, 0);
                    openScreen(HomeTabsFragment.class);
                } else if (screenStack[stackIndex].equals(ConversationFragment.class.getCanonicalName())) {
                    // Leaving a conversation clears the current chat session. If a call activity
                    // is alive and not finishing, the call screen is brought back and the
                    // conversation entry is popped. Otherwise the home tabs open at tab index 0.
                    NotificationEngine.getInstance2().getConfigService().setCurrentChat((ChatSession) null);
                    MainZangiActivity.getArguments().putInt(AppConstants.HOME_TAB_INDEX, 0);
                    Logger.d(TAG, "!!!!! Show Call Screen" + CallingFragmentActivity.sInstance);
                    if (CallingFragmentActivity.sInstance != null && !CallingFragmentActivity.sInstance.isFinishing()) {
                        isAvailable();
                        goBack();
                    } else {
                        MainZangiActivity.getArguments().putInt(AppConstants.HOME_TAB_INDEX, 0);
                        openScreen(HomeTabsFragment.class);
                        Logger.d(TAG, "!!!!! Show Home Screen");
                    }
                } else if (screenStack[stackIndex].equals(BalanceScreen.class.getCanonicalName())) {
                    MainZangiActivity.getArguments().putInt(AppConstants.HOME_TAB_INDEX, 4);
                    openScreen(HomeTabsFragment.class);
                } else if (screenStack[stackIndex].equals(ForwardMessageFragment.class.getCanonicalName())) {
                    // The forward screen's host activity is finished directly and its entry
                    // popped, without launching a new screen.
                    if (BaseFragmentActivity.sInstance != null) {
                        BaseFragmentActivity.sInstance.finish();
                    }
                    goBack();
                } else if (stackIndex == 0) {
                    String screen = screenStack[screenStack.length - 1];
                    if (screen == null) {
                        return openScreen(HomeTabsFragment.class);
                    } else {
                        screenStack[stackIndex] = null;
                        stackIndex = screenStack.length - 2;
                        return checkPermission(screen);
                    }

                } else {
                    // Clears the top, lowers stackIndex by two, then reopens the entry below by
                    // name, whose push puts it back at its old slot as the new top. Example: with
                    // A,B,C at index 2, the index drops to 0 and reopening B stores it in slot 1.
                    // If the name is null or its class can't be loaded, the home tabs open
                    // instead.
                    String screen = screenStack[stackIndex - 1];
                    screenStack[stackIndex] = null;
                    stackIndex -= 2;
                    if (screen == null || !checkPermission(screen)) {
                        return openScreen(HomeTabsFragment.class);
                    }
                }
            }
        }
        return true;
    }

    @Override
    public boolean openScreen(Class<?> screenCls) {
        // The fresh intent carries no extras, so only the screen class decides the host activity
        // and flags.
        return openScreenForResultWithFlag(screenCls, new Intent(ZangiApplication.getContext(), BaseFragmentActivity.class), null, false);
    }

    /**
     * Chooses the host activity by screen class. It copies the caller's extras and flags only when
     * extras exist, and always adds FLAG_ACTIVITY_NEW_TASK, which a start from the application
     * context needs. It then pushes the screen name.
     */
    @Override
    public boolean openScreenForResult(Class<?> screencls, Intent intent, Activity returnActivity) {
        Intent baseIntent;
        Context context = ZangiApplication.getContext();
        if (screencls.equals(HomeTabsFragment.class)) {
            baseIntent = new Intent(context, HomeActivity.class);
        } else if (screencls.equals(ConversationFragment.class)) {
            baseIntent = new Intent(context, ConversationActivity.class);
            // An open conversation and the picker and gallery activities over it are finished, so
            // the conversation activity is started anew rather than reused.
            if (ConversationActivity.sInstance != null) {
                ConversationActivity.sInstance.finish();
                if (TakePhotoActivity.sInstance != null) {
                    TakePhotoActivity.sInstance.finish();
                }
                if (ZangiImagesGalleryFragmentActivity.sInstance != null) {
                    ZangiImagesGalleryFragmentActivity.sInstance.finish();
                }
                if (FilePickerActivity.sInstance != null) {
                    FilePickerActivity.sInstance.finish();
                }
                if (GalleryMainActivity.sInstance != null) {
                    GalleryMainActivity.sInstance.finish();
                }
            }
            baseIntent.addFlags(536870912);
        } else {
            baseIntent = new Intent(context, BaseFragmentActivity.class);
        }
        if (intent.getExtras() != null) {
            baseIntent.putExtras(intent.getExtras());
            baseIntent.addFlags(intent.getFlags());
        }
        baseIntent.addFlags(268435456);
        baseIntent.putExtra("com.zalrebex.wizzy.FragmentName", screencls);
        Logger.d(TAG, "Show fragment!!!!!" + screencls.getCanonicalName());
        ZangiApplication.getContext().startActivity(baseIntent);
        showMessage(screencls.getCanonicalName());
        return true;
    }

    /**
     * Logs the current top and picks a host activity and flags for the screen class. It copies the
     * caller's extras, starts the activity and pushes the screen name. Only the caller intent's
     * extras and flags are read; its component is not used.
     */
    @Override
    public boolean openScreenForResultWithFlag(Class<?> screencls, Intent intent, Activity returnActivity, Boolean hide) {
        Intent baseIntent;
        Logger.d(TAG, "!!!!! Showing " + screencls);
        Logger.d(TAG, "Current Screen!!!!!" + resolveString(0));
        Context context = ZangiApplication.getContext();
        if (screencls.equals(HomeTabsFragment.class)) {
            baseIntent = new Intent(context, HomeActivity.class);
            // The home tabs get FLAG_ACTIVITY_SINGLE_TOP and FLAG_ACTIVITY_CLEAR_TOP. With no live
            // HomeActivity a new task is requested; with one, FLAG_ACTIVITY_REORDER_TO_FRONT is
            // added instead.
            baseIntent.addFlags(536870912);
            if (HomeActivity.sInstance == null) {
                baseIntent.addFlags(268435456);
                baseIntent.addFlags(67108864);
            } else {
                baseIntent.addFlags(67108864);
                baseIntent.addFlags(131072);
            }
            // Only logs; no activity is finished here.
            if (BaseFragmentActivity.sInstance != null) {
                if (HomeActivity.sInstance != null) {
                    Logger.d(TAG, "BaseActivity finished!!!!!");
                }
            }
        } else if (screencls.equals(ConversationFragment.class)) {
            baseIntent = new Intent(context, ConversationActivity.class);
            // Finishes an existing conversation and the picker and gallery activities above it, so
            // the new launch does not land on the old instance.
            if (ConversationActivity.sInstance != null) {
                ConversationActivity.sInstance.finish();
                if (TakePhotoActivity.sInstance != null) {
                    TakePhotoActivity.sInstance.finish();
                }
                if (ZangiImagesGalleryFragmentActivity.sInstance != null) {
                    ZangiImagesGalleryFragmentActivity.sInstance.finish();
                }
                if (FilePickerActivity.sInstance != null) {
                    FilePickerActivity.sInstance.finish();
                }
                if (GalleryMainActivity.sInstance != null) {
                    GalleryMainActivity.sInstance.finish();
                }
            }
            baseIntent.addFlags(536870912);
            baseIntent.addFlags(268435456);
            // While a call activity exists, FLAG_ACTIVITY_PREVIOUS_IS_TOP is added. Opening a
            // conversation also sets the shared home tab index to 0.
            if (CallingFragmentActivity.sInstance != null) {
                baseIntent.addFlags(16777216);
            }
            MainZangiActivity.getArguments().putInt(AppConstants.HOME_TAB_INDEX, 0);
        } else {
            baseIntent = new Intent(context, BaseFragmentActivity.class);
        }
        if (intent.getExtras() != null) {
            baseIntent.putExtras(intent.getExtras());
            baseIntent.addFlags(intent.getFlags());
            // Re-puts the forwarded value as an int. Bundle.getInt yields 0 when the key is
            // missing, so whenever any extras were passed, the launched screen finds that key.
            baseIntent.putExtra(AppConstants.FORWARDED_INT_EXTRA, intent.getExtras().getInt(AppConstants.FORWARDED_INT_EXTRA));
        }
        // The Class object itself is passed. Class is Serializable, so it can travel as an extra.
        baseIntent.putExtra("com.zalrebex.wizzy.FragmentName", screencls);
        Logger.d(TAG, "Show fragment!!!!!" + screencls.getCanonicalName());
        baseIntent.addFlags(268435456);
        intent.addFlags(65536);
        // The name is pushed only after startActivity returns. If the start throws, the stack is
        // unchanged.
        ZangiApplication.getContext().startActivity(baseIntent);
        showMessage(screencls.getCanonicalName());
        return true;
    }

    @Override
    public boolean openScreenWithExtras(Class<?> screencls, Bundle extras) {
        // The caller's bundle becomes the extras that openScreenForResultWithFlag copies onto the
        // launch intent.
        Intent it = new Intent(ZangiMainApplication.getContext(), BaseFragmentActivity.class);
        it.putExtras(extras);
        return openScreenForResultWithFlag(screencls, it, null, false);
    }

    /**
     * Opens the screen whose class name is given, loading the class by reflection. It returns
     * false only when the class is not found; otherwise it returns the open's result, which is
     * always true.
     */
    @Override
    public boolean checkPermission(String screen) {
        boolean show = false;
        try {
            show = openScreenForResultWithFlag(Class.forName(screen), new Intent(ZangiMainApplication.getContext(), BaseFragmentActivity.class), null, false);
        } catch (ClassNotFoundException e) {
            Logger.e(TAG, e.getMessage());
        }

        return show;
    }

    // Opens the call screen without extras
    @Override
    public boolean isAvailable() {
        return handleBundle(null);
    }

    @Override
    public boolean handleBundle(Bundle bundle) {
        // The call screen is launched without touching screenStack, so callers such as the
        // conversation back rule pop the stack themselves.
        Intent newIntent = new Intent(ZangiApplication.getContext(), CallingFragmentActivity.class);
        try {
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Without a live HomeActivity, the call screen is kept out of the recent tasks list.
            if (HomeActivity.sInstance == null)
                newIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (bundle != null)

                newIntent.putExtras(bundle);

            Logger.d(TAG, "!!!!!showCallScreen ");
            ZangiApplication.getContext().startActivity(newIntent);
            return true;
        } catch (Exception e) {
            Logger.i(TAG, e.getMessage(), e);
        }
        return false;
    }


    @Override
    public void goBack() {
        // On an empty stack this does nothing. Otherwise it clears the top slot and steps the
        // index down; from slot 0 that gives -1, even if wrapped entries remain in the other
        // slots.
        if (stackIndex >= 0) {
            // stack is not empty
            screenStack[stackIndex] = null;
            stackIndex--;
        }
    }

    // Pushes the screen name onto the circular screen stack unless it is already on top
    @Override
    public void showMessage(String data) {
        // A name already on top is not pushed again, so reopening the current screen keeps a
        // single entry. The increment wraps with the modulo: from stackIndex 3 or -1, the name
        // goes to slot 0 and stackIndex becomes 0.
        if (!resolveString(0).equals(data)) {
            screenStack[++stackIndex % screenStack.length] = data;
            stackIndex = stackIndex % screenStack.length;
        }
    }
}
