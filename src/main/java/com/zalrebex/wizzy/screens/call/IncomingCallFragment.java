/*
 * Shows an incoming call and lets the user accept it as audio or video, decline it, or decline and
 * open a chat with the caller. Unlike the busy and answering screens, it keeps no session field
 * and fetches the current session through getCurrentSession at each use. onUiEvent locks the
 * buttons and sets the status text when the call fails or ends, and shows caller details on
 * INCOMING. Because that event can come before the views exist, onResume calls showCallInfo again.
 * Null checks on view fields are how event handling tells whether onCreateView has run.
 */
package com.zalrebex.wizzy.screens.call;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.analytics.logging.EventLogger;
import com.analytics.logging.LogLevel;
import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.wizzy.screens.call.listeners.AudioRouteListener2;
import com.zalrebex.wizzy.screens.call.activity.CallActivity2;
import com.zalrebex.wizzy.text.BitmapUtils;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.signal.CallSession;

public class IncomingCallFragment extends BaseCallFragment implements AudioRouteListener2 {
    private static final String TAG = IncomingCallFragment.class.getCanonicalName();
    private TextView nameText;
    private TextView numberText;
    private ImageView avatarView;
    private ImageView pickUpImage;
    private ImageView videoPickUpImage;
    private ImageView hangUpImage;
    private TextView infoText;
    private Drawable defaultAvatar;
    private ImageView background;
    private RelativeLayout callLayout;
    private RelativeLayout optionsLayout;

    private ImageView chatImage;

    public IncomingCallFragment() {
        super();
        setPendingNumber(TAG);
        setCurrentScreen(ScreenType.INCOMING_CALL);
    }
    @Override
    public void onUiEvent(ZangiUIEventArgs args) {
        Logger.d(TAG, "PING-PONG OnRtmpEvent processUIEvent");
        switch (args.getEventType()) {
            case FAILED:
                Logger.d(TAG, "PING-PONG OnRtmpEvent processUIEvent FAILED Session ID= " + args.getSessionId());
                // hangUpImage stands for all the views. onCreateView assigns the three buttons and
                // infoText together, so this one check covers the others.
                if (hangUpImage != null) {
                    hangUpImage.setEnabled(false);
                    pickUpImage.setEnabled(false);
                    videoPickUpImage.setEnabled(false);

                    infoText.setText(R.string.call_failed);
                }
                // A failed call is closed and ended even when the views do not exist yet.
                closeAndRemoveSession();
                endCallIfNoSessions();
                break;
            case BUSY:
            // These three events only lock the buttons and show the end text. Unlike FAILED, they
            // do not close or end the session here.
            case TERMINATED:
            case TERMWAIT:
                Logger.d(TAG, "PING-PONG OnRtmpEvent processUIEvent BUSY Session ID= " + args.getSessionId());
                if (hangUpImage == null) {
                    break;
                }
                hangUpImage.setEnabled(false);
                pickUpImage.setEnabled(false);
                videoPickUpImage.setEnabled(false);

                infoText.setText(R.string.call_end);
                break;
            case INCOMING:
                Logger.d(TAG, "PING-PONG OnRtmpEvent processUIEvent INCOMING Session ID= " + args.getSessionId());
                showCallInfo(args.getSessionId());
                break;
        }
    }

    /**
     * All three call buttons are disabled first and are not re-enabled, even when there is no
     * active session to accept. setSelectionMode receives the same video flag as acceptCall,
     * before the call is accepted.
     */
    private void pickUp(boolean isVideoCall) {

        hangUpImage.setEnabled(false);
        pickUpImage.setEnabled(false);
        videoPickUpImage.setEnabled(false);
        setSelectionMode(isVideoCall);
        if (isSessionActive()) {
            getCurrentSession().acceptCall(isVideoCall);
        }
    }

