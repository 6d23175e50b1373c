/*
 * Shows the outcome of a call that could not be completed and lets the user retry, call out, chat
 * or hang up. setCallSession must run before onCreateView, because the view setup reads the
 * session's number to fill in the contact name, number and avatar. UI events then choose between
 * two mutually exclusive button groups: a request timeout closes the session and shows retry, and
 * unavailability closes it and shows the call-out option. Each action disables its button before
 * acting and re-enables it when the connection or the call attempt fails.
 */
package com.zalrebex.wizzy.screens.call;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.wizzy.screens.call.listeners.AudioRouteListener2;
import com.zalrebex.wizzy.text.BitmapUtils;
import com.zalrebex.zangi.core.utils.PhoneNumberUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.signal.CallSession;

public class UnavailableCallScreen extends BaseCallFragment implements AudioRouteListener2 {
    private final static String TAG = UnavailableCallScreen.class.getCanonicalName();
    private ImageView hangUpButton;
    private ImageView retryImage;
    private ImageView zangiOutImage;
    private TextView infoText;
    private ImageView chatImageView;
    private LinearLayout zangiOutLayout;
    private TextView displayName;
    private TextView displayNumber;
    private LinearLayout retryLayout;
    private View rootView;
    private ImageView avatarImage;
    private Drawable defaultAvatar;
    private ImageView backgroundImage;
    private ImageView chatButton;
    private CallSession callSession;

