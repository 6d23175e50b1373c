/*
 * Shows the screen for an outgoing call that came back busy or failed, for a session handed in
 * through setSession before the view is built. onCreateView fills the caller's name, number,
 * avatar and blurred background from the contact service and wires the hang-up and retry buttons.
 * onUiEvent updates the info text and closes the session on the failure, busy and close-answering
 * events. A retry tap does one of four things: it closes the screen, reports that there is no
 * connection, restarts a VoIP call on a worker thread through makeVoipCall, or redials through
 * callContact.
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

public class BusyCallFragment extends BaseCallFragment implements AudioRouteListener2 {
    private static final String TAG = BusyCallFragment.class.getCanonicalName();
    /**
     * Assigned by setSession. onCreateView dereferences it immediately, so it must be set before
     * the view is created.
     */
    private CallSession session;
    private TextView nameText;
    private TextView numberText;
    private ImageView avatarView;
    private ImageView hangUpButton;
    private TextView infoText;
    private ImageView retryImage;
    private Drawable defaultAvatar;
    
    private ImageView background;
    private View rootView;

    public BusyCallFragment() {
        super();
        setPendingNumber(TAG);
        setCurrentScreen(ScreenType.SCREEN_BUSY);
    }

    @Override
    public void onUiEvent(ZangiUIEventArgs args) {
        // FAILED and CLOSE_ANSWERING_OUTGOING replace the info text with the call-failed message
        // before closing. BUSY closes without touching the text. infoText must already be assigned
        // by onCreateView.
        switch (args.getEventType()) {
            case FAILED:
                Logger.d(TAG, "!!!!!FAILED");
                Logger.d(TAG, "PING-PONG processUIEvent FAILED");
                infoText.setText(R.string.call_failed);
                closeAndRemoveSession();
                break;
            case BUSY:
                Logger.d(TAG, "!!!!!BUSY");
                Logger.d(TAG, "PING-PONG processUIEvent BUSY");
                closeAndRemoveSession();
                break;
            case CLOSE_ANSWERING_OUTGOING:
                Logger.d(TAG, "!!!!!FAILED");
                Logger.d(TAG, "PING-PONG processUIEvent CLOSE_ANSWERING_OUTGOING");
                infoText.setText(R.string.call_failed);
                closeAndRemoveSession();
                break;
        }
    }

    public void setSession(CallSession session) {
        this.session = session;
    }

    /**
     * This and the next three lifecycle overrides only delegate to the base class.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Lint's wrong-view-cast check is suppressed for the view casts made in this method.
     */
    @SuppressLint("WrongViewCast")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(TAG, "!!!!!onCreateView");
        rootView = inflater.inflate(R.layout.screen_busy, container, false);

		nameText = (TextView) rootView.findViewById(R.id.dial_display_name);
		numberText = (TextView) rootView.findViewById(R.id.dial_display_number);
		avatarView = (ImageView) rootView.findViewById(R.id.view_call_trying_imageView_avatar);
		defaultAvatar = getResources().getDrawable(R.drawable.default_contact_avatar);
		infoText = (TextView) rootView.findViewById(R.id.view_call_trying_textView_info);
		
		background = (ImageView) rootView.findViewById(R.id.calling_screen_bg);

        // Contact lookup by the session's number. A missing contact falls through to the
        // number-only display at the end.
        ZangiContact contact = getContactService().getContactByNumber(session.getPhoneNumber());

        numberText.setText(session.getPhoneNumber());
        if (contact != null) {
            nameText.setText(contact.getName());
            if (contact.getExtId() != null) {
				// The photo is sized to the avatar view's layout height; when none exists, an
				// avatar is generated from the contact's names.
				Bitmap avatarBitmap = loadContactPhoto(contact.getExtId(), avatarView.getLayoutParams().height);
				if (avatarBitmap != null) {
					setCircleBitmap(avatarBitmap, avatarView, contact.getExtId());
					Bitmap bitmap = BitmapUtils.blur(avatarBitmap, 3);
					background.setImageBitmap(bitmap);
					// The original photo is recycled only after the circle avatar and the blurred
					// copy have both been produced from it.
					avatarBitmap.recycle();
				} else {
					Bitmap bitmap = loadAvatarBitmap(contact.getFirstName(), contact.getLastName(), contact.getExtId());
					avatarView.setImageBitmap(bitmap);
					background.setBackgroundResource(R.drawable.video_background);
				}
            } else {
                avatarView.setImageDrawable(defaultAvatar);
            }
        } else {
            // For an unknown number, the number doubles as the name and the separate number line
            // is hidden.
            nameText.setText(session.getPhoneNumber());
            numberText.setVisibility(View.GONE);
        }

        hangUpButton = (ImageView) rootView.findViewById(R.id.vie1w_call_trying_imageButton_hang);
        retryImage = (ImageView) rootView.findViewById(R.id.retry_keypad_button_image);

        hangUpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hangUpButton.setEnabled(false);
                // The status switches to the call-ended text before endCallIfNoSessions runs, and
                // the hang-up button stays disabled.
                infoText.setText(R.string.call_end);
                endCallIfNoSessions();
            }
        });
        retryImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Disabled before the checks. Only the no-connection case and a failed callContact
                // turn it back on, so after a VoIP retry or a closed screen it stays disabled.
                retryImage.setEnabled(false);
                // Without a session there is no number to redial, so the call screen is closed
                // instead.
                if (session == null) {
                    closeCallScreen();
                } else if (!getConnectionService().isConnected()) {
                    showToastResource(R.string.not_connected);
                    retryImage.setEnabled(true);
                } else {
                    Logger.d(TAG, "!!!!!Make retry to" + session.getPhoneNumber());
                    // For a VoIP retry, the call info's number is used as the display name when
                    // call info exists. Otherwise the phone number fills both arguments.
                    if (session.isVoipCall()) {
                        if (session.getCallInfo() == null) {
                            makeVoipCall(session.getPhoneNumber(), session.getPhoneNumber());
                        } else {
                            makeVoipCall(session.getPhoneNumber(), session.getCallInfo().getCallNumber());
                        }
                    } else {
                        // Non-VoIP retries go through callContact, whose false result re-enables
                        // the retry button for another attempt.
                        if (!callContact(session.getPhoneNumber())) {
                            retryImage.setEnabled(true);
                        }
                    }
                }
                
            }
        });

        return rootView;
    }
    
    /**
     * Re-enables hang-up so the restarted call can be ended, then formats the number and starts
     * the call on a named worker thread.
     */
    private void makeVoipCall(final String phoneNumber, final String displayName) {
        hangUpButton.setEnabled(true);

        // the call is placed off the UI thread
        new Thread("VoipCallThread") {
            @Override
            public void run() {
                // The raw number is formatted with the adapter returned by initAdapter before it
                // reaches startCall.
                String phone = PhoneNumberUtils.formatNumber(phoneNumber, initAdapter());
                // This local variable shadows the session field, which keeps pointing at the old
                // session. The third argument is passed as true.
                CallSession session = startCall(displayName, phone, true);
                if (session != null) {
                    Logger.d(TAG, "makeVoipCall Put Serializable Session Id = " + session.getId() + " getActivityArgs()= " + getSharedArgs().toString());
                    // The new session's id is stored in the shared arguments under the
                    // AV_SESSION_ID key. Nothing is stored when startCall returns null.
                    getSharedArgs().putString("com.zalrebex.wizzy.AV_SESSION_ID", session.getId());
                }
            }
        }.start();

    }


}
