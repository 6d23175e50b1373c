/*
 * Drives a single chat screen. It works out which chat is open, either from the message service's
 * current chat or from a number the user types, and keeps the header, message list and input
 * controls in step with it. The shared fields currentChat and numberStatus gate the send, sticker,
 * location, file and voice paths: normalizeNumber sets numberStatus, and isNumberValid reads it
 * and shows an alert before any outgoing message is built. Broadcast receivers created in
 * registerReceivers feed incoming messages, peer status, typing state and transfer progress into
 * the conversation adapter, and are removed in onDestroyView. The emoticon, file-transfer and
 * voice panels share one slot above the input, so each toggle hides the other panels before
 * showing its own, and one repeating timer expires both the local typing notice and the peer's
 * typing indicator.
 */
package com.zalrebex.wizzy.screens.sms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.a.a.v;
import com.a.a.x;
import com.zalrebex.wizzy.AbstractZangiActivity;
import com.zalrebex.wizzy.MainZangiActivity;
import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.ZangiMainApplication;
import com.zalrebex.wizzy.adapter.AledtDialogAdapter;
import com.zalrebex.wizzy.adapter.ConversationAdapter;
import com.zalrebex.wizzy.adapter.SearchContactAdapter;
import com.zalrebex.wizzy.adapter.TabPagerAdapter;
import com.zalrebex.wizzy.extended.ProgressRecorder;
import com.zalrebex.wizzy.extended.dragndrop.DragNDropListActivity;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.wizzy.screens.CallingFragmentActivity;
import com.zalrebex.wizzy.screens.HomeTabsFragment;
import com.zalrebex.wizzy.screens.call.VideoCallScreen;
import com.zalrebex.wizzy.screens.contactinfo.ContactListFragment;
import com.zalrebex.wizzy.screens.imageloader.AvatarImageLoader;
import com.zalrebex.wizzy.screens.imageloader.ImageWorker;
import com.zalrebex.wizzy.screens.stikers.RecentStickersFragment;
import com.zalrebex.wizzy.screens.stikers.StickerExtendedFragment;
import com.zalrebex.wizzy.screens.stikers.StickersTabActivity;
import com.zalrebex.wizzy.text.BitmapUtils;
import com.zalrebex.wizzy.text.DateTimeUtils;
import com.zalrebex.wizzy.voice.VoiceMessageController;
import com.zalrebex.zangi.EngineManager;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.connection.keepalive.HttpApiClient;
import com.zalrebex.zangi.core.connection.keepalive.StoragePaths;
import com.zalrebex.zangi.core.connection.keepalive.MessagingService.DownloadState;
import com.zalrebex.zangi.core.connection.keepalive.MessagingService.UploadState;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.sms.ChatSession;
import com.zalrebex.zangi.core.model.sms.InstantMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;
import com.zalrebex.zangi.core.model.sticker.ConversationItem;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.ContactUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.MediaUtils;
import com.zalrebex.zangi.core.utils.NamedTimer;
import com.zalrebex.zangi.core.utils.PhoneNumberUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;

/**
 * Chat screen: the message list, the message input with its emoticon/sticker, file transfer and voice recording panels, and the number search used to start a
 * new conversation.
 */
public class ConversationFragment extends BaseCallFragment {
    /**
     * Result of the last normalizeNumber call. VALID means the number normalized and differs from
     * the stored number read as myNumber. INVALID means normalization returned null, and
     * SAME_NUMBER means it matched myNumber. A null field means no number has been checked yet,
     * which isNumberValid reports as an empty field and answers with a request for focus on the
     * number input.
     */
    enum NumberStatus {
        VALID, INVALID, SAME_NUMBER
    }

    /**
     * Serves as the log tag and is also passed to setPendingNumber in the constructor.
     */
    private static String LOG_TAG = ConversationFragment.class.getCanonicalName();
    /**
     * Created in onViewCreated with size 50 and a default avatar drawable, then handed to the
     * adapter in setupConversationAdapter, so it has to be built before that call.
     */
    private AvatarImageLoader avatarLoader;
    private ImageButton callButton;
    /**
     * Built in setupConversationAdapter. The receivers, send methods and initChat all push items
     * into it, which is why onViewCreated creates it before initChat and registerReceivers.
     */
    private ConversationAdapter conversationAdapter;
    /**
     * Container whose id is the target of the fragment replacements that swap between the full
     * contact list and the search results.
     */
    private RelativeLayout listLayout;
    private RelativeLayout headerLayout;
    private RelativeLayout backButtonLayout;
    public TextView headerText;
    private LinearLayout newConversationTop;
    /**
     * Holds search results for typed text and shares searchContactAdapter. Several paths set it to
     * null (initChat, openNewConversationSearch), and numberWatcher rebuilds it on the next edit.
     */
    private ContactListFragment contactListFragment;
    /**
     * Full contact list shown while the number input is empty. Its clicks go to
     * newConversationClickListener, and openNewConversationSearch replaces it with a new instance
     * each time.
     */
    private ContactListFragment newConversationFragment;
    /**
     * Result of the last contact search. contactClickListener indexes it by list position, so it
     * must hold the same items, in the same order, as the adapter shows.
     */
    private List<ZangiContact> searchContacts;
    private SearchContactAdapter searchContactAdapter;
    private LinearLayout fileTransferLayout;
    private ImageButton addContactButton;
    private ImageButton addStickersGroupButton;
    /**
     * Written only by normalizeNumber and read by isNumberValid, openChat and the panel toggles.
     * The panel toggles do nothing unless it is VALID.
     */
    private NumberStatus numberStatus;
    /**
     * Message id for which the send-as-SMS dialog was last opened. A repeated not-registered
     * broadcast for the same id does not open a second dialog.
     */
    private String lastMsgId = "";
    FileTransferFragment fileTransferFragment;
    /**
     * The chat this screen shows. initChat and the send paths reload it from the message service,
     * and openChat replaces it. Many listeners dereference it directly, so they rely on initChat
     * having run first.
     */
    private ChatSession currentChat;
    private RelativeLayout mainLayout;
    private RelativeLayout progressLayout;
    private LinearLayout keyboardLayout;
    private Button transferButton;
    private LinearLayout tabLayout;
    private LinearLayout voiceRecordingLayout;
    private LinearLayout topLayout;
    /**
     * Pixel height given to the three panels. It starts at 0, and onViewCreated loads it from
     * PANEL_HEIGHT_KEY (default 300) whenever it is below 105.
     */
    private int panelHeight;
    private LinearLayout newMessageInfo;

    private LinearLayout backgroundLayout;
    ImageWorker imageLoader;
    private ImageView contactImage;

    private View rootView;
    /**
     * All receivers below are created together in registerReceivers and removed in
     * unregisterReceivers. Android throws IllegalArgumentException when unregistering a receiver
     * that was never registered, so the two lists must match.
     */
    private BroadcastReceiver messageUpdateReceiver;
    private BroadcastReceiver downloadCompleteReceiver;
    private BroadcastReceiver messageSendReceiver;
    private BroadcastReceiver messageReceivedReceiver;
    private BroadcastReceiver fileSendReceiver;
    private BroadcastReceiver refreshReceiver;
    private BroadcastReceiver makeCallReceiver;
    private BroadcastReceiver callNumberReceiver;
    private BroadcastReceiver newConversationReceiver;
    private BroadcastReceiver hidePanelReceiver;
    private BroadcastReceiver contactUpdateReceiver;
    private BroadcastReceiver loginReceiver;
    private BroadcastReceiver notZangiUserReceiver;
    private BroadcastReceiver typingReceiver;
    private BroadcastReceiver seenReceiver;
    private BroadcastReceiver voiceUpdateReceiver;
    private BroadcastReceiver videoConvertReceiver;
    private BroadcastReceiver downloadStateReceiver;
    private BroadcastReceiver memoryReceiver;

    /**
     * Shared sound helper taken from the notification engine in the constructor. It records,
     * reports duration, deletes files and stops playback in onPause.
     */
    private VoiceMessageController audioRecorder;
    public TabHost tabHost;
    public TabWidget tabWidget;
    private ViewPager stickerPager;
    private HorizontalScrollView stickerScroll;
    private TabPagerAdapter stickerTabAdapter;
    /**
     * Created lazily by the emoticon and file-transfer toggles to show a panel 100 ms later, and
     * cancelled in onDestroy.
     */
    NamedTimer visibilityTimer;
    /**
     * Child fragment that hosts the message list. It has the same simple name as this class but
     * lives in another package, which is why the name is fully qualified.
     */
    com.zalrebex.wizzy.conversation.ConversationFragment chatListFragment;
    private ProgressRecorder recordButton;
    /**
     * Height taken by the soft keyboard as computed by globalLayoutListener, with the status bar
     * height subtracted.
     */
    private int keyboardHeightDiff;
    private RelativeLayout incrementingBoxLayout;
    private ImageView incrementingBox;

    private EditText numberInput;
    private TextView titleText;
    private TextView newMessageTitle;
    private TextView statusText;
    private Button emoticonButton;
    /**
     * One-shot timer that onResume creates; onPause cancels it and sets it to null.
     */
    private NamedTimer chatReadTimer;
    private NamedTimer recordTimer;
    /**
     * Repeating timer created once by startTypingTimer; onDetach cancels it.
     */
    private NamedTimer typingTimer;
    private TimerTask typingTask;

