/*
 * Shows a screen where the user shares a link on Facebook; once the share is confirmed, it tells
 * the server that the sticker pack named in the launching intent was shared. getShareLinkText
 * fetches the link, caption, picture and description from the server into fields that both share
 * dialogs read. Pressing the button either logs in, after which the session callback calls
 * postStatusUpdate, or posts straight away. postStatusUpdate uses the native share dialog when the
 * device supports it and a web feed dialog otherwise. A confirmed post leads to afterPost, which
 * reports the share and shows the outcome as a toast; a cancelled post brings up a retry alert.
 */
package com.zalrebex.wizzy.screens.stikers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.ZangiMainApplication;
import com.zalrebex.wizzy.voice.ActivityNavigator;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.services.Preferences;
import com.zalrebex.zangi.core.connection.keepalive.HttpApiClient;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.model.http.ListItem;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class ShareGetFreeStickerPakActivity extends FragmentActivity {
    /**
     * Receives lifecycle calls and activity results so that a pending native share dialog can
     * report back through dialogCallback.
     */
    private UiLifecycleHelper uiHelper;
    /**
     * Set once in onCreate; when false, postStatusUpdate builds the web feed dialog instead of the
     * native one.
     */
    private boolean canPresentShareDialog;

    private enum PendingAction {
        NONE,
        POST_STATUS_UPDATE,
    }

    private RelativeLayout buttonLoginLogout;
    private ImageView backButton;
    private TextView countyCountText;
    /**
     * Progress overlay, made visible while afterPost's server request runs and hidden again when
     * the result comes back.
     */
    private RelativeLayout dialog;

    private JSONObject jsonArray;
    private static final String URL_PREFIX_FRIENDS = "https://graph.facebook.com/me/friends";
    public final String URL_PREFIX_USER = "https://graph.facebook.com/me";
    /**
     * These four fields hold null until getShareLinkText gets its first non-null response, so a
     * dialog opened before then is built with null values.
     */
    private String shareLink;
    private String shareCaption;
    private String logoLink;
    private String sharedescription;
    /**
     * The pack id sent to the server by afterPost; it is null if the launching intent has no such
     * extra.
     */
    private String sharingStickerId;

    private PendingAction pendingAction = PendingAction.NONE;
    private ListItem userInfoItem = new ListItem();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The helper is given the same status callback used for login, so the session changes it
        // reports can also lead to postStatusUpdate.
        uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);
        setContentView(R.layout.share_get_free_stickers_pac);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        countyCountText = (TextView)findViewById(R.id.text_id);
        dialog = (RelativeLayout)findViewById(R.id.progressBar);
        backButton = (ImageView)this.findViewById(R.id.back_button_id);
        buttonLoginLogout = (RelativeLayout)findViewById(R.id.layout_id);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                ShareGetFreeStickerPakActivity.this.finish();
            }
        });

        // A new active session is set up only when none exists: a saved one is restored from
        // savedInstanceState first, or else a new one is created. If that session already holds a
        // cached token (CREATED_TOKEN_LOADED), it is opened at once, and the callback then posts
        // without a press.
        Session session = Session.getActiveSession();
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(this, null, callback, savedInstanceState);
            }
            if (session == null) {
                session = new Session(this);
            }
            Session.setActiveSession(session);
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(this).setCallback(callback));
            }
        }

        sharingStickerId = getIntent().getStringExtra(AppConstants.STICKER_ID_EXTRA);

        // Can we present the share dialog for regular links?
        canPresentShareDialog = FacebookDialog.canPresentShareDialog(this,
                FacebookDialog.ShareDialogFeature.SHARE_DIALOG);

        // The session is captured here once, so this listener checks the session that was active
        // when onCreate ran, not any session made active later; updateView later installs a
        // listener with a fresh capture.
        final Session tmpSession = Session.getActiveSession();
        buttonLoginLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The texts are fetched again on each press, but the fetch is asynchronous, so the
                // dialog opened right after still uses the previous values.
                getShareLinkText();
                if (!tmpSession.isOpened()) {
                    onClickLogin();
                } else {
                    postStatusUpdate();
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
        // Saves the session so that onCreate can restore it with Session.restoreSession after the
        // activity is recreated.
        Session.saveSession(Session.getActiveSession(), outState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both objects need the result: the session finishes the login flow, and the helper
        // delivers the native share dialog's outcome to dialogCallback.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        uiHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts the first fetch of the share texts as soon as the screen becomes visible.
        getShareLinkText();
        // Adding the callback in onStart and removing it in onStop means session changes reach it
        // only while the activity is started.
        Session.getActiveSession().addCallback(callback);
    }

    @Override
    public void onStop() {
        super.onStop();
        Session.getActiveSession().removeCallback(callback);
    }

    /**
     * Reports the share to the server in the background. On an OK result it logs an analytics
     * event, shows the completion toast and writes 0 to FREE_MINUTES_PREF. On a null or non-OK
     * result it shows a different toast and finishes the activity. The overlay is hidden in both
     * cases.
     */
    private void afterPost() {
        dialog.setVisibility(View.VISIBLE);
        Session.getActiveSession();
        new AsyncTask<Void, Void, ServiceResult<Boolean>>() {

            protected ServiceResult<Boolean> sharePackage(Void... v) {
                try {
                    final String username = getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "");
                    final ServiceResult<Boolean> result = HttpApiClient.getInstance().shareSticker(username, "add", sharingStickerId, false);
                    return result;
                } catch (IOException ex) {
                    Logger.logError("", ex.getMessage(), ex);
                }
                // An IOException ends here with null, which onSharePackageResult handles the same
                // way as a failed result.
                return null;
            }

            protected void onSharePackageResult(ServiceResult<Boolean> result) {
                super.onPostExecute(result);
                if (result != null && result.isOk()) {
                    Tracker t = getAppZangiMain().getTracker(ZangiMainApplication.TrackerType.APP_TRACKER);
                    t.a("UserPromotionsDescription");
                    t.a(
                            new HitBuilders.EventBuilder()
                            .a("Social")
                            .b("Get Free Minutes")
                            .c("Facebook")
                            .a());
                    showCustomAlert(R.string.sticker_share_complite);
                    dialog.setVisibility(View.GONE);
                    getConfigurationService().putInt(AppConstants.FREE_MINUTES_PREF, 0);
                }else {
                    showCustomAlert(R.string.sticker_buy_text_sms_balance);
                    dialog.setVisibility(View.GONE);
                    ShareGetFreeStickerPakActivity.this.finish();
                }
            }

            // Both overrides only delegate, so the network call runs on the background thread and
            // the result handling runs on the UI thread.
            @Override
            protected ServiceResult<Boolean> doInBackground(Void... params) {
                return sharePackage(params);
            }

            @Override
            protected void onPostExecute(ServiceResult<Boolean> result) {
                onSharePackageResult(result);
            }
        }.execute();
    }

    /**
     * Handles the native dialog's result. If the bundle's DID_COMPLETE flag is true it calls
     * afterPost; if false, it shows the retry alert. A null bundle does neither. Errors are only
     * logged.
     */
    private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
        @Override
        public void onComplete(
                FacebookDialog.PendingCall pendingCall, Bundle data) {
            if (data != null) {
                Set<String> keySet = data.keySet();
                List<String> list = new ArrayList<String>();
                list.addAll(keySet);
                boolean successed = data.getBoolean("com.facebook.platform.extra.DID_COMPLETE");
                if (successed) {
                    afterPost();
                }else {
                    getFreeMinutesAlert();
                }
            }
            Logger.log("HelloFacebook", "Success!");
        }

        @Override
        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
            Logger.log("HelloFacebook", String.format("Error: %s", error.toString()));
        }
    };

    class StatusCallbackListener implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            updateView();
        }
    }

    // Posts the status update once the session has opened without error
    private Session.StatusCallback callback = new StatusCallbackListener() {
        // Overriding call replaces StatusCallbackListener's updateView call, so this callback
        // reacts only to an error-free OPENED state and ignores every other state.
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if (exception == null && state == SessionState.OPENED) {
                postStatusUpdate();
            }
        }
    };

    /**
     * Does nothing while the session is closed. Once it is open, it replaces the button's listener
     * with one that checks the captured session on every click: if it is still open, it fetches
     * the texts and posts; otherwise it logs in.
     */
    private void updateView() {
        final Session session = Session.getActiveSession();
        if (session.isOpened()) {
            session.getAccessToken();
            buttonLoginLogout.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    if (!session.isOpened()) {
                        onClickLogin();
                    } else {
                        getShareLinkText();
                        postStatusUpdate();
                    }
                }
            });
        }
    }

    /**
     * A session that is neither opened nor closed, such as a freshly created one, is opened in
     * place for reading. A closed session cannot be reopened, so openActiveSession builds a new
     * active session and may show the login UI.
     */
    private void onClickLogin() {
        Session session = Session.getActiveSession();
        if (!session.isOpened() && !session.isClosed()) {
            session.openForRead(new Session.OpenRequest(this).setCallback(callback));
        } else {
            Session.openActiveSession(this, true, callback);
        }
    }

    private FacebookDialog.ShareDialogBuilder createShareDialogBuilder() {
        return new FacebookDialog.ShareDialogBuilder(this)
                .setName(shareCaption)
                .setPicture(logoLink)
                .setDescription(sharedescription)
                .setLink(shareLink);
    }

    /**
     * Both paths read the same four share fields. On the native path, present() returns a pending
     * call; uiHelper tracks it so the result reaches dialogCallback through onActivityResult. On
     * the web path, the result arrives in the listener below.
     */
    final void postStatusUpdate() {
        if (canPresentShareDialog) {
            FacebookDialog shareDialog = createShareDialogBuilder().build();
            uiHelper.trackPendingDialogCall(shareDialog.present());
        } else {


            Bundle params = new Bundle();
            WebDialog feedDialog = (
                    new WebDialog.FeedDialogBuilder(this, Session.getActiveSession(), params))
                    .setName(shareCaption)
                    .setPicture(logoLink)
                    .setDescription(sharedescription)
                    .setLink(shareLink)
                    .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                        @Override
                        public void onComplete(Bundle values,
                                               FacebookException error) {
                            // The bundle's first value in keySet order is treated as the post id.
                            // If it is non-null, the share is reported and the session is closed
                            // with its token cleared. A null or empty bundle shows the retry
                            // alert. A bundle whose first value is null does nothing, and the
                            // error argument is not checked.
                            if (values!=null) {
                                Set<String> keySet = values.keySet();
                                List<String> list = new ArrayList<String>();
                                list.addAll(keySet);
                                if (list.size()>0) {
                                    String postId = null;
                                    // The value is cast to String, so a bundle whose first value
                                    // has another type throws ClassCastException here.
                                    postId = (String) values.get(list.get(0));
                                    if (postId != null) {
                                        afterPost();
                                        callFacebookLogout(ShareGetFreeStickerPakActivity.this);
                                    }
                                }else {
                                    getFreeMinutesAlert();
                                }
                            }else {
                                getFreeMinutesAlert();
                            }

                        }

                    })
                    .build();
            feedDialog.show();
            pendingAction = PendingAction.POST_STATUS_UPDATE;
        }
    }

    /**
     * Each branch ends with the active session closed and its token cleared, except an already
     * closed session, which is left as it is. When no session exists, a new one is created, made
     * active and closed, so later getActiveSession calls return non-null.
     */
    public static void callFacebookLogout(Context context) {
        Session session = Session.getActiveSession();
        if (session != null) {
            if (!session.isClosed()) {
                session.closeAndClearTokenInformation();
            }
        } else {
            session = new Session(context);
            Session.setActiveSession(session);
            session.closeAndClearTokenInformation();
        }
    }

    /**
     * Builds the toast from the application context rather than this activity, so it does not
     * depend on the activity, which the failure path in afterPost finishes right after showing it.
     */
    public void showCustomAlert(int text) {
        Context context = ZangiMainApplication.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.toast_layout, null);
        TextView textView = (TextView) layout.findViewById(R.id.toast_layout_text);
        textView.setText(text);
        Toast toast = new Toast(context);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    protected Preferences getConfigurationService() {
        return NotificationEngine.getInstance2().getPreferences();
    }

    protected ZangiMainApplication getAppZangiMain(){
        return (ZangiMainApplication) getApplication();
    }

    /**
     * Retry prompt. Continue calls postStatusUpdate again with the current share texts; Close only
     * logs an analytics event and leaves the activity open.
     */
    private void getFreeMinutesAlert(){
            ZangiApplication.getAlertDialog(this)
                    .setTitle(R.string.titel_zangi)
                    .setMessage(R.string.free_minutes_alert_text)
                    .setPositiveButton(R.string.continue_txt, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            postStatusUpdate();
                        }
                    })
                    .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Tracker t = getAppZangiMain().getTracker(ZangiMainApplication.TrackerType.APP_TRACKER);
                            t.a("UserPromotionsDescription");
                            t.a(
                                    new HitBuilders.EventBuilder()
                                            .a("Social")
                                            .b("Canceled (Get Free Minutes)")
                                            .c("Facebook")
                                            .a());
                        }
                    })
                    .show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity and consumes the event, just like the on-screen back button.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected ActivityNavigator getScreenService() {
        return ((NotificationEngine) NotificationEngine.getInstance2()).getCallStateHelper();
    }

    /**
     * Requests the "fb.share" texts for the device language, such as "en" from Locale.getLanguage.
     * A non-null result overwrites all four fields, and a key missing from the body sets its field
     * to null. A failed request leaves the previous values in place.
     */
    public void getShareLinkText() {
        new AsyncTask<Void, Void, ServiceResult<Map<String, String>>>() {

            protected ServiceResult<Map<String, String>> fetchShareLinks(Void... v) {
                try {
                    final ServiceResult<Map<String, String>> result = HttpApiClient.getInstance().getText("fb.share", Locale.getDefault().getLanguage(), false);
                    return result;
                } catch (IOException ex) {
                    Logger.logError("", ex.getMessage(), ex);
                }
                return null;
            }

            protected void applyShareLinks(ServiceResult<Map<String, String>> result) {
                super.onPostExecute(result);
                if (result != null) {
                    shareLink = result.getBody().get("fb.share.link");
                    shareCaption = result.getBody().get("fb.share.caption");
                    logoLink = result.getBody().get("fb.share.logo.link");
                    sharedescription = result.getBody().get("fb.share.desc");
                }
            }

            @Override
            protected ServiceResult<Map<String, String>> doInBackground(Void... params) {
                return fetchShareLinks(params);
            }

            @Override
            protected void onPostExecute(ServiceResult<Map<String, String>> result) {
                applyShareLinks(result);
            }
        }.execute();
    }
}
