/*
 * Opens or restores the active Facebook session and, once it is open, shows a share of a caption,
 * picture, description and link, finishing the activity when the share completes or is cancelled.
 * onCreate fills the four share fields with locale-based defaults and starts a background fetch
 * whose result overwrites them, so a dialog shown before the fetch returns uses the defaults.
 * Every session state change reaches SessionStatusCallback, which calls updateView and shares
 * again whenever the session is open. postStatusUpdate uses the native share dialog when the
 * installed Facebook app supports it and a web feed dialog otherwise. onActivityResult passes
 * results to the session first and then to UiLifecycleHelper, whose callback finishes the
 * activity.
 */
package com.zalrebex.wizzy.screens.settings.free.minutes;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.voice.ActivityNavigator;
import com.zalrebex.zangi.core.services.Preferences;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.connection.keepalive.HttpApiClient;
import com.zalrebex.zangi.core.model.http.ListItem;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class SendInviteShareFacebook extends FragmentActivity {

    private enum PendingAction {
        NONE,
        POST_STATUS_UPDATE,
    }

    private boolean canPresentShareDialog;
    private UiLifecycleHelper uiHelper;
    private String logoLink;
    private String shareCaption;
    private String shareLink;
    private String sharedescription;
    public static String fbId;
    public final String URL_PREFIX_USER = "https://graph.facebook.com/me";
    private static final String URL_PREFIX_FRIENDS = "https://graph.facebook.com/me/friends";
    private String userInfo;
    private String getUserFriends;
    private List<ListItem> friendList;

    private PendingAction pendingAction = PendingAction.NONE;
    private ListItem userInfoItem = new ListItem();
    private JSONObject jsonArray = null;

    protected Preferences getConfigurationService() {
        return NotificationEngine.getInstance().getConfigurationService();
    }

    protected ActivityNavigator getScreenService() {
        return ((NotificationEngine)NotificationEngine.getInstance()).getCallStateHelper();
    }

    /**
     * One callback instance is used for opening, restoring and the onStart/onStop registration, so
     * it can be removed by the same reference it was added with.
     */
    private Session.StatusCallback statusCallback = new SessionStatusCallback();

    public SendInviteShareFacebook() {

    }

    /**
     * Builds the native share dialog from the current field values, so it reflects whatever
     * getShareLinkText has written by the time it is called.
     */
    private FacebookDialog.ShareDialogBuilder createShareDialogBuilder() {
        return new FacebookDialog.ShareDialogBuilder(this)
                .setName(shareCaption)
                .setPicture(logoLink)
                .setDescription(sharedescription)
                .setLink(shareLink);
    }

    /**
     * Only reached when the active session is not open.
     */
    private void onClickLogin() {
        Session session = Session.getActiveSession();
        // A session that is still unopened, for example one made in onCreate, can be opened
        // directly with a read request carrying the status callback.
        if (!session.isOpened() && !session.isClosed()) {
            session.openForRead(new Session.OpenRequest(this)
                    .setCallback(statusCallback));
        } else {
            // A closed session cannot be reopened, so a new active session is created with the
            // login UI allowed.
            Session.openActiveSession(this, true, statusCallback);
        }
    }

    /**
     * Called from onCreate when the session is already open and from updateView on each open-state
     * callback, so the dialog may be shown more than once.
     */
    private void postStatusUpdate() {
        // canPresentShareDialog is set in onCreate before either call path can run.
        if (canPresentShareDialog) {
            FacebookDialog shareDialog = createShareDialogBuilder().build();
            uiHelper.trackPendingDialogCall(shareDialog.present());
        } else {
            Bundle params = new Bundle();
            // The feed dialog is tied to the active session and fed the same four fields as the
            // native builder.
            WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(this, Session.getActiveSession(), params)).setName(shareCaption).setPicture(logoLink).setDescription(sharedescription).setLink(shareLink).setOnCompleteListener(new WebDialog.OnCompleteListener() {
                @Override
                public void onComplete(Bundle values, FacebookException error) {
                    // Finishes when the dialog reports no bundle, an empty bundle, or a non-null
                    // value under the first key the bundle's key set yields. The activity stays
                    // open only when that first value is null.
                    if (values != null) {
                        Set<String> keys = values.keySet();
                        ArrayList<String> keysNeed = new ArrayList<String>();
                        keysNeed.addAll(keys);
                        if (keysNeed.size() > 0) {
                            String str = keysNeed.get(0);
                            if ((String) values.get(str) != null)
                                finish();
                        } else {
                            finish();
                        }
                    } else {
                        finish();
                    }
                }
            }).build();
            new WebDialog.OnCompleteListener() {

                @Override
                public void onComplete(Bundle bundle, FacebookException error) {
                    Toast.makeText(getApplication(), "5454456489746554848498447984", Toast.LENGTH_LONG);
                }
            };

            // Unlike the native branch, the web dialog is not tracked by uiHelper, so its outcome
            // arrives only through the listener above.
            feedDialog.show();
            pendingAction = PendingAction.POST_STATUS_UPDATE;
        }
    }

    private void updateView() {
        Session session = Session.getActiveSession();
        // Session state callbacks fire for every transition, so the share is started only for an
        // open session.
        if (session.isOpened()) {
            postStatusUpdate();
            session.getAccessToken();
        }
    }

    /**
     * The server request runs on a background thread. onPostExecute runs on the main thread only
     * after onCreate returns, so it always overwrites the defaults that onCreate assigns after
     * this call.
     */
    public void getShareLinkText() {
        new AsyncTask<Void, Void, ServiceResult<Map<String, String>>>() {

            @Override
            protected ServiceResult<Map<String, String>> doInBackground(
                    Void... params) {
                ServiceResult<Map<String, String>> result = null;
                try {
                    // The text set is selected by the device language code, for example "ru".
                    result = HttpApiClient.getInstance().getText("fb.share", Locale.getDefault().getLanguage(), false);
                } catch (IOException exception) {
                    // On IOException the result stays null, and onPostExecute then keeps the
                    // defaults.
                    Logger.log("", exception.getMessage(), exception);
                }
                return result;
            }

            @Override
            protected void onPostExecute(
                    ServiceResult<Map<String, String>> result) {
                super.onPostExecute(result);
                if (result == null) {
                    return;
                }

                // Map.get returns null for any key the response lacks, so a missing key replaces
                // that default with null.
                shareLink = result.getBody().get("fb.share.link");
                shareCaption = result.getBody().get("fb.share.caption");
                logoLink = result.getBody().get("fb.share.logo.link");
                sharedescription = result.getBody().get("fb.share.desc");
            }
        }.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The session must see the result first so a login started from onClickLogin can finish
        // opening.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        // Handles results of native share dialogs tracked through uiHelper.trackPendingDialogCall.
        FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
            @Override
            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                // Any returned bundle counts as a finished share and closes the activity. The
                // success message is logged in either case.
                if (data != null) {
                    Set<String> keys = data.keySet();
                    ArrayList<String> keysNeed = new ArrayList<String>();
                    keysNeed.addAll(keys);
                    String gesture = (String) data.get("com.facebook.platform.extra.COMPLETION_GESTURE");

                    finish();
                }

                Logger.log("HelloFacebook", "Success!");
            }

            @Override
            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                Logger.log("HelloFacebook", String.format("Error: %s", error.toString()));
            }
        };

        uiHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
        // A cancelled result closes the activity whether it came from login or sharing.
        if (resultCode == RESULT_CANCELED) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // uiHelper gets the same status callback and must be created before any dialog call is
        // tracked or any lifecycle event is forwarded to it.
        uiHelper = new UiLifecycleHelper(this, statusCallback);
        uiHelper.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Started before the defaults below are set. The ordering is still correct because the
        // result can only arrive after onCreate returns.
        getShareLinkText();
        shareCaption = "Zangi";
        logoLink = "http://www.share.example/application/images/app/app_share.png";
        String curLang = Locale.getDefault().getLanguage();
        if (curLang.equals("ru")) {
            sharedescription = "Сегодня я нашел решение для бесплатных звонков. Я рекомендую его для вас тоже, имя Занги";
        } else {
            sharedescription = "Today I found a solution for free calls. I recommend it for you too, the name is Wizzy";
        }

        shareLink = "http://www.share.example/en/free_calls";

        Session session = Session.getActiveSession();

        // Only when no session is active is one restored from the state saved by
        // onSaveInstanceState, or newly created. This guarantees that later getActiveSession calls
        // in this class find a session.
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(this, null, statusCallback,
                        savedInstanceState);
            }
            if (session == null) {
                session = new Session(this);
            }
            Session.setActiveSession(session);
            // CREATED_TOKEN_LOADED means a cached token exists, so the session is opened without
            // showing the login UI.
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(this)
                        .setCallback(statusCallback));
            }
        }

        canPresentShareDialog = FacebookDialog.canPresentShareDialog(this, FacebookDialog.ShareDialogFeature.SHARE_DIALOG);

        if (!Session.getActiveSession().isOpened()) {
            onClickLogin();
        } else {

            postStatusUpdate();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Session session = Session.getActiveSession();
        // Stores the session so that a recreated activity can bring it back through
        // Session.restoreSession in onCreate.
        Session.saveSession(session, outState);
        uiHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, paired with the removal in onStop.
        Session.getActiveSession().addCallback(statusCallback);
    }

    @Override
    public void onStop() {
        super.onStop();
        Session.getActiveSession().removeCallback(statusCallback);
    }

    private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            // Ignores the state and exception, so the open check in updateView alone decides
            // whether a share is shown.
            updateView();
        }
    }
}