    /**
     * Measures how much of the root view the window no longer shows, which is the area covered by
     * the keyboard. It does nothing when the fragment is detached.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {

            if (getActivity() != null) {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);

                // Example: a root height of 1920 with a visible frame from top 72 to bottom 1200
                // gives 1920 - 1128 = 792; subtracting a 72-pixel status bar below leaves 720.
                keyboardHeightDiff = rootView.getRootView().getHeight() - (r.bottom - r.top);

                // getIdentifier returns 0 when the platform dimension is absent, so the status bar
                // is subtracted only when the lookup finds it.
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    keyboardHeightDiff -= getResources().getDimensionPixelSize(resourceId);
                }

                Logger.d(LOG_TAG, "!!!!!heightDifference" + keyboardHeightDiff);
            }
        }
    };

    /**
     * Opens the sticker activity only while the messaging service reports online; otherwise it
     * shows a not-connected toast.
     */
    private OnClickListener stickersClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (NotificationEngine.getInstance2().getMessagingService().isOnline()) {
                Intent intent = new Intent(getActivity(), StickersTabActivity.class);
                getActivity().startActivity(intent);
            } else {
                showToastResource(R.string.not_connected);
            }
        }
    };

    /**
     * Set on ACTION_DOWN only when the button is in record state. ACTION_UP does nothing unless it
     * is set, so the synthetic release sent by hideVoicePanel has no effect when no recording is
     * running.
     */
    boolean recordingStarted = false;
    /**
     * Press-and-hold recording: DOWN starts the recorder, MOVE updates the button drawing, and UP
     * stops and then sends, discards or rate-limits the result.
     */
    private OnTouchListener recordTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (recordButton.isRecord()) {
                    recordingStarted = true;
                    // Locks the activity to the current orientation family (sensor landscape or
                    // sensor portrait) while the button is held. The UP branch resets the
                    // orientation to unspecified.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    } else {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    }

                    audioRecorder.startRecording();
                    recordButton.startRecord();
                    // Refreshes the play items in the list so playback controls reflect that
                    // recording is now running.
                    conversationAdapter.updatePlayItems();

                    // Passes the live recorder to the button, which reads from it while drawing
                    // its recording state.
                    recordButton.setMediaRecorder(audioRecorder.getRecorder());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Only redraws. Whether the finger ended in a cancelling position is read at
                // release through isRecord.
                recordButton.moveStateDrawing();
                break;
            case MotionEvent.ACTION_UP:
                if (recordingStarted) {
                    recordButton.stopRecord();
                    audioRecorder.stopRecording();

                    recordingStarted = false;

                    // Length of the file just written, as reported by the recorder for its own
                    // record path.
                    int duration = audioRecorder.getDuration(audioRecorder.getRecordPath());

                    // A recording with a duration below 700 is not sent. The button is dimmed to
                    // alpha 127 with its touch listener removed, and after 1000 ms it is restored
                    // to alpha 255 with the listener reattached.
                    if (duration < 700) {

                        // too short to send: block the record button for a second
                        recordTimer = new NamedTimer("record timer");
                        TimerTask task = new TimerTask() {

                            @Override
                            public void run() {
                                // The timer runs off the UI thread and may fire after the fragment
                                // has detached, so the restore happens only if an activity is
                                // still attached, and then on its UI thread.
                                final Activity activity = getActivity();
                                if (activity != null) {
                                    activity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            recordButton.setButtonAlpha(255);
                                            recordButton.setTouchListener(recordTouchListener);
                                        }
                                    });
                                }

                            }
                        };
                        recordTimer.schedule(task, 1000);

                        recordButton.setButtonAlpha(127);

                        recordButton.setTouchListener(null);
                    } else {

                        // If the button no longer reports record state at release, the gesture
                        // counts as cancelled and the recorded file is deleted.
                        if (((ProgressRecorder) view).isRecord()) {

                            // The duration is converted with toSeconds. Only recordings of at
                            // least one second whose file still exists are sent, with the current
                            // time in milliseconds as the id suffix; otherwise the file is
                            // deleted.
                            int audioLength = (int) BitmapUtils.toSeconds(duration);
                            if (audioLength >= 1 && fileExists(audioRecorder.getRecordPath())) {
                                sendVoiceRecord(audioRecorder.getRecordPath(), audioLength, "" + System.currentTimeMillis());
                            } else {
                                audioRecorder.deleteFile(audioRecorder.getRecordPath());
                            }
                        } else {
                            if (audioRecorder.getRecordPath() != null) {
                                audioRecorder.deleteFile(audioRecorder.getRecordPath());
                            }
                        }
                    }
                    // Releases the orientation lock on every tracked release, whether the
                    // recording was sent, rejected as short or discarded.
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

                    conversationAdapter.updatePlayItems();
                }
                break;
            default:
                break;
            }

            // Consumes every event. A touch listener must return true on DOWN for the view to
            // receive the MOVE and UP events that follow.
            return true;
        }
    };

    private TextView.OnEditorActionListener editorActionListener = new OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendTextMessage();
            }
            return true;
        }
    };

    /**
     * Handles a pick from the full contact list. It reloads the contact by external id and loads
     * its numbers if none are attached. It opens the chat directly for a single number, asks the
     * user to choose for several, and does nothing for none.
     */
    private final OnItemClickListener newConversationClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> l, View view, int position, long id) {
            ZangiContact contact = (ZangiContact) newConversationFragment.getListAdapter().getItem(position);
            ZangiContact currentContact = getContactService().getContactByExtId(contact.getExtId());
            if (currentContact != null) {

                // Numbers are loaded lazily, so a cached contact may come back with an empty or
                // null number list.
                if (currentContact.getNumbers() == null || currentContact.getNumbers().size() == 0) {
                    currentContact = ContactUtils.loadContactNumbers(ZangiApplication.getContext(), currentContact);
                }

                final String[] numbers = new String[currentContact.getNumbers().size()];
                for (int i = 0; i < currentContact.getNumbers().size(); i++) {
                    numbers[i] = ((ZangiNumber) currentContact.getNumbers().get(i)).getNumber();
                }

                // A contact with no numbers after loading is ignored without feedback.
                if (numbers.length > 0) {
                    // With a single number there is nothing to choose, so the chat opens at once
                    // and the list is hidden only if openChat accepted the number.
                    if (numbers.length == 1) {
                        boolean result = openChat(numbers[0], currentContact);
                        if (result)
                            listLayout.setVisibility(View.GONE);
                    } else {
                        // A new conversation lists every number of the contact; otherwise the
                        // adapter restricts rows to app contacts.
                        AledtDialogAdapter adapter = new AledtDialogAdapter(getActivity(), currentContact,
                                currentChat.isNewConversation() ? AledtDialogAdapter.DialogContactType.ALL
                                        : AledtDialogAdapter.DialogContactType.ZANGI_CONTACTS);
                        AlertDialog.Builder alertDialog = ZangiApplication.getAlertDialog(getActivity());
                        alertDialog.setTitle(R.string.choose_number);

                        final ZangiContact finalContact = currentContact;
                        alertDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int position) {
                                // The dialog position indexes the numbers array built above, so
                                // the adapter rows must follow the order of getNumbers.
                                String number = numbers[position];
                                boolean result = openChat(number, finalContact);

                                if (result) {
                                    listLayout.setVisibility(View.GONE);
                                    getMessageService().requestCurrentUserStatus();
                                }

                            }
                        });

                        final AlertDialog alertDialogF = alertDialog.create();
                        alertDialogF.setCanceledOnTouchOutside(true);
                        alertDialogF.show();
                        // Registers the dialog with the application so that onDetach's
                        // dismissCurrentDialog can close it.
                        ZangiApplication.setCurrentDialog(alertDialogF);
                    }
                }
            }
        }
    };

    /**
     * Handles a pick from the search results. It normalizes the contact's display number, which
     * also sets numberStatus, and opens the chat only when isNumberValid accepts it.
     */
    private OnItemClickListener contactClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> l, View view, int position, long id) {
            ZangiContact currentContact = searchContacts.get(position);
            if (currentContact.getNumbers() == null || currentContact.getNumbers().size() == 0) {
                currentContact = ContactUtils.loadContactNumbers(ZangiApplication.getContext(), currentContact);
            }

            String number = null;
            number = normalizeNumber(currentContact.getDisplayNumber());

            // isNumberValid reads the numberStatus that normalizeNumber just wrote, and shows an
            // alert itself when the number is invalid or is the user's own.
            if (isNumberValid()) {
                listLayout.setVisibility(View.GONE);
                numberInput.setText("");
                contactListFragment.getListView().setVisibility(View.GONE);

                openChat(number, currentContact);
                getMessageService().requestCurrentUserStatus();
            }
        }
    };

    /**
     * On focus gain, whichever of the emoticon or file panel is up slides away so it does not sit
     * under the keyboard. On focus loss, handleNumberInput tries to open a chat from the typed
     * text.
     */
    private OnFocusChangeListener numberFocusListener = new OnFocusChangeListener() {

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            Logger.d(LOG_TAG, "numberInput hasFocus=" + hasFocus);
            if (hasFocus) {
                if (tabLayout.isShown()) {
                    emoticonButton.setBackgroundResource(R.drawable.emotions_functional);
                    // Slides 100 pixels down over 100 ms. Visibility is set to GONE first, so the
                    // layout collapses while the animation plays.
                    Animation panelAnimation = new TranslateAnimation(0, 0, 0, 100);
                    panelAnimation.setDuration(100);
                    tabLayout.setVisibility(View.GONE);
                    tabLayout.startAnimation(panelAnimation);
                } else if (fileTransferLayout.isShown()) {
                    Animation panelAnimation = new TranslateAnimation(0, 0, 0, 100);
                    panelAnimation.setDuration(100);
                    fileTransferLayout.setVisibility(View.GONE);
                    fileTransferLayout.startAnimation(panelAnimation);
                }
            } else {
                handleNumberInput();
            }
        }
    };

    /**
     * Switches the list under the number input between the full contact list and live search
     * results as the user types.
     */
    private TextWatcher numberWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            // Builds the search fragment on the first edit, wired to the shared adapter in
            // selection mode with contactClickListener handling picks.
            if (contactListFragment == null) {
                listLayout.setVisibility(View.VISIBLE);
                contactListFragment = new ContactListFragment();
                contactListFragment.setShowAll(true);

                contactListFragment.setAdapter(searchContactAdapter);
                searchContactAdapter.setListFragment(contactListFragment);
                contactListFragment.setItemClickListener(contactClickListener);
                contactListFragment.setListAdapter(searchContactAdapter);
                contactListFragment.setSelectionMode(true);
            }

            if (newConversationFragment == null) {
                listLayout.setVisibility(View.VISIBLE);
                newConversationFragment = new ContactListFragment();
                newConversationFragment.setShowAll(true);

                newConversationFragment.setItemClickListener(newConversationClickListener);
                contactListFragment = null;
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String displayName = numberInput.getText().toString();
            // Empty input: shows the add icon and the full contact list. Any text: shows the close
            // icon, swaps in the search fragment and reruns the search.
            if (displayName.length() == 0) {
                contactImage.setBackgroundResource(R.drawable.add_message);
                getActivity().getSupportFragmentManager().beginTransaction().replace(listLayout.getId(), newConversationFragment).commit();
            } else {
                contactImage.setBackgroundResource(R.drawable.close_tab);
                getActivity().getSupportFragmentManager().beginTransaction().replace(listLayout.getId(), contactListFragment).commit();

                searchContacts = getCallService().searchContacts(displayName, 1, true);
                contactListFragment.setListAdapter(searchContactAdapter);
                searchContactAdapter.update(searchContacts, displayName);
                searchContactAdapter.notifyDataSetChanged();
                // The list area stays visible only while the search has at least one match.
                if (searchContacts.size() > 0) {
                    listLayout.setVisibility(View.VISIBLE);
                } else {
                    listLayout.setVisibility(View.GONE);
                }
            }
        }
    };

    public EditText messageInput;
    private boolean pendingFlag = false;
    /**
     * Time of the last local keystroke in a chat, or -1 when no typing notice is outstanding. The
     * first keystroke after -1 sends typing true and starts the timer. The timer sends typing
     * false after 5000 ms of no input and resets this to -1, and sendTextMessage also resets it.
     */
    private long lastInputTime = -1;
    /**
     * When the peer's typing state was last recorded, or -1 when no indicator is shown. The typing
     * timer clears the indicator once 37500 ms have passed since this stamp.
     */
    private long remoteTypingTime = -1;

    /**
     * Sends typing notices and swaps the send and voice buttons as the message text changes.
     */
    private TextWatcher messageWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String message = messageInput.getText().toString();

            if (message.length() > 0) {
                // Typing notices go out only for a chat with a non-empty jid whose number is not
                // blocked, and only once per burst while lastInputTime is -1.
                if (currentChat != null && currentChat.getJid() != null && currentChat.getJid().length() > 0) {
                    if (lastInputTime < 0
                            && NotificationEngine.getInstance2().getCoreService().getBlockNumber(currentChat.getNumber()) == null) {
                        getMessageService().sendTyping(true);
                        startTypingTimer();
                    }

                    lastInputTime = System.currentTimeMillis();
                }
            }

            // Any text shows the send button. Empty text shows the voice button again, except
            // during an active call, when the send button stays visible.
            if (s.length() > 0) {
                sendButton.setVisibility(View.VISIBLE);
                voiceButton.setVisibility(View.GONE);
            } else {
                if (!CallSession.hasActiveSession()) {
                    sendButton.setVisibility(View.GONE);
                    voiceButton.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Passes the chat's info, when present, through the shared arguments before showing the
     * settings screen.
     */
    private OnClickListener chatInfoClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (currentChat.getChatInfo() != null) {
                getSharedArgs().putSerializable(AppConstants.EXTRA_CHAT_SETTINGS, currentChat.getChatInfo());
            }
            getScreenService().show(ConversationSettingsFragment.class);
        }
    };

    private Button sendButton;
    private Button voiceButton;

    /**
     * Marks the screen type and pending number, and grabs the shared sound helper before any view
     * exists.
     */
    public ConversationFragment() {
        setCurrentScreen(ScreenType.CONVERSATION_T);
        setPendingNumber(LOG_TAG);
        audioRecorder = ((NotificationEngine) NotificationEngine.getInstance2()).getSoundHelper();
    }

    /**
     * Each part is null-checked, so this can run before setupStickerTabs has built anything, as
     * onPause and setupStickerTabs itself do.
     */
    private void clearTabs() {
        if (tabHost != null) {
            tabHost.clearAllTabs();
        }
        if (stickerPager != null) {
            stickerPager.removeAllViews();
        }
        if (stickerTabAdapter != null) {
            stickerTabAdapter = null;
        }
    }

    /**
     * Rebuilds the emoticon/sticker tabs: three fixed tabs, then one tab for each sticker bucket
     * that is shown, downloaded and active. onResume and the stickers-changed broadcast call it.
     */
    private void setupStickerTabs() {
        // A TabHost found in a layout must have setup called before tabs are added.
        tabHost.setup();
        clearTabs();
        TabHost.TabSpec smilesTab = tabHost.newTabSpec("1");
        TabHost.TabSpec recentStickersTab = tabHost.newTabSpec("2");
        TabHost.TabSpec defaultStickersTab = tabHost.newTabSpec("3");

        stickerTabAdapter = new TabPagerAdapter(getActivity(), tabHost, stickerPager, chatListFragment, stickerScroll);

        RelativeLayout tabIndicator = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.tab_indicator_smile, null);
        RelativeLayout recentStickersTabIndicator = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.tab_indicator_recent_stikers, null);
        RelativeLayout stickerTabIndicator = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.tab_indicator_stiker, null);

        smilesTab.setIndicator(tabIndicator).setContent(new Intent(getActivity(), SmileGridFragment.class));

        recentStickersTab.setIndicator(recentStickersTabIndicator).setContent(new Intent(getActivity(), RecentStickersFragment.class));

        defaultStickersTab.setIndicator(stickerTabIndicator).setContent(new Intent(getActivity(), DefaultStickerFragment.class));

        stickerTabAdapter.addTabClass(smilesTab, SmileGridFragment.class, null);
        stickerTabAdapter.addTabClass(recentStickersTab, RecentStickersFragment.class, null);
        stickerTabAdapter.addTabClass(defaultStickersTab, DefaultStickerFragment.class, null);

        List<ConversationItem> items = loadSearchResults().getStickerBuckets();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isShown() && items.get(i).isDownloaded() && items.get(i).isActive()) {
                long groupId = items.get(i).getBucketId();
                // A bucket's icon path is the stickers directory plus the bucket id, the
                // screen-density suffix and /other/icon.png.
                File iconFile = new File(StoragePaths.STICKERS_PATH + groupId + MediaUtils.getDensitySuffix(ZangiMainApplication.getContext()) + "/other/icon.png");

                RelativeLayout tabIndicatorL = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.tab_indicator_stiker, null);
                ImageView imgLayout = (ImageView) tabIndicatorL.findViewById(R.id.icon);

                // decodeFile returns null for a missing or unreadable file, which leaves the tab
                // indicator without an image.
                Bitmap bitmap = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
                imgLayout.setBackgroundResource(0);
                imgLayout.setImageBitmap(bitmap);
                StickerExtendedFragment fr = StickerExtendedFragment.newInstance((int) groupId);
                // The tab tag is the bucket id as text, which keeps it apart from the fixed tags 1
                // to 3 used above.
                TabSpec tab = tabHost.newTabSpec("" + groupId);
                tab.setIndicator(tabIndicatorL).setContent(new Intent(getActivity(), fr.getClass()));
                stickerTabAdapter.addTab(tab, fr);
            }
        }

        stickerPager.setAdapter(stickerTabAdapter);
        // The first tab, the emoticon grid, is selected after every rebuild.
        tabHost.setCurrentTab(0);
    }

    /**
     * Reapplies the chosen locale after a configuration change and resizes the panels for the new
     * orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        String langValue = getNavigator().getString(AppConstants.LANGUAGE_KEY, "default");
        // The value "default" means follow the device language; any other stored value is applied
        // as the locale directly.
        if (!langValue.equals("default")) {
            MainZangiActivity.setLocaleEn(ZangiMainApplication.getContext(), langValue);
        } else {
            MainZangiActivity.setLocaleEn(ZangiMainApplication.getContext(), Locale.getDefault().getLanguage());
        }

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape uses seven eighths of panelHeight with integer division; for example, 300
            // gives 300 - 37 = 263 pixels.
            LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, panelHeight - panelHeight / 8);

            tabLayout.setLayoutParams(params);
            voiceRecordingLayout.setLayoutParams(params);
            tabLayout.requestLayout();
            tabLayout.invalidate();
            restartKeyboard(messageInput);
        }

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // In portrait the IME action listener on the message input is cleared, and the panels
            // return to the full panelHeight.
            messageInput.setOnEditorActionListener(null);
            LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, panelHeight);

            tabLayout.setLayoutParams(params);
            voiceRecordingLayout.setLayoutParams(params);
            tabLayout.requestLayout();
            tabLayout.invalidate();
            restartKeyboard(messageInput);
        }
    }

    /**
     * Adds the message list and file-transfer child fragments and builds the background loader. It
     * also checks the sticker buckets: downloaded ones enable stickers, and an undownloaded one
     * may trigger a single retry prompt.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chatListFragment = (com.zalrebex.wizzy.conversation.ConversationFragment) Fragment.instantiate(getActivity(), com.zalrebex.wizzy.conversation.ConversationFragment.class.getName());
        getChildFragmentManager().beginTransaction().add(R.id.conversationLinear2, chatListFragment).commit();

        List<ConversationItem> resultList = loadSearchResults().getStickerBuckets();
        // The bucket scan runs only when a list exists and the messaging service is online,
        // because a retry needs the connection.
        if (resultList != null && NotificationEngine.getInstance2().getMessagingService().isOnline()) {
            for (int i = 0; i < resultList.size(); i++) {

                if (!resultList.get(i).isDownloaded()) {
                    // The prompt appears only when nothing is queued for download, it has not been
                    // shown before, and no video call screen is active. The contact-service flag
                    // falls back to the navigator's value of the same key.
                    if (loadSearchResults().getDownloadQueue().size() == 0
                            && !getContactService().getBoolean(AppConstants.STICKER_RETRY_SHOWN_KEY,
                                    getNavigator().getBoolean(AppConstants.STICKER_RETRY_SHOWN_KEY, false))
                            && !VideoCallScreen.isActive) {
                        // Stores the shown flag before opening the dialog; the check above reads
                        // that same key.
                        getContactService().putSetting(AppConstants.STICKER_RETRY_SHOWN_KEY, String.valueOf(true));
                        showRetryDialog(R.string.retry_download_text, resultList.get(i));
                    }
                } else {
                    stickersEnabled = true;
                }
            }
        }

        fileTransferFragment = (FileTransferFragment) Fragment.instantiate(getActivity(), FileTransferFragment.class.getName());
        getChildFragmentManager().beginTransaction().add(R.id.file_transver_layout, fileTransferFragment).commit();

        // Loader whose work step turns a background path string into the default background
        // bitmap. Fade-in is turned off.
        imageLoader = new ImageWorker(getActivity(), false, false) {
            @Override
            protected Bitmap processBitmap(Object obj) {
                return MediaUtils.getDefaultBackground((String) obj);
            }
        };

        imageLoader.setFadeIn(false);
    }

    /**
     * Offers to retry a sticker download. The dialog cannot be cancelled, so the user must pick
     * later, which does nothing, or retry.
     */
    private void showRetryDialog(int text, final ConversationItem resulItem) {
        if (getActivity() != null) {
            AlertDialog.Builder builder = ZangiApplication.getAlertDialog(getActivity());
            builder.setTitle(R.string.titel_zangi);
            builder.setMessage(text);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.later_txt, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setNegativeButton(R.string.retry_btn, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The retry downloads into a folder named by the bucket id plus the density
                    // suffix, from an archive named after the bucket id with a .zip extension.
                    loadSearchResults().downloadStickers(resulItem.getBucketId() + MediaUtils.getDensitySuffix(getActivity()),
                            resulItem.getBucketId() + ".zip", "", resulItem.getBucketId(), getActivity());
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            ZangiApplication.setCurrentDialog(dialog);
        }
    }

    /**
     * Used by the send-confirmation receiver. It adds the message to the list when the intent's
     * jid matches the open chat, and re-enables the send button in every case.
     */
    private void handleMessageIntent(Intent intent) {
        String jid = intent.getStringExtra("jid");
        String messageId = intent.getStringExtra("msgId");
        if (jid != null && currentChat != null && currentChat.getJid() != null && currentChat.getJid().equals(jid)) {
            ZangiMessage msg = getContactService().getMessage(messageId);
            // The chat is marked read only when no calling activity is open, or when the video is
            // full screen.
            if (CallingFragmentActivity.sInstance == null || VideoCallScreen.isFullScreenVideo) {
                getContactService().markChatRead(currentChat.getJid());
            }
            if (msg != null) {
                conversationAdapter.addItem(msg);
            }
        }
        enableSendButton();
    }

    /**
     * Shows the peer's presence, except for chats marked started. Status 1 shows online and status
     * 2 clears the text. Status 0 shows the last-online time, computed as now minus lastActivity
     * seconds; for example, lastActivity 120 means two minutes ago.
     */
    private void updateOnlineStatus(InstantMessage inst) {
        if (!currentChat.isStarted()) {
            statusText.setVisibility(View.VISIBLE);
            if (inst.getStatus() == 1) {
                statusText.setText(R.string.online);
            } else if (inst.getStatus() == 0) {
                Calendar calendar = new GregorianCalendar();
                calendar.setTime(new Date(System.currentTimeMillis() - inst.getLastActivity() * 1000L));
                statusText.setText(DateTimeUtils.formatLastOnline(calendar));
            } else if (inst.getStatus() == 2) {
                statusText.setText("");
            }
        }
    }

    /**
     * Sends a recorded voice file. currentChat is refreshed from the message service first, and
     * the send button is disabled while the message is built and re-enabled on every path.
     */
    private void sendVoiceRecord(String filePath, int audioLength, String idSuffix) {
        disableSendButton();
        currentChat = getMessageService().getCurrentChat();
        if (isNumberValid() && currentChat != null) {
            ZangiMessageFile msg = new ZangiMessageFile();
            msg.setTo(currentChat.getJid());
            msg.setChat(currentChat.getJid());
            msg.setIncoming(false);
            msg.setGroup(currentChat.isGroup());
            msg.setFilePath(filePath);
            msg.setTime(System.currentTimeMillis());
            // Type 4 messages carry the length in seconds both as text and as info.
            msg.setMsg(String.valueOf(audioLength));
            msg.setMsgInfo(String.valueOf(audioLength));
            // The id is "msgId" followed by the suffix, which is the send time in milliseconds
            // supplied by recordTouchListener.
            msg.setMsgId("msgId" + idSuffix);
            msg.setMsgTypeByInt(4);
            getMessageService().sendAudioFile(msg);
            enableSendButton();
            v.a("Send file", x.Info);
        } else {
            enableSendButton();
        }
    }

    /**
     * Shown when a message went to a number that is not a registered user. It offers to send the
     * text as SMS, to send an invite, or to cancel. It cannot be cancelled by back or outside
     * touch.
     */
    private void showSendGsmDialog(final String number, final String message, final String jid) {
        if (getActivity() != null) {
            AlertDialog dialog = ZangiApplication.getAlertDialog(getActivity()).create();
            dialog.setTitle(R.string.titel_not_zangi_number);
            dialog.setCancelable(false);
            TextView messageText = new TextView(ZangiMainApplication.getContext());
            messageText.setText(R.string.send_GSM_message);
            messageText.setTextSize(15.0f);
            messageText.setTextColor(Color.parseColor("#4f5460"));
            messageText.setPadding(20, 20, 20, 20);
            dialog.setView(messageText);
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.send), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    sendGsmMessage(number, message, jid);
                }
            });
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.invite_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    sendInvite(number);
                }
            });
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                }
            });
            dialog.show();
            ZangiApplication.setCurrentDialog(dialog);
        }
    }

    /**
     * Restores the voice button only when no call is active, the input is empty and the voice
     * button is currently hidden.
     */
    private void updateButtonsVisibility() {
        if (!CallSession.hasActiveSession() && messageInput.getText().length() == 0 && voiceButton.getVisibility() == View.GONE) {
            sendButton.setVisibility(View.GONE);
            voiceButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Wires the header, input-bar and message-input handlers. initChat must run first, because
     * several handlers dereference currentChat.
     */
    private void setupClickListeners() {
        // Opens the native contact editor for the chat number, then closes the dropdown and the
        // voice panel.
        addContactButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                ((AbstractZangiActivity) getActivity()).startNativeContactActivity(true, currentChat.getNumber());
                dropdownMenu.setVisibility(View.GONE);
                voiceRecordingLayout.setVisibility(View.GONE);
            }
        });

        addParticipantText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                newConversationTop.setVisibility(View.VISIBLE);
                openNewConversationSearch();
                dropdownMenu.setVisibility(View.GONE);
            }
        });

        backButtonLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        // The send, voice, transfer and emoticon buttons check isNotBlocked first, which prompts
        // to unblock instead of acting when the number is blocked.
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isNotBlocked(currentChat.getNumber())) {
                    sendFromButton();
                }
            }
        });

        voiceButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (isNotBlocked(currentChat.getNumber())) {
                    toggleVoicePanel();
                }
            }
        });

        transferButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (isNotBlocked(currentChat.getNumber())) {
                    toggleFileTransferPanel();
                }
            }
        });

        emoticonButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isNotBlocked(currentChat.getNumber())) {
                    toggleEmoticonPanel();
                }
            }
        });

        contactImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openNewConversationSearch();
            }
        });

        // Refuses to dial while any call session exists. Otherwise it closes an open calling
        // activity, starts an audio call to the number with a leading plus, and stores that number
        // under the call-number setting.
        callButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (CallSession.sessionCount() > 0) {
                    showToastResource(R.string.is_on_anoter_call);
                } else {
                    if (CallingFragmentActivity.sInstance != null) {
                        CallingFragmentActivity.sInstance.finish();
                    }

                    setVideoCall(false);
                    callContact("+" + currentChat.getNumber());
                    getNavigator().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "+" + currentChat.getNumber());
                }
            }
        });

        // Touching the message input hides whichever panel is open with a 300 ms slide. The
        // window's soft-input mode is set to 48 while the panel moves and back to 16 once it is
        // gone, or straight to 16 when no panel is open.
        messageInput.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                updateButtonsVisibility();
                restartKeyboard(view);

                Logger.d(LOG_TAG, "!!!!!OnTouchEvent =" + event);
                if (tabLayout.isShown()) {
                    getActivity().getWindow().setSoftInputMode(48);

                    emoticonButton.setBackgroundResource(R.drawable.emotions_functional);
                    Animation animation = new TranslateAnimation(0, 0, 0, (float) tabLayout.getHeight());
                    animation.setDuration(300);
                    animation.setAnimationListener(new AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation arg0) {
                            v.a("Show extra tab panel", x.Info);
                            Activity activity = getActivity();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        tabLayout.setVisibility(View.GONE);
                                        hideEmoticonPanel();
                                        getActivity().getWindow().setSoftInputMode(16);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation arg0) {
                        }

                        @Override
                        public void onAnimationStart(Animation arg0) {
                        }
                    });
                    tabLayout.startAnimation(animation);
                } else if (fileTransferLayout.isShown()) {

                    getActivity().getWindow().setSoftInputMode(48);
                    Animation animation = new TranslateAnimation(0, 0, 0, (float) fileTransferLayout.getHeight());
                    animation.setDuration(300);
                    animation.setAnimationListener(new AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation arg0) {
                            v.a("Show extra tab panel", x.Info);
                            Activity activity = getActivity();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        fileTransferLayout.setVisibility(View.GONE);
                                        hideFileTransferPanel();
                                        getActivity().getWindow().setSoftInputMode(16);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation arg0) {
                        }

                        @Override
                        public void onAnimationStart(Animation arg0) {
                        }
                    });
                    fileTransferLayout.startAnimation(animation);
                } else if (voiceRecordingLayout.isShown()) {

                    getActivity().getWindow().setSoftInputMode(48);

                    Animation animation = new TranslateAnimation(0, 0, 0, (float) voiceRecordingLayout.getHeight());
                    animation.setDuration(300);
                    animation.setAnimationListener(new AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation arg0) {
                            v.a("Show extra tab panel", x.Info);
                            Activity activity = getActivity();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        voiceRecordingLayout.setVisibility(View.GONE);
                                        hideVoicePanel();
                                        getActivity().getWindow().setSoftInputMode(16);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation arg0) {
                        }

                        @Override
                        public void onAnimationStart(Animation arg0) {
                        }
                    });
                    voiceRecordingLayout.startAnimation(animation);
                } else {
                    getActivity().getWindow().setSoftInputMode(16);
                }
                // Returns false so the EditText still handles the touch itself: focus, cursor
                // placement and showing the keyboard.
                return false;
            }
        });
        // Only for a chat without a jid: the first focus gain hides the emoticon panel, then the
        // listener removes itself.
        if (currentChat == null || currentChat.getJid() == null) {
            messageInput.setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (!hasFocus) {
                        return;
                    }

                    if (tabLayout.isShown()) {
                        emoticonButton.setBackgroundResource(R.drawable.emotions_functional);
                        tabLayout.setVisibility(View.GONE);
                        messageInput.setOnFocusChangeListener(null);
                    }
                }
            });
        }
    }

    /**
     * Toggles the emoticon panel. The number input is made non-focusable first, and nothing
     * happens unless numberStatus is VALID. An open panel closes and the keyboard returns;
     * otherwise the other panels and the keyboard close and the panel appears 100 ms later.
     */
    private void toggleEmoticonPanel() {
        updateButtonsVisibility();
        if (numberInput.isFocusable()) {
            numberInput.setFocusable(false);
        }
        if (numberStatus == NumberStatus.VALID) {
            // In a new conversation, focus moves to the message input only once a number has been
            // typed.
            if (currentChat.isNewConversation()) {
                if (numberInput.getText() != null && numberInput.getText().toString().length() > 0) {
                    messageInput.requestFocus();
                }
            } else {
                messageInput.requestFocus();
            }

            if (tabLayout.isShown()) {
                hideEmoticonPanel();
                showKeyboard(messageInput);
            } else {
                if (voiceRecordingLayout.isShown()) {
                    hideVoicePanel();
                } else if (fileTransferLayout.isShown()) {
                    hideFileTransferPanel();
                }
                getActivity().getWindow().setSoftInputMode(48);
                hideKeyboard(messageInput);
                if (visibilityTimer == null) {
                    visibilityTimer = new NamedTimer("set visibility timer");
                }
                emoticonButton.setBackgroundResource(R.drawable.chat_keyboard);
                // The show runs through createShowPanelTask, which hops from the timer thread back
                // to the UI thread. The button switches to the keyboard icon so the next press
                // means return to the keyboard.
                visibilityTimer.schedule(createShowPanelTask(tabLayout), 100);
            }

        }
    }

    /**
     * Toggles the file-transfer panel using the same steps as the emoticon toggle, but it hides
     * the voice panel first in every case, which also ends any recording through the synthetic
     * release.
     */
    private void toggleFileTransferPanel() {

        hideVoicePanel();

        updateButtonsVisibility();
        if (numberInput.isFocusable()) {
            hideKeyboard(messageInput);
            numberInput.setFocusable(false);
        }
        if (numberStatus == NumberStatus.VALID) {
            if (currentChat.isNewConversation()) {
                if (numberInput.getText() != null && numberInput.getText().toString().length() > 0) {
                    messageInput.requestFocus();
                }
            } else {
                messageInput.requestFocus();
            }

            if (fileTransferLayout.isShown()) {
                hideFileTransferPanel();
                showKeyboard(messageInput);
                transferButton.setBackgroundResource(R.drawable.conversation_tab_tiuter_unselected);
            } else {
                if (tabLayout.isShown()) {
                    hideEmoticonPanel();
                }
                getActivity().getWindow().setSoftInputMode(48);
                hideKeyboard(messageInput);
                if (visibilityTimer == null) {
                    visibilityTimer = new NamedTimer("set visibility timer");
                }
                transferButton.setBackgroundResource(R.drawable.chat_keyboard);
                visibilityTimer.schedule(createShowPanelTask(fileTransferLayout), 100);
            }
        }
    }

    /**
     * Sends only when numberStatus is VALID, after collapsing the voice panel and the
     * new-conversation header.
     */
    private void sendFromButton() {
        voiceRecordingLayout.setVisibility(View.GONE);
        if (numberStatus == NumberStatus.VALID) {
            newConversationTop.setVisibility(View.GONE);
            sendTextMessage();
        }
    }

    /**
     * Toggles the voice panel. It is refused during any call and does nothing while the message
     * input holds text. An open emoticon or file panel slides away first for 300 ms, and the voice
     * panel appears when the slide ends.
     */
    private void toggleVoicePanel() {

        if (CallSession.sessionCount() > 0) {
            showToastResource(R.string.is_on_anoter_call);
        } else {
            final String message = messageInput.getText().toString();
            if (message.length() == 0) {
                if (tabLayout.isShown()) {

                    getActivity().getWindow().setSoftInputMode(48);
                    emoticonButton.setBackgroundResource(R.drawable.emotions_functional);
                    Animation animation = new TranslateAnimation(0, 0, 0, (float) tabLayout.getHeight());
                    animation.setDuration(300);
                    animation.setAnimationListener(new AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation arg0) {
                            v.a("Show extra tab panel", x.Info);
                            Activity activity = getActivity();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        tabLayout.setVisibility(View.GONE);
                                        fileTransferLayout.setVisibility(View.GONE);
                                        voiceRecordingLayout.setVisibility(View.VISIBLE);
                                        recordButton.setTouchListener(recordTouchListener);
                                        hideKeyboard(messageInput);
                                        voiceButton.setBackgroundResource(R.drawable.chat_keyboard);
                                        getActivity().getWindow().setSoftInputMode(16);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation arg0) {
                        }

                        @Override
                        public void onAnimationStart(Animation arg0) {
                        }
                    });
                    tabLayout.startAnimation(animation);
                } else if (fileTransferLayout.isShown()) {

                    getActivity().getWindow().setSoftInputMode(48);
                    Animation animation = new TranslateAnimation(0, 0, 0, (float) fileTransferLayout.getHeight());
                    animation.setDuration(300);
                    animation.setAnimationListener(new AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation arg0) {
                            v.a("Show extra tab panel", x.Info);
                            Activity activity = getActivity();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // The end-of-animation step re-checks every panel, because
                                        // the user may have toggled something while the slide
                                        // played.
                                        if (tabLayout.isShown()) {
                                            hideEmoticonPanel();
                                        }
                                        if (fileTransferLayout.isShown()) {
                                            hideFileTransferPanel();
                                        }
                                        if (voiceRecordingLayout.isShown()) {
                                            getActivity().getWindow().setSoftInputMode(16);
                                            hideVoicePanel();
                                            showKeyboard(messageInput);
                                        } else {
                                            fileTransferLayout.setVisibility(View.GONE);
                                            voiceRecordingLayout.setVisibility(View.VISIBLE);
                                            recordButton.setTouchListener(recordTouchListener);
                                            hideKeyboard(messageInput);
                                            voiceButton.setBackgroundResource(R.drawable.chat_keyboard);
                                            getActivity().getWindow().setSoftInputMode(16);
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation arg0) {
                        }

                        @Override
                        public void onAnimationStart(Animation arg0) {
                        }
                    });
                    fileTransferLayout.startAnimation(animation);
                } else {

                    getActivity().getWindow().setSoftInputMode(48);
                    hideKeyboard(messageInput);
                    // With no other panel open, this branch toggles the voice panel directly: it
                    // shows it with the keyboard icon, or hides it and brings the keyboard back.
                    if (voiceRecordingLayout.getVisibility() == View.GONE) {
                        voiceButton.setBackgroundResource(R.drawable.chat_keyboard);
                        hideKeyboard(messageInput);
                        voiceRecordingLayout.setVisibility(View.VISIBLE);
                        recordButton.setTouchListener(recordTouchListener);
                    } else {
                        voiceButton.setBackgroundResource(R.drawable.mic_icon);
                        getActivity().getWindow().setSoftInputMode(16);
                        hideVoicePanel();
                        showKeyboard(messageInput);
                    }
                }
            }
        }
    }

    /**
     * Resets the number input and shows a new full contact list, drops the search fragment, and
     * brings the keyboard up on the number input.
     */
    private void openNewConversationSearch() {
        numberInput.setText("");
        listLayout.setVisibility(View.VISIBLE);
        newConversationFragment = new ContactListFragment();
        newConversationFragment.setShowAll(true);

        getActivity().getSupportFragmentManager().beginTransaction().replace(listLayout.getId(), newConversationFragment).commit();
        newConversationFragment.setItemClickListener(newConversationClickListener);
        contactListFragment = null;
        showKeyboard(numberInput);
    }

    /**
     * Creates the single repeating typing timer once. It ticks every 5000 ms after a 5000 ms
     * delay.
     */
    private void startTypingTimer() {
        if (typingTimer == null) {
            typingTimer = new NamedTimer("Typing timer");
            typingTask = new TimerTask() {
                @Override
                public void run() {
                    // The peer indicator clears 37500 ms after its stamp. A typing state 0 is
                    // stamped 27500 ms in the past, so it clears after about 10000 ms more, within
                    // one or two ticks. Only when the peer check does not fire does a tick check
                    // for 5000 ms of local idle and send typing false.
                    if (remoteTypingTime > 0 && System.currentTimeMillis() - remoteTypingTime >= 37500) {
                        postTypingState(-1);
                        remoteTypingTime = -1;
                    } else if (lastInputTime > 0 && System.currentTimeMillis() - lastInputTime >= 5000) {
                        getMessageService().sendTyping(false);
                        lastInputTime = -1;
                    }

                }
            };

            typingTimer.schedule(typingTask, 5000, 5000);
        }
    }

    /**
     * Creates every broadcast receiver and registers them against the activity. onViewCreated
     * calls this last, after the adapter and views exist.
     */
    private void registerReceivers() {
        messageUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String jid = intent.getStringExtra("jid");
                String messageId = intent.getStringExtra("msgId");
                // Updates apply only to the open chat, matched by jid.
                if (jid != null && currentChat != null && currentChat.getJid() != null && currentChat.getJid().equals(jid)) {
                    ZangiMessage msg = getContactService().getMessage(messageId);
                    if (CallingFragmentActivity.sInstance == null || VideoCallScreen.isFullScreenVideo) {
                        getContactService().markChatRead(currentChat.getJid());
                    }
                    if (msg != null) {
                        updateMessage(msg);

                    } else {
                        remoteTypingTime = -1;
                        postTypingState(-1);

                        // No stored message for the id: the typing indicator is cleared and the
                        // list is reloaded with 50 messages from offset 0.
                        conversationAdapter.setItems(getContactService().getMessages(currentChat.getJid(), 50, 0));
                    }

                }
            }
        };

        downloadCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getBooleanExtra("download_complite", false)) {
                    String messageId = intent.getStringExtra("msg_id");
                    if (messageId != null && messageId.length() > 0) {
                        ZangiMessage msg = getContactService().getMessage(messageId);
                        if (msg != null) {
                            updateMessage(msg);
                        }
                    }
                }
            }
        };

        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getBooleanExtra(AppConstants.STICKERS_CHANGED_EXTRA, false)) {
                    setupStickerTabs();
                }

            }
        };

        // Places an audio or video call to the number in the intent, chosen by the video-call
        // extra.
        makeCallReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (!intent.getBooleanExtra("com.zalrebex.wizzy.VIDEO_CALL", false)) {
                    setVideoCall(false);
                    callContact(intent.getStringExtra("com.zalrebex.wizzy.CALL_PHONE_NUMBER"));
                } else {
                    setVideoCall(true);
                    callContact(intent.getStringExtra("com.zalrebex.wizzy.CALL_PHONE_NUMBER"));
                }
            }
        };

        // Audio calls go through startAudioCall, which normalizes and checks the connection; video
        // calls go through the callback path in startVideoCall.
        callNumberReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (!intent.getBooleanExtra(AppConstants.VIDEO_CALL_EXTRA, false)) {
                    startAudioCall(intent.getStringExtra("com.zalrebex.wizzy.CALL_PHONE_NUMBER"));
                } else {
                    startVideoCall(intent.getStringExtra("com.zalrebex.wizzy.CALL_PHONE_NUMBER"));
                }
            }
        };

        seenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String jid = intent.getStringExtra("jid");
                String messageId = intent.getStringExtra("msgId");
                // A bare id without @ gets a fixed domain appended, so it can be compared with the
                // stored jid.
                if (jid != null && !jid.contains("@")) {
                    jid = jid + "@msg.chat.example";
                }
                if (jid != null && currentChat != null && currentChat.getJid() != null && currentChat.getJid().equals(jid)) {
                    ZangiMessage msg = getContactService().getMessage(messageId);
                    if (CallingFragmentActivity.sInstance == null || VideoCallScreen.isFullScreenVideo) {
                        getContactService().markChatRead(currentChat.getJid());
                    }
                    if (msg != null) {
                        updateMessage(msg);
                    } else {
                        remoteTypingTime = -1;
                        postTypingState(-1);
                        conversationAdapter.setItems(getContactService().getMessages(currentChat.getJid(), 50, 0));
                    }
                }
            }
        };

        voiceUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                Logger.i(LOG_TAG, "voiceMsgUpdateResiver");
                conversationAdapter.updatePlayItems();
            }
        };

        // A received message for the open chat is appended and marked seen, and the peer's typing
        // indicator is cleared. Other messages only play the alert sound when the message-alert
        // setting is on.
        messageReceivedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ZangiMessage msg = (ZangiMessage) intent.getSerializableExtra("message");

                if (msg != null && currentChat != null && !currentChat.isNewConversation() && currentChat.getJid().equals(msg.getFrom())) {

                    if (currentChat.getJid().equals(msg.getFrom())) {

                        remoteTypingTime = -1;
                        postTypingState(-1);
                        conversationAdapter.addItem(msg);

                        markChatAsRead(currentChat);
                    } else {
                        remoteTypingTime = -1;
                        postTypingState(-1);
                        conversationAdapter.setItems(getContactService().getMessages(currentChat.getJid(), 50, 0));
                        if (CallingFragmentActivity.chatScreenButtonsState && getActivity() != null) {
                            Intent inte = new Intent(AppConstants.SHOW_CHAT_IN_VIDEO_CALL)
                                    .putExtra("com.zalrebex.wizzy.user_jid", currentChat.getJid())
                                    .putExtra("show", false);

                            getActivity().sendBroadcast(inte);
                            Logger.d("SHOW_CHAT_IN_VIDEO_CALL  ", "CHATfalse");
                        }
                    }
                } else {
                    if (getNavigator().getBoolean(AppConstants.MESSAGE_ALERT_KEY, false)) {
                        getAppInstance().getCallAudio().notifyNewMessage();
                    }
                }
            }
        };

        messageSendReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                handleMessageIntent(intent);
            }
        };

        // Hides the emoticon or file panel at once, without animation. The voice panel is left as
        // it is.
        hidePanelReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (tabLayout.isShown()) {
                    tabLayout.setVisibility(View.GONE);
                    emoticonButton.setBackgroundResource(R.drawable.emotions_functional);
                } else if (fileTransferLayout.isShown()) {
                    fileTransferLayout.setVisibility(View.GONE);
                }

            }
        };

        // Reloads the stored copy of the failed message by id and offers the SMS dialog for its
        // recipient, once per message id.
        notZangiUserReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ZangiMessage msg = (ZangiMessage) intent.getSerializableExtra("com.zalrebex.wizzy.SERIALIZABLE_OBJECT");
                msg = getContactService().getMessage(msg.getMsgId());
                if (!lastMsgId.equals(msg.getMsgId())) {
                    lastMsgId = msg.getMsgId();
                    String number = PhoneNumberUtils.extractUsername(msg.getTo());
                    showSendGsmDialog(number, msg.getMsg(), msg.getMsgId());
                }
            }
        };

        // Clears the service's current chat and opens a chat with the broadcast number if it
        // normalizes to a valid one.
        newConversationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String number = intent.getStringExtra("com.zalrebex.wizzy.CALL_PHONE_NUMBER");
                number = normalizeNumber(number);

                if (isNumberValid()) {
                    getMessageService().setCurrentChat((ChatSession) null);
                    openChat(number, (ZangiContact) null);
                }
            }
        };

        fileSendReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ZangiMessageFile msg = (ZangiMessageFile) intent.getSerializableExtra(AppConstants.FILE_MESSAGE_EXTRA);
                sendFile(msg);
            }
        };

        // State -1 clears the indicator and its stamp. State 0 is stamped 27500 ms in the past so
        // it expires sooner, and any other state gets a fresh stamp. Both start the timer.
        // Presence then updates only for the open chat's alias and only when the number is not
        // blocked.
        typingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int typingState = intent.getIntExtra("com.zalrebex.wizzy.typing", -1);
                final InstantMessage inst = (InstantMessage) intent.getSerializableExtra("com.zalrebex.wizzy.INST_MESSAGE_OBJECT");

                if (typingState != -1) {
                    if (typingState == 0) {
                        remoteTypingTime = System.currentTimeMillis() - 27500;
                    } else {
                        remoteTypingTime = System.currentTimeMillis();
                    }

                    startTypingTimer();
                } else {
                    remoteTypingTime = -1;
                }

                postTypingState(typingState);

                Logger.d("TIMER_TYPING", "TYPING TIME ======" + remoteTypingTime);
                Logger.d("TIMER_TYPING", "TYPING STATUS ======" + typingState);

                if (inst != null && currentChat != null && currentChat.getNumber() != null) {
                    if (currentChat.getNumber().equals(inst.getAlias())) {
                        if (NotificationEngine.getInstance2().getCoreService().getBlockNumber(currentChat.getNumber()) == null) {
                            updateOnlineStatus(inst);
                            Logger.d(LOG_TAG, "!!!!!isOnline=" + inst.getStatus());
                        }
                    }
                }
            }
        };

        // Refreshes the header name and the add-contact button after the contact list changes.
        contactUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateContactHeader(currentChat.getNumber());
            }
        };

        loginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getMessageService().requestCurrentUserStatus();
            }
        };

        // Forwards video compression progress, from -1 when the extra is absent, to the matching
        // list item by message id.
        videoConvertReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, Intent intent) {
                UploadState state = (UploadState) intent.getSerializableExtra("com.zalrebex.wizzy.XMPP_VIDEO_CONVERT_STATE");
                int percent = intent.getIntExtra("com.zalrebex.wizzy.XMPP_VIDEO_CONVERT_PROGRESS", -1);
                String msgId = intent.getStringExtra("com.zalrebex.wizzy.MESSAGE_ID");
                conversationAdapter.updateVideoCompressionItem(msgId, state, percent);
            }
        };

        // Forwards file download state and percent to the matching list item by message id.
        downloadStateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, Intent intent) {
                DownloadState state = (DownloadState) intent.getSerializableExtra("com.zalrebex.wizzy.DOWNLOAD_FILE_MESSAGE_STATE");
                int percent = intent.getIntExtra("com.zalrebex.wizzy.DOWNLOAD_FILE_MESSAGE_PROGRESS", -1);
                String msgId = intent.getStringExtra("com.zalrebex.wizzy.MESSAGE_ID");
                conversationAdapter.updateVideoDownloadItem(msgId, state, percent);
            }
        };

        memoryReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                showAlertMessage(R.string.full_memory_text);
            }
        };

        // Every receiver is registered on the activity, so each one must be unregistered from that
        // same activity in unregisterReceivers.
        getActivity().registerReceiver(contactUpdateReceiver, new IntentFilter("com.zalrebex.wizzy.updateContactListUI"));
        getActivity().registerReceiver(downloadCompleteReceiver, new IntentFilter(AppConstants.DOWNLOAD_COMPLETE_ACTION));
        getActivity().registerReceiver(refreshReceiver, new IntentFilter(AppConstants.STICKERS_CHANGED_ACTION));
        getActivity().registerReceiver(loginReceiver, new IntentFilter("com.zalrebex.wizzy.LOGIN_SUCCESS"));
        getActivity().registerReceiver(notZangiUserReceiver, new IntentFilter("com.zalrebex.wizzy.NOT_ZANGI_USER"));
        getActivity().registerReceiver(messageReceivedReceiver, new IntentFilter("com.zalrebex.wizzy.XMPP_MESSAGES_RECEIVED"));
        getActivity().registerReceiver(messageUpdateReceiver, new IntentFilter("com.zalrebex.wizzy.XMPP_MESSAGES_UPDATE"));
        getActivity().registerReceiver(messageSendReceiver, new IntentFilter("com.zalrebex.wizzy.XMPP_MESSAGES_SEND"));
        getActivity().registerReceiver(makeCallReceiver, new IntentFilter("com.zalrebex.wizzy.MAKE_CALL_RECIVER"));
        getActivity().registerReceiver(callNumberReceiver, new IntentFilter(AppConstants.CALL_NUMBER_ACTION));
        getActivity().registerReceiver(newConversationReceiver, new IntentFilter("com.zalrebex.wizzy.START_NEW_CONVERSATION"));
        getActivity().registerReceiver(hidePanelReceiver, new IntentFilter(AppConstants.HIDE_CHAT_PANEL_ACTION));
        getActivity().registerReceiver(fileSendReceiver, new IntentFilter("com.zalrebex.wizzy.XMPP_FILE_SEND"));

        getActivity().registerReceiver(typingReceiver, new IntentFilter("com.zalrebex.wizzy.INST_MESSAGES_RECEIVED"));
        getActivity().registerReceiver(seenReceiver, new IntentFilter("com.zalrebex.wizzy.INST_SEEN"));
        getActivity().registerReceiver(voiceUpdateReceiver, new IntentFilter("com.zalrebex.wizzy.VOICE_MSG_UPDATE"));
        getActivity().registerReceiver(videoConvertReceiver, new IntentFilter("com.zalrebex.wizzy.XMPP_VIDEO_CONVERT"));
        getActivity().registerReceiver(downloadStateReceiver, new IntentFilter("com.zalrebex.wizzy.DOWNLOAD_FILE_MESSAGE "));
        getActivity().registerReceiver(memoryReceiver, new IntentFilter("com.zalrebex.wizzy.FULL_MEMORY"));
    }

    /**
     * Mirrors registerReceivers receiver for receiver. onDestroyView calls it while getActivity is
     * still available.
     */
    private void unregisterReceivers() {
        getActivity().unregisterReceiver(contactUpdateReceiver);
        getActivity().unregisterReceiver(downloadCompleteReceiver);
        getActivity().unregisterReceiver(refreshReceiver);
        getActivity().unregisterReceiver(loginReceiver);
        getActivity().unregisterReceiver(notZangiUserReceiver);
        getActivity().unregisterReceiver(messageReceivedReceiver);
        getActivity().unregisterReceiver(messageUpdateReceiver);
        getActivity().unregisterReceiver(messageSendReceiver);
        getActivity().unregisterReceiver(makeCallReceiver);
        getActivity().unregisterReceiver(callNumberReceiver);
        getActivity().unregisterReceiver(newConversationReceiver);
        getActivity().unregisterReceiver(hidePanelReceiver);
        getActivity().unregisterReceiver(fileSendReceiver);
        getActivity().unregisterReceiver(typingReceiver);
        getActivity().unregisterReceiver(seenReceiver);
        getActivity().unregisterReceiver(voiceUpdateReceiver);
        getActivity().unregisterReceiver(videoConvertReceiver);
        getActivity().unregisterReceiver(downloadStateReceiver);
        getActivity().unregisterReceiver(memoryReceiver);
    }

    /**
     * Sends the typed text. The send button is disabled while the message is built and re-enabled
     * on every exit. Nothing is sent when the number is not valid or the text is blank after
     * trimming.
     */
    private void sendTextMessage() {
        String message;

        disableSendButton();
        if (!isNumberValid()) {
            enableSendButton();
            return;
        }
        // Resets the local typing stamp, so the next keystroke sends a new typing notice.
        lastInputTime = -1;
        message = "";
        if (messageInput.getText() != null) {
            message = messageInput.getText().toString();
        }

        if (message.trim().length() == 0) {
            enableSendButton();
            return;
        }
        Logger.d(LOG_TAG, "!!!!! sendMessage XMPP_MESSAGES_SAVED");

        // Type 0 is plain text. The id is "msgId" followed by the send time in milliseconds. The
        // message is added to the list before it is saved and sent, so it shows at once.
        ZangiMessage msg = new ZangiMessage();
        msg.setTo(currentChat.getJid());
        msg.setChat(currentChat.getJid());
        msg.setFrom(getUsername());
        msg.setMsg(message);
        msg.setIncoming(false);
        msg.setGroup(currentChat.isGroup());
        msg.setMsgTypeByInt(0);
        long time = System.currentTimeMillis();
        msg.setTime(time);
        msg.setMsgId("msgId" + String.valueOf(time));
        conversationAdapter.addItem(msg);
        getMessageService().saveOutgoingMessage(msg);
        getMessageService().sendMessage(msg);

        messageInput.setText("");
        messageInput.setTag("");
        enableSendButton();
    }

    /**
     * Runs when the number input loses focus. Empty input returns at once; otherwise the text is
     * normalized and a chat opens if the result is valid.
     */
    private void handleNumberInput() {
        Logger.d(LOG_TAG, "!!!!!Input focus lost" + numberInput.getText());
        final Activity activity = getActivity();
        boolean numberValid = false;
        String displayName = "";
        if (numberInput.getText() != null && numberInput.getText().length() > 0) {
            displayName = numberInput.getText().toString();
            if (displayName.length() == 0) {
                return;
            }
            displayName = normalizeNumber(displayName);
            numberValid = isNumberValid();
        } else {
            return;
        }

        if (numberValid == true) {
            // Hiding the list is posted to the UI thread.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    listLayout.setVisibility(View.GONE);
                }
            });
            openChat(displayName, (ZangiContact) null);
            getMessageService().requestCurrentUserStatus();
        }
    }

    private void disableSendButton() {
        sendButton.setEnabled(false);
    }

    private void enableSendButton() {
        sendButton.setEnabled(true);
    }

    /**
     * Returns whether numberStatus allows sending and shows the matching alert when it does not.
     * VALID also makes the call button visible. It returns false when the fragment is detached.
     */
    private boolean isNumberValid() {
        final Activity activity = getActivity();
        if (activity == null) {
            return false;
        }
        // No number has been checked yet: an empty-field alert is shown and focus moves to the
        // number input.
        if (numberStatus == null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    showAlert(R.string.titel_empty_field, R.string.enter_contact_number);
                }
            });
            numberInput.requestFocus();
            return false;
        }

        switch (numberStatus) {
        case VALID:
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    callButton.setVisibility(View.VISIBLE);
                }
            });

            return true;
        case INVALID:
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    showAlert(R.string.titel_zangi, R.string.invalid_number);
                }
            });

            return false;
        case SAME_NUMBER:
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAlert(R.string.titel_zangi, R.string.send_message_same_number);
                }
            });

            return false;
        default:
            break;
        }

        return true;
    }

    /**
     * Wraps showPanel for the timer thread, posting it to the UI thread of the current activity.
     */
    private TimerTask createShowPanelTask(final LinearLayout layout) {
        return new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showPanel(layout);
                    }
                });
            }
        };
    }

    /**
     * Uses a zero-duration animation only for its start callback. That callback sets the panel to
     * panelHeight, makes it visible and sets soft-input mode 16, so the panel keeps its configured
     * size.
     */
    private void showPanel(final LinearLayout layout) {
        Animation animation = new TranslateAnimation(0, 0, layout.getHeight(), 0);
        animation.setDuration(0);
        animation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, panelHeight);
                            layout.setLayoutParams(params);

                            layout.setVisibility(View.VISIBLE);

                            getActivity().getWindow().setSoftInputMode(16);
                            layout.requestLayout();
                            layout.invalidate();
                        }
                    });
                }
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                v.a("Show extra tab panel", x.Info);
            }
        });
        layout.startAnimation(animation);
    }

    /**
     * Sends a prepared file message. The chat is refreshed from the message service, and the file
     * is addressed to the chat jid and group flag. The send button is re-enabled on both paths.
     */
    private void sendFileAttachment(ZangiMessageFile msg) {
        disableSendButton();
        currentChat = getMessageService().getCurrentChat();
        if (isNumberValid() && currentChat != null) {
            msg.setTo(currentChat.getJid());
            msg.setChat(currentChat.getJid());

            msg.setIncoming(false);
            msg.setGroup(currentChat.isGroup());

            getMessageService().sendFile(msg);
            enableSendButton();
            v.a("Send file", x.Info);
        } else {
            enableSendButton();
        }
    }

    /**
     * Tolerates null, which onResume can pass before any chat exists.
     */
    private void markChatAsRead(ChatSession session) {
        if (session != null)
            getMessageService().markChatSeen(session.getJid(), true, false);
    }

    /**
     * Sends the text as SMS over HTTP in the background. A body of "OK" counts as success: it
     * re-enables sending, marks the chat read and broadcasts delivery. A null body whose message
     * is "Not enough credit" opens a help dialog. Every other outcome shows an error toast.
     */
    private void sendGsmMessage(final String number, final String message, final String jid) {

        new AsyncTask<String, Void, ServiceResult<String>>() {

            @Override
            protected ServiceResult<String> doInBackground(String... params) {
                return HttpApiClient.getInstance().sendSms(number, message, false);
            }

            @Override
            protected void onPostExecute(ServiceResult<String> result) {
                super.onPostExecute(result);
                if (result != null) {
                    if (result.getBody() != null) {
                        if (result.getBody().equals("OK")) {
                            enableSendButton();
                            getContactService().markChatRead(jid);
                            getActivity().sendBroadcast(new Intent("com.zalrebex.wizzy.XMPP_MESSAGE_IS_DELIVERED"));
                        } else {
                            showToastResource(R.string.error_message);
                        }
                    } else {
                        if (result.getMessage().equals("Not enough credit")) {
                            showHelpDialog(R.string.not_enough_credit, R.string.titel_zangi);
                        } else {
                            showToastResource(R.string.error_message);
                        }
                    }
                } else {
                    showToastResource(R.string.error_message);
                }
            }
        }.execute();
    }

    /**
     * Called from timer and receiver threads. It posts the indicator change to the UI thread, and
     * does nothing when the fragment is detached.
     */
    private void postTypingState(final int typingState) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setTypingIndicator(typingState);
                }
            });
        }

    }

    /**
     * A number longer than one character that is in the block list triggers the unblock prompt and
     * returns false. Null, short or unblocked numbers return true.
     */
    private boolean isNotBlocked(String jid) {
        if (jid != null && jid.length() > 1
                && NotificationEngine.getInstance2().getCoreService().getBlockNumber(jid) != null) {
            showUnblockPrompt(jid);
            return false;
        }
        return true;
    }

    /**
     * Shows the contact's name and hides add-contact when the number matches a known contact.
     * Otherwise it shows the raw number with the add-contact button.
     */
    private void updateContactHeader(String jid) {
        if (jid != null) {
            ZangiContact contact = EngineManager.getInstance().getNetworkService().getContactByNumber(jid);
            if (contact != null) {
                currentChat.setDisplayName(contact.getName());
                currentChat.setExtId(contact.getExtId());
                titleText.setText(contact.getName());
                addContactButton.setVisibility(View.GONE);
            } else {
                titleText.setText(currentChat.getNumber());
                addContactButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean fileExists(String path) {
        File f = new File(path);
        return f.exists();
    }

    /**
     * Normalizes the typed text and records the result in numberStatus. Null or empty input
     * returns null and leaves numberStatus unchanged. For example, a number that normalizes and
     * differs from the stored myNumber becomes VALID and reveals the call button.
     */
    private String normalizeNumber(String dispayName) {
        String displayNumber = null;
        if (dispayName != null && dispayName.length() != 0) {
            displayNumber = PhoneNumberUtils.normalize(dispayName, initAdapter());
            if (displayNumber == null) {
                numberStatus = NumberStatus.INVALID;
            } else {
                String myNumber = getNavigator().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
                if (displayNumber.equals(myNumber)) {
                    numberStatus = NumberStatus.SAME_NUMBER;
                } else {
                    numberStatus = NumberStatus.VALID;
                    callButton.setVisibility(View.VISIBLE);
                }
            }
        }
        return displayNumber;
    }

    /**
     * A panel counts as visible only when it is shown and taller than 12 pixels.
     */
    public boolean isEmoticonPanelVisible() {
        return tabLayout.isShown() && tabLayout.getHeight() > 12;
    }

    public boolean isFileTransferPanelVisible() {
        return fileTransferLayout.isShown() && fileTransferLayout.getHeight() > 12;
    }

    public boolean isVoicePanelVisible() {
        return voiceRecordingLayout.isShown() && voiceRecordingLayout.getHeight() > 12;
    }

    /**
     * Sets visibility to GONE before starting the 100 ms slide, so the layout collapses at once
     * while the animation plays over it.
     */
    public void hideEmoticonPanel() {
        emoticonButton.setBackgroundResource(R.drawable.emotions_functional);
        Animation animation = new TranslateAnimation(0, 0, 0, (float) tabLayout.getHeight());
        animation.setDuration(100);
        tabLayout.setVisibility(View.GONE);
        tabLayout.startAnimation(animation);
    }

    public void hideFileTransferPanel() {

        Animation animation = new TranslateAnimation(0, 0, 0, (float) fileTransferLayout.getHeight());
        animation.setDuration(100);
        transferButton.setBackgroundResource(R.drawable.conversation_tab_tiuter_unselected);
        fileTransferLayout.setVisibility(View.GONE);
        fileTransferLayout.startAnimation(animation);
    }

    /**
     * Closes the voice panel and resets the mic icon. The touch listener is removed so no new
     * recording can start while the panel is hidden.
     */
    public void hideVoicePanel() {

        // a synthetic ACTION_UP ends any recording still in progress
        recordButton.dispatchTouchEvent(
                MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis() + 5000, MotionEvent.ACTION_UP, 0, 0, 0));
        recordButton.setTouchListener(null);
        Animation animation = new TranslateAnimation(0, 0, 0, (float) voiceRecordingLayout.getHeight());
        animation.setDuration(100);
        voiceButton.setBackgroundResource(R.drawable.mic_icon);
        voiceRecordingLayout.setVisibility(View.GONE);
        voiceRecordingLayout.startAnimation(animation);
    }

    public boolean isInVideoCall() {
        Logger.d(LOG_TAG, "isInVideo" + CallingFragmentActivity.chatScreenButtonsState);
        return CallingFragmentActivity.chatScreenButtonsState;
    }

    /**
     * Encodes the position as latitude and longitude joined by an asterisk, such as 40.1*44.5, and
     * adds the message that the service builds to the list.
     */
    public void sendLocation(double locationLatatude, double locatinLongitude) {
        disableSendButton();
        currentChat = getMessageService().getCurrentChat();
        if (!isNumberValid()) {
            enableSendButton();
            return;
        }
        ZangiMessage message = getMessageService().createMessageWithInfo(currentChat.getJid(), locationLatatude + "*" + locatinLongitude,
                currentChat.isGroup(), "");
        conversationAdapter.addItem(message);
        enableSendButton();

    }

    public void updateMessage(ZangiMessage msg) {
        conversationAdapter.updateItem(msg);
        Logger.d(LOG_TAG, "!!!!!Update Message " + msg.toJson());
    }

    /**
     * Compares the size in KB, using integer division by 1024, with 4000200. For example, a
     * 1048576-byte file counts as 1024 KB and is sent; larger files only show the file-size alert.
     */
    public void sendFile(ZangiMessageFile msg) {
        if (new File(msg.getFilePath()).length() / 1024 <= 4000200L) {
            sendFileAttachment(msg);
        } else {
            showAlertMessage(R.string.file_size);
        }
    }

    /**
     * Opens a chat for the number and returns true on success. The number is normalized unless
     * numberStatus is already VALID. An invalid number only triggers isNumberValid's alert.
     */
    public boolean openChat(String uriData, ZangiContact contact) {
        boolean result = false;
        Logger.d(LOG_TAG, "!!!!!initChatData number=" + uriData);
        String displayName = uriData;

        if (numberStatus != NumberStatus.VALID) {
            displayName = normalizeNumber(uriData);
        }
        if (displayName == null) {
            isNumberValid();
        } else if (isNumberValid()) {
            if (contact == null) {
                // Without a contact passed in, the network service is searched by the normalized
                // number.
                contact = EngineManager.getInstance().getNetworkService().getContactByNumber(displayName);
            }
            currentChat = new ChatSession();
            if (contact != null) {
                currentChat.setContact(contact, displayName);
                currentChat.setExtId(contact.getExtId());
            } else {

                currentChat.setNumber(displayName);
            }
            // The new session is marked started and made the service's current chat, then initChat
            // reloads it, so the header and list follow the new number.
            currentChat.setStarted(true);

            getMessageService().setCurrentChat(currentChat);

            remoteTypingTime = -1;
            postTypingState(-1);
            messageInput.setText("");
            getMessageService().requestCurrentUserStatus();
            initChat();

            result = true;
        }
        return result;
    }

    /**
     * State 1 shows the box and runs its frame animation. State 0 stops the animation but leaves
     * visibility as it is. Any other value, including -1, hides the box.
     */
    public void setTypingIndicator(final int typingState) {
        AnimationDrawable frameAnimation = (AnimationDrawable) incrementingBox.getDrawable();

        if (typingState == 1) {
            incrementingBoxLayout.setVisibility(View.VISIBLE);
            incrementingBox.setVisibility(View.VISIBLE);
            frameAnimation.start();
        } else if (typingState == 0) {
            frameAnimation.stop();
        } else {
            incrementingBoxLayout.setVisibility(View.GONE);
            incrementingBox.setVisibility(View.GONE);
            frameAnimation.stop();
        }
    }

    /**
     * Shows the callback progress UI and hides it again if makeCallback reports failure.
     */
    public void startVideoCall(String callNumber) {
        showCallBackProgress(progressLayout, rootView, progressBar);
        if (!makeCallback(callNumber, progressLayout, rootView)) {
            hideProgress();
        }
    }

    /**
     * Normalizes the number before dialing. It stops with a toast when the number is invalid or
     * the connection service is down, and stores the number only when startCall returns a result.
     */
    public void startAudioCall(final String number) {

        String displayName = PhoneNumberUtils.normalize(number, initAdapter());

        if (displayName != null) {
            if (getConnectionService().isConnected() == false) {
                showToastResource(R.string.not_connected_system_error);
                return;
            }

            getNavigator().putBoolean("CALL_OUT_ACTION", true);
            if (startCall(number, PhoneNumberUtils.normalize(number, initAdapter()), true) != null) {
                getNavigator().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true);
            }

        } else {
            showToastResource(R.string.invalid_number);
        }

    }

    /**
     * Sends a sticker as a type 5 message whose info carries the sticker name. The message is
     * saved before it is added and sent, and the send button is re-enabled on both exits.
     */
    public void sendSticker(String stickerName) {
        disableSendButton();
        currentChat = getMessageService().getCurrentChat();
        if (!isNumberValid()) {
            enableSendButton();
            return;
        }

        ZangiMessage msg = new ZangiMessage();
        msg.setTo(currentChat.getJid());
        msg.setChat(currentChat.getJid());
        msg.setFrom(getUsername());
        msg.setMsgInfo(stickerName);
        msg.setIncoming(false);
        msg.setGroup(currentChat.isGroup());
        msg.setMsgTypeByInt(5);

        long time = System.currentTimeMillis();
        msg.setTime(time);
        msg.setMsgId("msgId" + String.valueOf(time));
        getMessageService().saveOutgoingMessage(msg);
        conversationAdapter.addItem(msg);
        getMessageService().sendMessage(msg);
        enableSendButton();

        v.a("Send sticker", x.Info);
    }

    /**
     * Connects the adapter to the list fragment and the new-message info bar. avatarLoader must
     * already exist.
     */
    private void setupConversationAdapter() {
        conversationAdapter = new ConversationAdapter(getActivity(), getActivity(), chatListFragment, newMessageInfo);
        conversationAdapter.setAvatarLoader(avatarLoader);
        chatListFragment.setAdapter(conversationAdapter);
    }

    /**
     * Undoes showCallBackProgress: it hides the overlay and re-enables the home tabs and the main
     * layout.
     */
    protected void hideProgress() {
        progressLayout.setVisibility(View.GONE);
        HomeTabsFragment.tabWidget.setEnabled(true);
        setViewEnabled(mainLayout, true);
    }

    /**
     * Decides whether the stickers-settings button shows and opens the reorder screen. It is read
     * when the view is created.
     */
    private boolean stickersEnabled = true;

    private ImageButton stickersSettingsButton;

    private ProgressBar progressBar;

    private LinearLayout groupMembersLayout;

    private TextView groupMembersText;

    private LinearLayout dropdownMenu;

    private TextView addNewContactText;

    private TextView addParticipantText;

    private ImageView backgroundImage;

    /**
     * Inflates the left or the standard chat layout according to CHAT_LAYOUT_LEFT_KEY, and looks
     * up every view the other methods use. During an active call the send button starts visible
     * instead of the voice button.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(LOG_TAG, "onCreateView!!!!!");
        if (getContactService().getBoolean(AppConstants.CHAT_LAYOUT_LEFT_KEY, false))
            rootView = inflater.inflate(R.layout.screen_conversation_left, container, false);
        else
            rootView = inflater.inflate(R.layout.screen_conversation, container, false);
        progressLayout = (RelativeLayout) rootView.findViewById(R.id.progress_layout);

        recordButton = (ProgressRecorder) rootView.findViewById(R.id.record_btn);
        newMessageInfo = (LinearLayout) rootView.findViewById(R.id.info_new_message);
        mainLayout = (RelativeLayout) rootView.findViewById(R.id.main_layout);
        incrementingBox = (ImageView) rootView.findViewById(R.id.incrementingBoxView);
        incrementingBoxLayout = (RelativeLayout) rootView.findViewById(R.id.incrementing_box_animation);
        topLayout = (LinearLayout) rootView.findViewById(R.id.layout_top);
        voiceRecordingLayout = (LinearLayout) rootView.findViewById(R.id.voice_recording_layout);
        fileTransferLayout = (LinearLayout) rootView.findViewById(R.id.file_transver_layout);
        incrementingBox.setVisibility(View.GONE);
        numberInput = (EditText) rootView.findViewById(R.id.sms_number);
        numberInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        messageInput = (EditText) rootView.findViewById(R.id.messageInput);
        messageInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        messageInput.addTextChangedListener(messageWatcher);
        titleText = (TextView) rootView.findViewById(R.id.title);
        newMessageTitle = (TextView) rootView.findViewById(R.id.title_new_message);
        statusText = (TextView) rootView.findViewById(R.id.status);
        sendButton = (Button) rootView.findViewById(R.id.sendButton);
        voiceButton = (Button) rootView.findViewById(R.id.send_voice);
        transferButton = (Button) rootView.findViewById(R.id.transver_functional);
        addContactButton = (ImageButton) rootView.findViewById(R.id.add_contact_button);
        addStickersGroupButton = (ImageButton) rootView.findViewById(R.id.add_new_stickers_group);
        contactImage = (ImageView) rootView.findViewById(R.id.sms_contact);
        callButton = (ImageButton) rootView.findViewById(R.id.contact_call_button);
        stickersSettingsButton = (ImageButton) rootView.findViewById(R.id.stickers_settings_button);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
        progressBar.setProgress(0);
        listLayout = (RelativeLayout) rootView.findViewById(R.id.list_layout);
        newConversationTop = (LinearLayout) rootView.findViewById(R.id.new_conversation_top);
        headerLayout = (RelativeLayout) rootView.findViewById(R.id.header_layout);
        headerText = (TextView) rootView.findViewById(R.id.header_text);
        backgroundLayout = (LinearLayout) rootView.findViewById(R.id.conversation_background);
        backgroundImage = (ImageView) rootView.findViewById(R.id.background_image);
        backButtonLayout = (RelativeLayout) rootView.findViewById(R.id.back_button_layout);
        keyboardLayout = (LinearLayout) rootView.findViewById(R.id.keyboard_layout);
        groupMembersLayout = (LinearLayout) rootView.findViewById(R.id.group_members_layout);
        groupMembersText = (TextView) rootView.findViewById(R.id.group_members);
        dropdownMenu = (LinearLayout) rootView.findViewById(R.id.dropdown_chat_menu);
        addNewContactText = (TextView) rootView.findViewById(R.id.add_new_contact);
        addParticipantText = (TextView) rootView.findViewById(R.id.add_participant);

        addStickersGroupButton.setOnClickListener(stickersClickListener);
        recordButton.setTouchListener(recordTouchListener);

        emoticonButton = (Button) rootView.findViewById(R.id.layout_visible);
        tabLayout = (LinearLayout) rootView.findViewById(R.id.tab_id);
        tabHost = (TabHost) rootView.findViewById(R.id.tabhost);
        tabWidget = (TabWidget) tabHost.findViewById(android.R.id.tabs);
        stickerPager = (ViewPager) rootView.findViewById(R.id.pager);

        stickerScroll = (HorizontalScrollView) rootView.findViewById(R.id.sticker_horizontal_scroll);
        // Long-press context menus are registered on the container that holds the child list
        // fragment.
        registerForContextMenu(rootView.findViewById(R.id.conversationLinear2));

        if (stickersEnabled) {
            stickersSettingsButton.setVisibility(View.VISIBLE);
        } else {
            stickersSettingsButton.setVisibility(View.GONE);
        }
        stickersSettingsButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                loadSearchResults().getStickerBuckets();
                if (stickersEnabled) {
                    Intent intent = new Intent(getActivity(), DragNDropListActivity.class);
                    getActivity().startActivity(intent);
                }
            }
        });
        if (CallSession.hasActiveSession()) {
            sendButton.setVisibility(View.VISIBLE);
            voiceButton.setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * The panel timer is cancelled here, so a pending show task does not run after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (visibilityTimer != null) {
            visibilityTimer.cancel();
            visibilityTimer = null;
        }
    }

    /**
     * Unregisters before super so the activity reference is still valid.
     */
    @Override
    public void onDestroyView() {
        unregisterReceivers();
        super.onDestroyView();
    }

    /**
     * Clears the background drawable's callback and bitmap, cancels the typing timer and dismisses
     * any dialog registered with the application.
     */
    @Override
    public void onDetach() {
        if (backgroundImage != null) {
            backgroundImage.getDrawable().setCallback(null);
            backgroundImage.setImageBitmap(null);
            backgroundImage = null;
        }
        super.onDetach();
        if (typingTimer != null) {
            typingTimer.cancel();
            typingTimer = null;
        }

        ZangiApplication.dismissCurrentDialog();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.d(LOG_TAG, "!!!!!!!!LOW MEMORY!!!!!!!!");
    }

    /**
     * Cancels the read timer and collapses all panels, which also stops any recording in progress.
     * It clears the sticker tabs, sends typing false and stops audio playback, so nothing keeps
     * running after the screen leaves.
     */
    @Override
    public void onPause() {
        chatReadTimer.cancel();
        chatReadTimer = null;
        if (tabLayout.isShown()) {
            emoticonButton.setBackgroundResource(R.drawable.emotions_functional);
            tabLayout.setVisibility(View.GONE);
        }

        if (fileTransferLayout.isShown()) {
            hideFileTransferPanel();
            fileTransferLayout.setVisibility(View.GONE);
        }
        if (voiceRecordingLayout.isShown()) {
            hideVoicePanel();

            getActivity().getWindow().setSoftInputMode(16);
        }
        clearTabs();
        chatListFragment.getListView().clearDisappearingChildren();
        getMessageService().sendTyping(false);
        recordButton.setMediaRecorder(null);
        audioRecorder.stopPlayback();
        super.onPause();
    }

    /**
     * Restores the chat as the service's current chat and resets every panel to hidden. It hides
     * the top bar in a video call, then marks the chat read, reloads presence and rebuilds the
     * sticker tabs.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.d(LOG_TAG, "onResume!!!!!");
        if (currentChat != null && currentChat.getJid() != null) {
            getMessageService().setCurrentChat(currentChat);
        }
        ((LinearLayout) emoticonButton.getParent()).setVisibility(View.VISIBLE);
        if (currentChat != null && currentChat.getNumber() != null && currentChat.isStarted()) {
            ((LinearLayout) emoticonButton.getParent()).setVisibility(View.GONE);
            addContactButton.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
        }
        tabLayout.setVisibility(View.GONE);
        fileTransferLayout.setVisibility(View.GONE);
        voiceRecordingLayout.setVisibility(View.GONE);
        listLayout.setVisibility(View.GONE);
        if (isInVideoCall()) {
            backButtonLayout.setVisibility(View.INVISIBLE);
            topLayout.setVisibility(View.GONE);
        } else {
            topLayout.setVisibility(View.VISIBLE);
        }

        // Full-screen video forces portrait. Otherwise a portrait lock left by an earlier pass is
        // released to unspecified.
        if (VideoCallScreen.isFullScreenVideo) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }

        // Marks the chat read, hides its notification and refreshes the tab badge one second after
        // resuming. This is skipped while a calling activity is open and the video is not full
        // screen.
        chatReadTimer = new NamedTimer("Chat read timer");
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                Logger.d(LOG_TAG, "!!!!!CallingFragmentActivity.chatScreenButtonsState=" + CallingFragmentActivity.chatScreenButtonsState);
                if ((VideoCallScreen.isFullScreenVideo || CallingFragmentActivity.sInstance == null) && currentChat != null) {
                    getContactService().markChatRead(currentChat.getJid());
                    getAppInstance().hideNotification(currentChat.getJid());
                    getActivity().sendBroadcast(new Intent("com.zalrebex.wizzy.ScreenTabSms.badge"));
                }

            }
        };
        chatReadTimer.schedule(task, 1000);
        // A new conversation reopens the number search; an existing one gets the keyboard and a
        // presence request.
        if (currentChat != null && currentChat.isNewConversation()) {
            openNewConversationSearch();
        } else {
            restartKeyboard(messageInput);
            getMessageService().requestCurrentUserStatus();
        }
        markChatAsRead(currentChat);
        setupStickerTabs();
    }

    /**
     * Order matters here: the adapter must exist before initChat fills it, panelHeight before the
     * voice panel is sized, and the search adapter before registerReceivers connects handlers that
     * use it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String path = getContactService().getSetting("DEFAULT_BACKGROUND_PATH",
                NotificationEngine.getInstance2().getConfigurationService().getString("DEFAULT_BACKGROUND_PATH", "a002.jpg"));
        imageLoader.loadImage(path, backgroundImage, R.drawable.defolt_gray_color_chat_bg);
        avatarLoader = new AvatarImageLoader(getActivity(), 50, R.drawable.chat_default_avatar);

        setupConversationAdapter();

        initChat();

        // panelHeight starts at 0, so the first pass always reads the stored value, with 300 as
        // the default.
        if (panelHeight < 105) {
            panelHeight = getNavigator().getInt(AppConstants.PANEL_HEIGHT_KEY, 300);
        }

        LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, panelHeight);
        voiceRecordingLayout.setLayoutParams(params);

        setupClickListeners();
        // Starts the search fragment with an empty result list and selection mode, so picks go to
        // contactClickListener.
        searchContactAdapter = new SearchContactAdapter(null, getActivity());
        contactListFragment = new ContactListFragment();
        contactListFragment.setShowAll(true);

        contactListFragment.setAdapter(searchContactAdapter);
        searchContactAdapter.setListFragment(contactListFragment);
        contactListFragment.setItemClickListener(contactClickListener);
        contactListFragment.setListAdapter(searchContactAdapter);
        searchContacts = new ArrayList<ZangiContact>();

        searchContactAdapter.update(searchContacts);
        contactListFragment.setSelectionMode(true);
        registerReceivers();
        v.a("Start chat", x.Info);

    }

    /**
     * Loads the service's current chat into the screen. With no chat it shows an empty
     * new-conversation search. A session that is not valid is rebuilt through openChat, which
     * calls back into this method. A valid chat gets its header, its first 50 messages and read
     * marking.
     */
    public void initChat() {
        ZangiContact contact = null;
        if (ChatSubActivity.sInstance != null) {
            ChatSubActivity.sInstance.finish();
        }

        currentChat = getMessageService().getCurrentChat();
        if (currentChat == null) {
            currentChat = new ChatSession();

            currentChat.setEmpty(true);
            currentChat.setActive(false);
            conversationAdapter.setItems(null);
            numberStatus = null;

            numberInput.setText("");
            messageInput.setText("");
            openNewConversationSearch();
        } else {

            // openChat builds a fresh session for the same number and calls initChat itself, so
            // this pass ends here.
            if (!currentChat.isValid()) {
                openChat(currentChat.getNumber(), (ZangiContact) null);

                return;
            }

            // Computes numberStatus only when it is still unset, so the send paths can check it.
            if (numberStatus == null) {
                normalizeNumber(currentChat.getNumber());
            }

            contact = getCallService().getContactByNumber(currentChat.getNumber());
            Logger.d(LOG_TAG, "!!!!!intiChat with" + currentChat.getJid());
            newMessageTitle.setVisibility(View.GONE);
            titleText.setVisibility(View.VISIBLE);

            if (contact != null) {
                titleText.setText(contact.getName());
                currentChat.setExtId(contact.getExtId());
            } else
                titleText.setText(currentChat.getDisplayName());

            statusText.setText("");

            conversationAdapter.setZangiChat(currentChat);
            conversationAdapter.setDisplayName(currentChat.getDisplayName());

            contactListFragment = null;

            conversationAdapter.setItems(getContactService().getMessages(currentChat.getJid(), 50, 0));

            // Reading is not recorded while a video call shows the chat.
            if (!isInVideoCall()) {
                getContactService().markChatRead(currentChat.getJid());
                getAppInstance().hideNotification(currentChat.getJid());
                if (getActivity() != null) {
                    getActivity().sendBroadcast(new Intent("com.zalrebex.wizzy.ScreenTabSms.badge"));
                }
            }

        }

        // Add-contact is offered only for a one-to-one chat with an unknown number that is neither
        // new nor started.
        if (contact != null || currentChat.isGroup() || currentChat.isNewConversation() || currentChat.isStarted()) {
            addContactButton.setVisibility(View.GONE);
        } else {
            addContactButton.setVisibility(View.VISIBLE);
        }
        // A new conversation shows the number input with its watcher, focus and click handlers.
        // Clicking the input closes any open panel. An existing chat shows the header and puts
        // focus on the message input.
        if (currentChat.isNewConversation()) {
            newConversationTop.setVisibility(View.VISIBLE);
            headerLayout.setVisibility(View.GONE);
            callButton.setVisibility(View.GONE);
            titleText.setVisibility(View.GONE);
            newMessageTitle.setVisibility(View.VISIBLE);
            numberInput.requestFocus();

            numberInput.addTextChangedListener(numberWatcher);
            numberInput.setOnFocusChangeListener(numberFocusListener);
            numberInput.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (tabLayout.isShown()) {
                        emoticonButton.setBackgroundResource(R.drawable.emotions_functional);
                        tabLayout.setVisibility(View.GONE);
                    }
                    if (fileTransferLayout.isShown()) {
                        fileTransferLayout.setVisibility(View.GONE);
                    }
                    if (voiceRecordingLayout.isShown()) {
                        hideVoicePanel();
                    }
                }
            });
        } else {
            messageInput.requestFocus();

            voiceRecordingLayout.setVisibility(View.GONE);
            headerLayout.setVisibility(View.VISIBLE);
            newConversationTop.setVisibility(View.GONE);
            messageInput.requestFocus();

        }
    }
}