    public UnavailableCallScreen() {
        super();
        setPendingNumber(TAG);
        setCurrentScreen(ScreenType.SCREEN_BUSY);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Hiding a layout also disables its image, so a hidden button cannot trigger a second action.
     */
    private void showRetryLayout() {
        zangiOutLayout.setVisibility(View.GONE);
        zangiOutImage.setEnabled(false);
        retryLayout.setVisibility(View.VISIBLE);
        retryImage.setEnabled(true);
    }

    private void showZangiOutLayout() {
        retryLayout.setVisibility(View.GONE);
        retryImage.setEnabled(false);
        zangiOutLayout.setVisibility(View.VISIBLE);
        zangiOutImage.setEnabled(true);
    }

    @Override
    @SuppressLint("WrongViewCast")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(TAG, "!!!!!onCreateView");
        rootView = inflater.inflate(R.layout.screen_unavailable, container, false);
        displayName = (TextView) rootView.findViewById(R.id.dial_display_name);
        displayNumber = (TextView) rootView.findViewById(R.id.dial_display_number);
        avatarImage = (ImageView)rootView.findViewById(R.id.view_call_trying_imageView_avatar);
        defaultAvatar = getResources().getDrawable(R.drawable.default_contact_avatar);
        infoText = (TextView) rootView.findViewById(R.id.view_call_trying_textView_info);
        backgroundImage = (ImageView) rootView.findViewById(R.id.calling_screen_bg);
        // This and chatImageView are looked up by the same id, so both refer to one view.
        chatButton = (ImageView) rootView.findViewById(R.id.chat_image_view);
        chatImageView = (ImageView) rootView.findViewById(R.id.chat_image_view);

        // A number with no contact is shown as the name, and the separate number line is hidden. A
        // contact without an external id gets the default avatar, and no background is set.
        ZangiContact contact = getContactService().getContactByNumber(callSession.getPhoneNumber());
        displayNumber.setText(callSession.getPhoneNumber());
        if (contact != null) {
            displayName.setText(contact.getName());
            if (contact.getExtId() != null) {
                // A loaded photo becomes a circular avatar and a blurred background at strength 3.
                // The source bitmap is recycled only after both uses. Without a photo, an avatar
                // is built from the first and last names and the background gets a plain colour.
                Bitmap avatarBitmap = loadContactPhoto(contact.getExtId(), avatarImage.getLayoutParams().height);
                if (avatarBitmap != null) {
                    setCircleBitmap(avatarBitmap, avatarImage, contact.getExtId());
                    backgroundImage.setImageBitmap(BitmapUtils.blur(avatarBitmap, 3));
                    avatarBitmap.recycle();
                } else {
                    avatarImage.setImageBitmap(loadAvatarBitmap(contact.getFirstName(), contact.getLastName(), contact.getExtId()));
                    backgroundImage.setBackgroundColor(getResources().getColor(R.color.call_screen_color));
                }
            } else {
                avatarImage.setImageDrawable(defaultAvatar);
            }
        } else {
            displayName.setText(callSession.getPhoneNumber());
            displayNumber.setVisibility(View.GONE);
        }
        hangUpButton = (ImageView) rootView.findViewById(R.id.vie1w_call_trying_imageButton_hang);
        retryLayout = (LinearLayout) rootView.findViewById(R.id.retry_keypad_button);
        retryImage = (ImageView) rootView.findViewById(R.id.retry_keypad_button_image);
        zangiOutImage = (ImageView) rootView.findViewById(R.id.unavailable_keypad_button_image);
        zangiOutLayout = (LinearLayout) rootView.findViewById(R.id.unavailable_keypad_button);
        hangUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled first so repeated taps cannot end the call twice.
                hangUpButton.setEnabled(false);
                infoText.setText(R.string.call_end);
                endCallIfNoSessions();
            }
        });

        retryImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ensureConnected re-enables the button when there is no connection. The explicit
                // check that follows stops the retry in that case and when the session is missing.
                // A retry sets CALL_OUT_ACTION to false, and a failed callContact re-enables the
                // button for another try.
                retryImage.setEnabled(false);
                ensureConnected(retryImage);
                if (callSession == null || !getConnectionService().isConnected()) {
                    return;
                }
                Logger.d(TAG, "!!!!!Make retry to" + callSession.getPhoneNumber());
                getNavigator().putBoolean("CALL_OUT_ACTION", false);
                if (!callContact(callSession.getPhoneNumber())) {
                    retryImage.setEnabled(true);
                }
            }
        });
        zangiOutImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zangiOutImage.setEnabled(false);
                ensureConnected(zangiOutImage);
                if (callSession == null || !getConnectionService().isConnected()) {
                    return;
                }
                Logger.d(TAG, "!!!!!Zangi out to" + callSession.getPhoneNumber());
                getNavigator().putBoolean("CALL_OUT_ACTION", true);
                // Call-out sets CALL_OUT_ACTION to true and uses the session's number plus the
                // call info's number as the call id. The call itself is placed off the UI thread
                // by startVoipCall.
                startVoipCall(callSession.getPhoneNumber(), callSession.getCallInfo().getCallNumber());
            }
        });
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startConversation(callSession.getPhoneNumber(), callSession.getDisplayName(), null, false);
                endCallIfNoSessions();
            }
        });

        return rootView;
    }

    /**
     * With no session it ends the call through endCallIfNoSessions. With a session but no
     * connection it shows a toast and re-enables the given button. Callers still test both
     * conditions themselves to decide whether to continue.
     */
    private void ensureConnected(ImageView imageView) {
        if (callSession == null) {
            endCallIfNoSessions();
        } else if (!getConnectionService().isConnected()) {
            showToastResource(R.string.not_connected);
            imageView.setEnabled(true);
        }
    }

    /**
     * Runs startCall on a new thread. On success the session id is stored in the shared arguments
     * under the AV session key. On failure the call-out button is re-enabled on the UI thread, but
     * only if the fragment is still attached to an activity.
     */
    private void startVoipCall(final String callTo, final String sipCallId) {
        Thread callThread = new Thread("VoipCallThread") {
            @Override
            public void run() {
                final CallSession session = startCall(sipCallId, PhoneNumberUtils.normalizeNumber(callTo, initAdapter()), true);
                if (session != null) {
                    Logger.d(TAG, "makeVoipCall Put Serializable Session Id = " + session.getId() + " getActivityArgs()= " + getSharedArgs().toString());
                    getSharedArgs().putString("com.zalrebex.wizzy.AV_SESSION_ID", session.getId());
                } else {
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            zangiOutImage.setEnabled(true);
                        }
                    });
                }
            }
        };
        callThread.start();
    }

    @Override
    public void onUiEvent(ZangiUIEventArgs uiArgs) {
        // Both events close and remove the session before switching the layout, so a later retry
        // or call-out starts a new call rather than reusing this one. Other event types are
        // ignored.
        switch (uiArgs.getEventType()) {
            case REQUEST_TIME_OUT:
                Logger.d(TAG, "!!!!!REQUEST_TIME_OUT");
                Logger.d(TAG, "PING-PONG processUIEvent REQUEST_TIME_OUT");
                infoText.setText(R.string.user_no_answer);
                closeAndRemoveSession();
                showRetryLayout();
                break;
            case UNAVAILABLE:
                Logger.d(TAG, "!!!!!UNAVAILABLE");
                Logger.d(TAG, "PING-PONG processUIEvent UNAVAILABLE");
                infoText.setText(R.string.user_unavvailable_text);
                closeAndRemoveSession();
                showZangiOutLayout();
                break;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Must be called before the view is created. Otherwise onCreateView dereferences a null
     * session.
     */
    public void setCallSession(CallSession session) {
        this.callSession = session;
    }
}