    private void showCallInfo(String sessionId) {
        Logger.d(TAG, "PING-PONG OnRtmpEvent showCallInfo");
        // Before its views exist the fragment shows the caller in onResume.
        if (numberText == null) {
            return;
        }
        String number;
        // Caller details come from the current session. With no session, the method returns
        // without changing any view.
        CallSession session = getCurrentSession();
        if (session != null) {
            number = session.getPhoneNumber();
        } else {
            return;
        }

        // A missing contact selects the display-name branch at the end instead of the avatar
        // logic.
        ZangiContact contact = getContactService().getContactByNumber(number);

        numberText.setText(number);
        if (contact != null) {
            nameText.setText(contact.getName());
            if (contact.getExtId() != null) {
                // The photo is loaded at the avatar view's layout height. It is recycled only
                // after the circle avatar and the blurred background have both used it.
                Bitmap avatarBitmap = loadContactPhoto(contact.getExtId(), avatarView.getLayoutParams().height);
                if(avatarBitmap != null) {
                    setCircleBitmap(avatarBitmap, avatarView, contact.getExtId());
                    Bitmap bitmap = BitmapUtils.blur(avatarBitmap, 3);
                    background.setImageBitmap(bitmap);
                    avatarBitmap.recycle();
                } else {
                    Bitmap bitmap = loadAvatarBitmap(contact.getFirstName(), contact.getLastName(), contact.getExtId());
                    avatarView.setImageBitmap(bitmap);
                    // Unlike the busy and answering screens, the photo-less case paints a solid
                    // call-screen color instead of a drawable background.
                    background.setBackgroundColor(getResources().getColor(R.color.call_screen_color));
                }
            } else {
                avatarView.setImageDrawable(defaultAvatar);
            }
        } else {
            // For an unknown number, the session's display name is used when it has one, and the
            // number line stays visible beneath it. Otherwise the number becomes the name and the
            // number line is hidden.
            if (session.hasDisplayName()) {
                nameText.setText(session.getDisplayName());
            } else {
                nameText.setText(number);
                numberText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the end text and disables chat along with the call buttons. It then closes and removes
     * the current session before calling endCallIfNoSessions.
     */
    private void endCall() {
        infoText.setText(R.string.call_end);
        chatImage.setEnabled(false);

        hangUpImage.setEnabled(false);
        pickUpImage.setEnabled(false);
        videoPickUpImage.setEnabled(false);
        closeAndRemoveSession();
        endCallIfNoSessions();
    }

    /**
     * True only for a non-null session whose isActive reports true. Otherwise the session,
     * possibly null, is logged and false is returned.
     */
    private boolean isSessionActive() {
        CallSession session = getCurrentSession();
        if (session != null && session.isActive()) {
            return true;
        }
        Logger.d(TAG, "!!!!!AVSession is=" + session);
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_incoming_call, container, false);
        pickUpImage = (ImageView) view.findViewById(R.id.view_incoming_call_trying_imageButton_pick_imageview);
        videoPickUpImage = (ImageView) view.findViewById(R.id.view_incoming_video_call_trying_imageButton_pick_imageview);
        hangUpImage = (ImageView) view.findViewById(R.id.view_incoming_call_trying_imageButton_hang_imageview);
        optionsLayout = (RelativeLayout) view.findViewById(R.id.layout_options);
        callLayout = (RelativeLayout) view.findViewById(R.id.call_fragment_layout);

        avatarView = (ImageView) view.findViewById(R.id.view_call_trying_imageView_avatar);
        defaultAvatar = getResources().getDrawable(R.drawable.default_contact_avatar);

        background = (ImageView) view.findViewById(R.id.calling_screen_bg);

        nameText = (TextView) view.findViewById(R.id.incoming_display_name);
        numberText = (TextView) view.findViewById(R.id.incoming_display_number);
        infoText = (TextView) view.findViewById(R.id.view_incall_textView_info);
        
        CallSession session = getCurrentSession();
        // The video pick-up container is visible only when the current session's media type is
        // Video. No session, or a null media type, gives the audio-only layout. INVISIBLE rather
        // than GONE keeps the container's space.
        if (session != null && session.getMediaType() != null && session.getMediaType().equals(com.zalrebex.zangi.core.media.MediaType.Video)) {
			view.findViewById(R.id.view_incoming_video_call_trying_imageButton_pick).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.view_incoming_video_call_trying_imageButton_pick).setVisibility(View.INVISIBLE);
		}
        
        chatImage = (ImageView) view.findViewById(R.id.chat_image_layout_incoming_imageview);
        

        chatImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // The session is read before endCall closes and removes it, so its number and
                // display name are still at hand for startConversation.
                CallSession callSession = getCurrentSession();
                // The activity is told to open the chat before the call ends. getActivity returns
                // null when the fragment is detached, and then the flag is skipped.
                if (getActivity() != null) {
                    ((CallActivity2)getActivity()).setOpenChat(true);
                }
                endCall();
                if (callSession != null) {
                    startConversation(callSession.getPhoneNumber(), callSession.getDisplayName(), null, false);
                }
			}
		});

        pickUpImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickUp(false);
			}
		});
        videoPickUpImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickUp(true);
			}
		});
        hangUpImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				endCall();
			}
		});

        // The keyboard is hidden as soon as the incoming-call view is built.
        hideKeyboard(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.log(TAG, "!!!!!onDetach!!!");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // The keyboard is hidden again with optionsLayout as the anchor view, before the base
        // class resumes.
        hideKeyboard(optionsLayout);
        super.onResume();
        // Caller details are refreshed here because showCallInfo skips an INCOMING event that
        // arrived before numberText was assigned.
        showCallInfo(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Records an Info-level analytics event for the start of the incoming call once the view
        // exists.
        EventLogger.log("Start incoming call", LogLevel.Info);
    }
}
