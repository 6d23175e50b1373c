/*
 * Start activity that sends the user to a first screen and reacts to the outcome of signalling
 * registration. In onCreate it finishes at once if another main screen already exists. Otherwise
 * it applies the stored or device language and refreshes the cached screen sizes when the real
 * height has changed. After a 500 ms delay it registers its receivers and picks a screen: an
 * action from the launch extras, then home if the engine runs or the "continue" flag is set, and
 * otherwise registration. Later intents go through onNewIntent to the same routing. Static fields
 * (the arguments bundle and the actionHandled, firstLogin and fromPush flags) carry state across
 * instances and to other screens.
 */
package com.zalrebex.wizzy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.wizzy.screens.CallingFragmentActivity;
import com.zalrebex.wizzy.screens.HomeActivity;
import com.zalrebex.wizzy.screens.HomeTabsFragment;
import com.zalrebex.wizzy.screens.sms.ConversationFragment;
import com.zalrebex.wizzy.screens.verify.RegistrationScreen;
import com.zalrebex.wizzy.screens.verify.SignInScreen;
import com.zalrebex.wizzy.text.BitmapUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Constants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.connection.keepalive.HttpApiClient;
import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.model.sms.ChatSession;
import com.zalrebex.zangi.core.model.sms.MsgNotification;

import java.util.Locale;

public class MainZangiActivity extends AbstractZangiActivity {
    /**
     * Request code that onActivityResult compares with; a matching OK result is only logged.
     */
    private static final int RC_SPLASH = 0;

    private static String TAG = MainZangiActivity.class.getCanonicalName();
    /**
     * Shared by every instance and, through getArguments, by other screens. Before home opens,
     * TAB_INDEX is set to 0 on resume, 1 for a missed call and 2 for contact sharing; setArguments
     * replaces the whole bundle.
     */
    private static Bundle arguments = new Bundle();
    private BroadcastReceiver mRingToneStateReceiver;
    private BroadcastReceiver mSignallingBroadcastReceiver;
    private BroadcastReceiver mLoginSuccessReceiver;

    /**
     * Values of the "action" extra read by handleAction. Only 2, 3, 4 and 7 have their own branch;
     * 0, 1, 5 and 6, and a missing extra, take the default restore path.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_RESTORE_LAST_STATE = 1;
    public static final int ACTION_SHOW_AVSCREEN = 2;
    public static final int ACTION_SHOW_CONTSHARE_SCREEN = 3;
    public static final int ACTION_SHOW_SMS = 4;
    public static final int ACTION_SHOW_CHAT_SCREEN = 5;
    public static final int ACTION_SHOW_HOME1_SCREEN = 6;
    public static final int ACTION_SHOW_MISSED_CALL = 7;

    /**
     * Set once a launch action or the first successful login has been handled; loginSuccess reads
     * it so that it marks "fromLogin" only once. A registration failure after logout clears it.
     */
    public static boolean actionHandled = false;
    /**
     * Becomes true when the registration screen is shown. While it is true, onResume does not
     * force the home screen, and a registration failure goes to loginFailed instead of the logout
     * path.
     */
    public static boolean firstLogin = false;

    /**
     * Set when a missed-call action arrives during a call; onResume then shows home once, after
     * the calling activity is gone.
     */
    private static boolean fromPush = false;

