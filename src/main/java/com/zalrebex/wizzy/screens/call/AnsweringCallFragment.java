/*
 * Shows the answering-machine screen for a call session handed in through setSession, which must
 * be called before the view is built because onCreateView reads the session's number at once.
 * onCreateView fills the name, number, avatar and background from the contact service, then wires
 * the hang-up and retry buttons. onUiEvent handles the two close-answering events: it adjusts the
 * info text and retry keypad, then closes and removes the session. The retry button redials the
 * same number through callContact.
 */
package com.zalrebex.wizzy.screens.call;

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
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.signal.CallSession;

public class AnsweringCallFragment extends BaseCallFragment implements AudioRouteListener2 {
    private static final String TAG = AnsweringCallFragment.class.getCanonicalName();
    /**
     * Set by setSession and read both while building the view and on every retry tap, so it must
     * be set before onCreateView runs.
     */
    private CallSession session;
    private TextView nameText;
    private TextView numberText;
    private ImageView avatarView;
    private ImageView hangUpButton;
    private TextView infoText;

    private ImageView retryImage;
    private LinearLayout retryKeypad;
    private Drawable defaultAvatar;
    private ImageView background;
    private View rootView;

    public AnsweringCallFragment() {
        super();
        setPendingNumber(TAG);
        setCurrentScreen(ScreenType.SCREEN_BUSY);
    }

    @Override
    public void onUiEvent(ZangiUIEventArgs args) {
        // Uses infoText and retryKeypad, which are assigned only in onCreateView. The incoming
        // case hides both views and the outgoing case shows the info text; each case then closes
        // and removes the session.
        switch (args.getEventType()) {
            case CLOSE_ANSWERING_INCOMING:
                retryKeypad.setVisibility(View.GONE);
                infoText.setVisibility(View.INVISIBLE);
                closeAndRemoveSession();
                break;
            case CLOSE_ANSWERING_OUTGOING:
                infoText.setVisibility(View.VISIBLE);
                closeAndRemoveSession();
                break;
        }
    }

    public void setSession(CallSession session) {
        this.session = session;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.screen_answering_fragment, container, false);

        nameText = (TextView) rootView.findViewById(R.id.dial_display_name);
        numberText = (TextView) rootView.findViewById(R.id.dial_display_number);

        avatarView = (ImageView) rootView.findViewById(R.id.view_call_trying_imageView_avatar);
        defaultAvatar =  getResources().getDrawable(R.drawable.default_contact_avatar);
        background = (ImageView) rootView.findViewById(R.id.calling_screen_bg);

        // A null result means the number is not a saved contact, which selects the final else
        // branch below.
        ZangiContact contact = getContactService().getContactByNumber(session.getPhoneNumber());

        numberText.setText(session.getPhoneNumber());
        if (contact != null) {
            nameText.setText(contact.getName());
            if (contact.getExtId() != null) {
                // The photo is requested at the avatar view's layout height; a null result selects
                // the generated-avatar branch.
                Bitmap avatarBitmap = loadContactPhoto(contact.getExtId(), avatarView.getLayoutParams().height);
                if (avatarBitmap != null) {
                    setCircleBitmap(avatarBitmap, avatarView, contact.getExtId());
                    // One photo feeds both the circular avatar and this blurred background, with 3
                    // passed as the blur strength.
                    Bitmap bitmap = BitmapUtils.blur(avatarBitmap, 3);
                    background.setImageBitmap(bitmap);
                    // Recycling must come after both the circle avatar and the blur have used the
                    // photo, since a recycled bitmap can no longer be drawn or read.
                    avatarBitmap.recycle();
                } else {
                    // With no photo, an avatar bitmap is built from first name, last name and
                    // external id, and the background falls back to a fixed drawable.
                    Bitmap bitmap = loadAvatarBitmap(contact.getFirstName(), contact.getLastName(), contact.getExtId());
                    avatarView.setImageBitmap(bitmap);
                    background.setBackgroundResource(R.drawable.video_background);
                }
            } else {
                // A contact without an external id gets the default avatar and keeps the layout's
                // own background.
                avatarView.setImageDrawable(defaultAvatar);
            }
        } else {
            // An unknown caller shows the raw number as the name, and the number line is hidden so
            // the number does not appear twice.
            nameText.setText(session.getPhoneNumber());
            numberText.setVisibility(View.GONE);
        }

        hangUpButton = (ImageView) rootView.findViewById(R.id.vie1w_call_trying_imageButton_hang);
        infoText = (TextView) rootView.findViewById(R.id.view_call_trying_imageButton_text);
        retryKeypad = (LinearLayout) rootView.findViewById(R.id.retry_keypad_button);
        retryImage = (ImageView)rootView.findViewById(R.id.retry_keypad_button_image);

        hangUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling first keeps further taps from reaching endCallIfNoSessions again;
                // nothing here re-enables the button.
                hangUpButton.setEnabled(false);
                endCallIfNoSessions();
            }
        });
        retryImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                retryImage.setEnabled(false);
                // The navigator flag is cleared before the new call starts.
                getNavigator().putBoolean("CALL_OUT_ACTION", false);
                // re-enable the button only when the call could not be started
                if (!callContact(session.getPhoneNumber())) {
                    retryImage.setEnabled(true);
                }
            }
        });

        return rootView;
    }
}
