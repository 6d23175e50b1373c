/*
 * Splash screen that shows the main layout, waits one second after each resume, routes the
 * intent's NAVIGATION_ACTION and then finishes. The routing follows NavigationManagerActivity with
 * two differences. An open conversation is reused only when no calling activity exists, rather
 * than when it is the engine's current activity. The home tabs are opened with openScreenForResult
 * instead of the flag variant.
 */
package com.zalrebex.wizzy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.zalrebex.wizzy.screens.CallingFragmentActivity;
import com.zalrebex.wizzy.screens.ConversationActivity;
import com.zalrebex.wizzy.screens.HomeActivity;
import com.zalrebex.wizzy.screens.HomeTabsFragment;
import com.zalrebex.wizzy.screens.call.VideoCallScreen;
import com.zalrebex.wizzy.screens.contactinfo.ContactInfoFragment;
import com.zalrebex.wizzy.screens.sms.ConversationFragment;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.signal.CallSession;

public class NavigationManagerSplashActivity extends Activity {

    private static final String TAG = NavigationManagerSplashActivity.class.getCanonicalName();

    /**
     * Only these three action values are handled; any other value in the extra is ignored.
     */
    public static final int ACTION_SHOW_CONTSHARE_SCREEN = 3;
    public static final int ACTION_SHOW_SMS = 4;
    public static final int ACTION_SHOW_MISSED_CALL = 7;

    private final NotificationEngine mEngine = (NotificationEngine) NotificationEngine.getInstance2();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        Logger.d(TAG, "!!!!!onCreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.d(TAG, "!!!!!onDestroy");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.d(TAG, "!!!!!onResume");
        // The Handler binds to the main thread's looper because onResume runs there. Each resume
        // posts its own runnable, so resuming twice within the delay queues two runs of
        // handleAction followed by finish.
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // getIntent() still returns the launch intent, because onNewIntent only logs and
                // does not replace it, so a later intent is not routed.
                handleAction(getIntent());
                finish();
            }
        }, delayTime);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.d(TAG, "!!!!!onNewIntent");
    }

    private void handleAction(Intent intent) {
        Bundle extras = intent.getExtras();
        // get() is checked before getInt because a missing key would otherwise read as 0.
        if (extras != null && extras.get(AppConstants.NAVIGATION_ACTION) != null) {
            Logger.d(TAG, "Action=" + extras.getInt(AppConstants.NAVIGATION_ACTION));
            int action = extras.getInt(AppConstants.NAVIGATION_ACTION);
            switch (action) {
                // A missed call shows home tab 2 and refreshes the recent-calls badge, unless a
                // call screen is open.
                case ACTION_SHOW_MISSED_CALL:
                    if (CallingFragmentActivity.sInstance != null) {
                        Logger.d(TAG, "has calling activity");
                        break;
                    }
                    showHomeScreen(2);
                    ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.wizzy.ScreenRecent.badge"));
                    break;
                case ACTION_SHOW_SMS:
                    MsgNotification msgNotification = null;

                    msgNotification = extras.getParcelable(AppConstants.MSG_NOTIFICATION);
                    String callId = "";
                    if (msgNotification != null) {
                        callId = msgNotification.getJid();
                    }
                    if (getIntent().getBooleanExtra(AppConstants.CANCEL_NOTIFICATION, false)) {
                        this.mEngine.cancelAllNotifications();

                    }
                    // The conversation already on screen is reloaded from the intent only when no
                    // call session is active and no calling activity exists; otherwise the call,
                    // home and direct branches below are tried in turn.
                    if (ConversationActivity.sInstance != null && !CallSession.hasActiveSession() && CallingFragmentActivity.sInstance == null) {
                        ConversationActivity.sInstance.initChatDataFromIntent(intent);
                        Logger.d(TAG, "!!!!!Start from calling chat");
                    } else if (CallingFragmentActivity.sInstance != null && VideoCallScreen.isActive) {
                        Logger.d(TAG, "!!!!!Start for video");
                        Intent callIntent = new Intent(AppConstants.SHOW_CHAT_IN_CALL_ACTION);
                        callIntent.putExtra("com.zalrebex.wizzy.user_jid", callId).putExtra("show", true);
                        sendBroadcast(callIntent);
                    } else if (HomeActivity.sInstance != null) {
                        Bundle bundle = getIntent().getExtras();
                        this.mEngine.getCallStateHelper().openScreenWithExtras(ConversationFragment.class, bundle);
                        Logger.d(TAG, "!!!!!Start home");
                    } else {
                        Intent homeScreenIntent;
                        Bundle bundle = getIntent().getExtras();
                        // With no screen open, the chat flag and tab 0 are set in both the shared
                        // arguments and the forwarded extras before the home tabs open.
                        MainZangiActivity.getArguments().putBoolean("showChatScreen", true);
                        bundle.putBoolean("showChatScreen", true);
                        Logger.d(TAG, "!!!!!Start direct");
                        MainZangiActivity.getArguments().putInt(AppConstants.HOME_TAB_INDEX, 0);
                        homeScreenIntent = new Intent(AppConstants.HOME_SCREEN_ACTION);
                        bundle.putInt(AppConstants.HOME_TAB_INDEX, 0);
                        homeScreenIntent.putExtras(bundle);
                        this.mEngine.getCallStateHelper().openScreenForResult(HomeTabsFragment.class, homeScreenIntent, null);
                    }
                    break;
                case ACTION_SHOW_CONTSHARE_SCREEN:
                    if (CallingFragmentActivity.sInstance != null) {
                        Logger.d(TAG, "has calling activity");
                        break;
                    }
                    this.mEngine.getCallStateHelper().openScreenWithExtras(ContactInfoFragment.class, getIntent().getExtras());
                    this.mEngine.setBackgroundMode(false);
                    break;
            }
        }
    }

    /**
     * Opens the home tabs at the given tab index and forwards the original action code so the home
     * screen can see why it was opened.
     */
    private void showHomeScreen(int state) {
        MainZangiActivity.getArguments().putInt(AppConstants.HOME_TAB_INDEX, state);
        Intent homeScreenIntent = new Intent(AppConstants.HOME_SCREEN_ACTION);
        homeScreenIntent.putExtra(AppConstants.HOME_TAB_INDEX, state);
        homeScreenIntent.putExtra(AppConstants.NAVIGATION_ACTION, getIntent().getExtras().getInt(AppConstants.NAVIGATION_ACTION));
        this.mEngine.getCallStateHelper().openScreenForResult(HomeTabsFragment.class, homeScreenIntent, null);
    }

    /**
     * Delay in milliseconds between onResume and routing, which keeps the splash layout visible
     * for one second.
     */
    private static final long delayTime = 1000;
}