    public MainZangiActivity() {
        Logger.debug(TAG, "MainZangiActivity Constructor!!!!!");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(TAG, "MAIN onCreate!!!!!");
        setContentView(R.layout.main);

        // Another main screen is already up. Returning here means no receivers are registered, so
        // onDestroy finds them null and skips unregistering.
        if (HomeActivity.sInstance != null || mEngine.getActivity() != null) {
            finish();
            return;
        }


        // "default" means no language was chosen, so the device locale's language is used; both
        // paths apply the language through setLocaleEn.
        String lang = mEngine.getSettings().getString(AppConstants.KEY_LANGUAGE, "default");
        if (!lang.equals("default")) {
            setLocaleEn(this, lang);
        } else {
            Locale currentLocale = Locale.getDefault();
            lang = currentLocale.getLanguage();
            setLocaleEn(this, lang);
        }

        int[] realSize = BitmapUtils.getRealScreenSize(this);

        // Compares the stored real height with the current one. For example, a stored 0 (nothing
        // saved yet) against a current 1920 rewrites all four sizes and records this activity in
        // the engine; on a match the engine activity is left as it was.
        if (mConfigurationService.getInt("SCREEN_REAL_HEIGHTcom.beint.zangi.core.c.b", 0) != realSize[1]) {
            int[] size = BitmapUtils.getScreenSize(this);
            mConfigurationService.putInt("SCREEN_WIDHT.com.beint.zangi.core.c.b", size[0]);
            mConfigurationService.putInt("SCREEN_HEIGHT.com.beint.zangi.core.c.b", size[1]);
            mConfigurationService.putInt("SCREEN_REAL_WIDHTcom.beint.zangi.core.c.b", realSize[0]);
            mConfigurationService.putInt("SCREEN_REAL_HEIGHTcom.beint.zangi.core.c.b", realSize[1]);
            mEngine.setActivity(this);
        }

        // Posted to this thread's handler; the routing and receiver registration run 500 ms later,
        // so until then the receiver fields are still null.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                Bundle extras = getIntent().getExtras();

                // Volume keys adjust the ring stream while this activity is in front.
                MainZangiActivity.this.setVolumeControlStream(AudioManager.STREAM_RING);
                mRingToneStateReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        mSoundService.onRingerModeChanged();
                    }
                };

                mLoginSuccessReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // A "com.zalrebex.wizzy.Login" broadcast starts the engine's data
                        // services.
                        mEngine.startDataServices();
                    }
                };

                MainZangiActivity.this.registerReceiver(mRingToneStateReceiver, new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));
                MainZangiActivity.this.registerReceiver(mLoginSuccessReceiver, new IntentFilter("com.zalrebex.wizzy.Login"));

                // Routing order: an explicit action extra first, then a running engine, then the
                // stored "continue" flag; only when none apply is the registration screen opened.
                if (extras != null && extras.get("action") != null) {
                    handleAction(extras);
                } else if (mEngine.isStarted()) {
                    Logger.error("MAIN", "!!!!!!!!!!!!ENGINE STARTED");
                    showHomeScreen();
                } else {
                    boolean isContinue = mConfigurationService.getBoolean("continue", false);
                    mEngine.initAssets(getApplicationContext().getAssets());
                    if (isContinue) {
                        Logger.error("MAIN", "!!!!!!!!!!!!AUTOLOGIN STATE");
                        showHomeScreen();
                    } else {
                        Logger.error("MAIN", "!!!!!!!!!!!!CONTINUE STATE" + mConfigurationService.getString(Constants.GCM_REG_ID, "!!!!!NO GCM REG ID"));
                        mScreenService.openScreen(RegistrationScreen.class);
                        firstLogin = true;
                    }
                }

                // Only one signalling receiver is registered per instance.
                if (mSignallingBroadcastReceiver == null) {
                    initSignallingReceiver();
                }
            }
        }, 500);
    }

    private void initSignallingReceiver() {
        mSignallingBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.zalrebex.wizzy.ACTION_REGISTRATION_CHANGED".equals(intent.getAction())) {
                    // A broadcast without event arguments is logged and ignored.
                    ZangiRegistrationEventArgs args = intent.getParcelableExtra(ZangiEventArgs.EXTRA_EVENT_ARGS);
                    if (args == null) {
                        Logger.warn(TAG, "Invalid event args");
                        return;
                    }
                    Logger.debug(TAG, "Main Signal Receive " + args.getEventType() + "!!!!!!!!!!");
                    switch (args.getEventType()) {
                        case REGISTRATION_OK:
                            // Shows or announces the login first, then stores the registered flag
                            // that GcmBroadcastReceiver requires before it handles pushes.
                            loginSuccess();
                            mConfigurationService.putBoolean("isRegistred", true, true);
                            break;
                        case REGISTRATION_NOK:
                            // An account that was already in use lost its registration: the
                            // display name is saved as the last username, the engine stops, the
                            // HTTP client stops in the background and the registered flag is
                            // cleared. The registration screen then opens with "isLogOut"; if
                            // firstLogin is already true, loginFailed runs instead.
                            if (!firstLogin) {
                                String userName = mConfigurationService.getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
                                mConfigurationService.getString(Constants.GCM_REG_ID, "");
                                mConfigurationService.commit();
                                mConfigurationService.putString("LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b", userName, true);
                                NotificationEngine.getInstance().stop();
                                AsyncTask<Void, Void, Void> asyncTask = new  AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        try {
                                            // Stopping the client runs off the main thread, and
                                            // any exception from it is only logged.
                                            HttpApiClient.getInstance().stop();
                                        } catch (Exception e) {
                                            Logger.warn(TAG, "Error" + e.getMessage());
                                        }
                                        return null;
                                    }
                                };
                                asyncTask.execute();
                                mConfigurationService.putBoolean("isRegistred", false, true);
                                firstLogin = true;
                                actionHandled = false;
                                Logger.error("MAIN", "!!!!!!!!!!!! REGISTRATION NOT OK");
                                Toast.makeText(getApplicationContext(), R.string.number_or_password_invalid, Toast.LENGTH_LONG).show();
                                mScreenService.openScreen(RegistrationScreen.class, new Intent().putExtra("isLogOut", true), null, false);
                                mConfigurationService.putBoolean(AppConstants.KEY_LOGIN_IN_PROGRESS, false, true);
                                // Leaves the switch so that the logout path never also runs
                                // loginFailed.
                                break;
                            }
                            loginFailed();
                            break;
                        case CONNECTION_NOK:
                            connectFailed();
                            break;
                    }
                }
            }
        };
        registerReceiver(mSignallingBroadcastReceiver, new IntentFilter("com.zalrebex.wizzy.ACTION_REGISTRATION_CHANGED"));
    }


    private void loginSuccess() {
        Logger.debug(TAG, "!!!!!loginSuccess");
        // Does nothing while the app is in the background, not even the broadcast.
        if (ZangiApplication.isAppInBackground()) {
            return;
        }

        // Only the first success marks "fromLogin" in the shared bundle; every success in the
        // foreground broadcasts LOGIN_SUCCESS.
        if (!actionHandled) {
            mConfigurationService.putBoolean("isRegistred", true, true);
            getArguments().putBoolean("com.zalrebex.wizzy.fromLogin", true);
            actionHandled = true;
        }
        Intent intent = new Intent("com.zalrebex.wizzy.LOGIN_SUCCESS");
        sendBroadcast(intent);
    }

    private void loginFailed() {
        // Stops the engine, hides the status icon and clears the login-in-progress flag at once;
        // the toast and the sign-in screen are posted to run after the current message.
        mEngine.stop();
        Intent intent = new Intent("showHideStatusIcon").putExtra("HideStatusIcon", true);
        sendBroadcast(intent);
        mConfigurationService.putBoolean(AppConstants.KEY_LOGIN_IN_PROGRESS, false, true);
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), R.string.login_failed, Toast.LENGTH_SHORT).show();
                Logger.info(TAG, "Login failed!!!!!");
                mScreenService.openScreen(SignInScreen.class);
            }
        });
    }

    private void connectFailed() {
        Logger.info(TAG, "Connection failed!!!!!" + HomeActivity.sInstance);

        // Ignored in the background or when the home activity exists; otherwise the stored
        // registered flag picks home or sign-in.
        if (ZangiApplication.isAppInBackground() || HomeActivity.sInstance != null) {
            return;
        }

        if (mConfigurationService.getBoolean("isRegistred", false)) {
            showHomeScreen();
            Logger.error(TAG, "SHOW HOME CONNECTION FAILED!!!!!");
        } else {
            mScreenService.openScreen(SignInScreen.class);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.verbose(TAG, "onActivityResult(" + requestCode + "," + resultCode + ")");
        if (resultCode == RESULT_OK && requestCode == RC_SPLASH) {
            Logger.verbose(TAG, "Result from splash screen");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        String id = mScreenService.getScreenId(0);
        Logger.debug(TAG, "!!!!!MAIN ON RESUME" + id);
        // Screen id 0 is the home tabs and this is not a first login, so home reopens on the first
        // tab.
        if (HomeTabsFragment.class.getCanonicalName().equals(mScreenService.getScreenId(0)) && !firstLogin) {
            arguments.putInt(AppConstants.TAB_INDEX, 0);
            showHomeScreen();
            Logger.debug(TAG, "!!!!!Show home screen ");
        }
        // fromPush is used once: home is shown after the call activity has gone, and the flag is
        // cleared.
        if (fromPush && CallingFragmentActivity.sInstance == null) {
            showHomeScreen();
            fromPush = false;
            Logger.debug(TAG, "!!!!!Main resumed after push" + CallingFragmentActivity.sInstance);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {

        // The engine notification is hidden only if the engine's recorded activity is this
        // instance.
        if (this == mEngine.getActivity()) {
            mEngine.hideNotification(null);
        }
        // The receivers the delayed routing registered go with this instance.
        if (mRingToneStateReceiver != null) {
            // Both receivers are registered together in the delayed task, so one null check covers
            // both.
            unregisterReceiver(mRingToneStateReceiver);
            unregisterReceiver(mLoginSuccessReceiver);
        }
        if (mSignallingBroadcastReceiver != null) {
            unregisterReceiver(mSignallingBroadcastReceiver);
        }

        Logger.debug(TAG, "!!!!! onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.debug(TAG, "MAIN NEW INTENT!!!!!" + intent);
        if (!NotificationEngine.getInstance().isStarted()) {
            Logger.debug(TAG, "Engine was stopped!!!!!");
        }

        Bundle extras = intent.getExtras();

        if (extras != null) {
            // The target fragment is sent as a Class extra; the home tabs go straight home, and
            // any other extras go through handleAction.
            Class<?> fragment = (Class<?>) intent.getSerializableExtra("com.zalrebex.wizzy.FragmentName");

            if (fragment != null && fragment.equals(HomeTabsFragment.class)) {
                showHomeScreen();
                Logger.error(TAG, "FROM BUNDLE !!!!!");
            } else {
                handleAction(extras);
            }
        } else if ((intent == null || intent.getCategories() == null) || !intent.getCategories().contains(Intent.CATEGORY_LAUNCHER)) {
            showHomeScreen();
            Logger.error(TAG, "FROM BUNDLE 3333333333!!!!!");
        } else {
            String name = mScreenService.getScreenId(0);
            if (name == null || HomeTabsFragment.class.getCanonicalName().equals(name)) {
                showHomeScreen();
                Logger.error(TAG, "FROM BUNDLE 2222222!!!!!");
            } else {
                mScreenService.openScreenById(name);
            }
        }
    }

    public static Bundle getArguments() {
        return arguments;
    }

    public static void setArguments(Bundle args) {
        arguments = args;
    }

    @SuppressWarnings("deprecation")
    public static void setLocaleEn(Context ctx, String local) {
        // Builds a locale from a language code such as "en", makes it the JVM default and updates
        // the application resources; it uses the deprecated configuration API, hence the
        // suppression.
        Locale myLocale = new Locale(local);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        Context context = ctx.getApplicationContext();
        context.getResources().updateConfiguration(config, null);
    }

    private void showHomeScreen() {
        mScreenService.openScreen(HomeTabsFragment.class);
    }

    private void handleAction(Bundle extras) {
        Logger.debug(TAG, "!!!!!Bundle"+extras);

        // A missing action reads as ACTION_NONE and so takes the default branch.
        int action = extras.getInt("action", ACTION_NONE);

        switch (action) {
            case ACTION_SHOW_AVSCREEN:
                Logger.verbose(TAG, "Main.ACTION_SHOW_AVSCREEN");
                // Only clears the screen stack; no screen is opened here.
                mScreenService.clearScreens();
                actionHandled = true;
                break;
            case ACTION_SHOW_MISSED_CALL:
                Logger.debug(TAG, "Missed notification!!!!!" + CallingFragmentActivity.sInstance);
                // With no call on screen, the recent-calls badge is updated and home opens on tab
                // 1. During a call, the screens are cleared instead and onResume shows home later.
                if (CallingFragmentActivity.sInstance == null) {
                    Intent i = new Intent("com.zalrebex.wizzy.ScreenRecent.badge");
                    ZangiApplication.getContext().sendBroadcast(i);
                    arguments.putInt(AppConstants.TAB_INDEX, 1);
                    showHomeScreen();
                    break;
                }
                mScreenService.clearScreens();
                fromPush = true;
                break;
            case ACTION_SHOW_SMS:
                MsgNotification notification = extras.getParcelable(AppConstants.KEY_NOTIFICATION);
                if (notification != null) {
                    // Makes the sender's chat session (a new one if none exists) current before the
                    // conversation opens.
                    // The conversation opens even without a notification.
                    ChatSession session = mEngine.getRegistrationService().getChatSession(notification.getNumber());
                    if (session == null) {
                        session = new ChatSession();
                        session.setRead(false);
                        session.setNumber(notification.getNumber());
                        session.setName(notification.getName());
                        session.setText(notification.getText());
                    }
                    mEngine.getConfigService().setCurrentChat(session);
                }
                Logger.debug(TAG, "Run from notification!!!!!");
                mScreenService.openScreen(ConversationFragment.class);
                actionHandled = true;
                break;
            case ACTION_SHOW_CONTSHARE_SCREEN:
                getArguments().putInt(AppConstants.TAB_INDEX, 2);
                showHomeScreen();
                break;
            default:
                // During a call the screens are cleared. Otherwise the last screen id is reopened
                // if there is one. If not, a SETUPSPLASH_T result opens registration, and the code
                // then still tries "screen-id", falling back to home when that fails.
                String screenId = extras.getString("screen-id");
                String lastId = mScreenService.getScreenId(0);
                Logger.verbose(TAG, "!!!!!ACTION_RESTORE_LAST_STATE" + lastId);
                if (CallingFragmentActivity.sInstance != null) {
                    mScreenService.clearScreens();
                    break;
                }
                if (lastId != null) {
                    mScreenService.openScreenById(lastId);
                    break;
                }
                BaseCallFragment.ScreenType type = BaseCallFragment.loadCachedContacts();
                switch (type) {
                    case SETUPSPLASH_T:
                        mScreenService.openScreen(RegistrationScreen.class);
                        firstLogin = true;
                        break;
                }
                Logger.debug(TAG, "!!!!!Screen id=" + screenId);
                if (!mScreenService.openScreenById(screenId)) {
                    Logger.error(TAG, "SHOW HOME DEFAULT STATE!!!!!");
                    showHomeScreen();
                }
        }
    }
}
