/*
 * Shows incoming chat messages one at a time in a small dialog, with replies by text, smileys or a
 * hold-to-record voice note, plus actions to call the sender or open the full chat. onCreateView
 * looks up the message named in the activity's intent, loads that sender's messages, renders the
 * message through showMessage and starts a 10-second auto-close timer. The fields message,
 * messages, currentPosition and quickChatTimer are shared by every handler; most handlers cancel
 * the timer and call markSeen before acting, so the dialog stays open once touched. Broadcast
 * receivers are registered in onResume and unregistered in onPause.
 */
package com.zalrebex.wizzy.screens.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.analytics.logging.EventLogger;
import com.analytics.logging.LogLevel;
import com.zalrebex.wizzy.NavigationManagerActivity;
import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.ZangiMainApplication;
import com.zalrebex.wizzy.adapter.QuickChatSmileAdapter;
import com.zalrebex.wizzy.extended.ProgressRecorder;
import com.zalrebex.wizzy.model.CountLabel;
import com.zalrebex.wizzy.model.EmojiImageGetter;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.wizzy.screens.CallingFragmentActivity;
import com.zalrebex.wizzy.screens.imageloader.AssetStickerLoader;
import com.zalrebex.wizzy.screens.imageloader.ContactImageWorker;
import com.zalrebex.wizzy.screens.imageloader.ImageWorker;
import com.zalrebex.wizzy.screens.imageloader.MessageStickerLoader;
import com.zalrebex.wizzy.text.BitmapUtils;
import com.zalrebex.wizzy.text.DateTimeUtils;
import com.zalrebex.wizzy.text.SmallSmileList;
import com.zalrebex.wizzy.text.SmileyParser;
import com.zalrebex.wizzy.voice.VoiceMessageController;
import com.zalrebex.wizzy.navigation.VoiceMessageManager.RecordState;
import com.zalrebex.zangi.EngineManager;
import com.zalrebex.zangi.core.services.StickerService;
import com.zalrebex.zangi.core.connection.keepalive.MessagingService;
import com.zalrebex.zangi.core.connection.keepalive.StoragePaths;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NamedTimer;
import com.zalrebex.zangi.core.utils.PhoneNumberUtils;
import com.zalrebex.zangi.core.utils.StringUtils;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;
import com.zalrebex.zangi.core.signal.CallSession;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/**
 * Service accessors such as getContactService, getMessageService, getCallService and getNavigator,
 * plus hideKeyboard, are inherited and are used without qualification throughout.
 */
public class QuickChatFragment extends BaseCallFragment {

    /**
     * Used both as the logging tag and as the value passed to setPendingNumber in the constructor.
     */
    private final static String TAG = QuickChatFragment.class.getCanonicalName();

    /**
     * Created in onCreateView and used by showMessage to load the sender's avatar by external id.
     */
    private ContactImageWorker avatarLoader = null;

    private ImageView contactAvatar;
    private TextView contactNameText;
    private ImageView closeDialogButton;
    private ImageView callButtonFromDialog;
    /**
     * Set once in onCreateView from the network service. showMessage does its own lookup per
     * message and does not read this field.
     */
    private ZangiContact contact;

    private QuickChatSmileAdapter smileAdapter;
    private GridView smileGrid;

    private EditText messageInput;
    private Button sendButton;
    private ImageView prevButton;
    private ImageView nextButton;
    private View rootView;

    /**
     * The message currently on screen. Only showMessage replaces it, and only when its guard
     * passes. Every action (reply, call, seen report) targets its getFrom().
     */
    private ZangiMessage message;

    /**
     * Auto-close timer. Null means cancelled, and showMessage only re-arms it while it is
     * non-null, so after the first interaction the dialog no longer closes by itself.
     */
    private NamedTimer quickChatTimer;
    /**
     * Created lazily by the text watcher on the first text change, repeats every 5 seconds, and is
     * cancelled in onDetach.
     */
    private NamedTimer typingTimer;

    private LinearLayout editTextLayout;

    /**
     * Used for playback of incoming voice notes. Assigned in onCreateView from the same
     * getSoundHelper() call that fills voiceRecorder in the constructor.
     */
    private VoiceMessageController voiceMessageController;
    private SeekBar playerSeekBar;
    private LinearLayout voiceRecordingLayout;
    private Button sendVoiceButton;
    private TextView incomingVoiceDuration;
    private TextView messageIncomingDate;
    private ImageView playButtonQuickMessage;

    /**
     * The three receivers are rebuilt on every registerReceivers call, so each onResume/onPause
     * pair registers and unregisters the same objects.
     */
    private BroadcastReceiver downloadReceiver;
    private BroadcastReceiver voiceMessageReceiver;
    private BroadcastReceiver downloadFileMessageReceiver;

    /**
     * Loads bundled sticker images and reports their heights; used for bucket ids 0 and 1000–1999.
     */
    private AssetStickerLoader stickerCache;
    /**
     * Loads stickers whose bucket id is 2000 or more.
     */
    private MessageStickerLoader stickerDownloader;
    /**
     * Looks up a sticker's bucket id from the message's msgInfo.
     */
    private StickerService stickerSizeService;


    /**
     * Starts empty and is replaced in onCreateView by the sender's message list. addMessage
     * appends to it.
     */
    private List<ZangiMessage> messages = new ArrayList<ZangiMessage>();

    /**
     * Index of the displayed message in messages. prev/next change it without a bounds check,
     * relying on showMessage hiding the button that would leave the range.
     */
    private int currentPosition;

    private LinearLayout incomingMessageLayout;
    private ProgressRecorder recordButton;
    /**
     * Records outgoing voice notes for recordTouchListener.
     */
    private VoiceMessageController voiceRecorder;

    private TextView textMessage;
    private RelativeLayout fileMessageLayout;
    private ImageView fileMessageSticker;
    private ImageView fileMessageImage;
    private ImageView messageMapImage;
    private ImageWorker imageLoader;
    private ImageView voicePlayButton;

    /**
     * Runs before the fragment is attached, so the notification engine singleton and its sticker
     * and sound services must already exist.
     */
    public QuickChatFragment() {
        super.setPendingNumber(TAG);
        setCurrentScreen(ScreenType.ZNAGI_MESSAGE_DIALOG);
        stickerSizeService = NotificationEngine.getInstance().getStickerService();
        voiceRecorder = ((NotificationEngine) NotificationEngine.getInstance()).getSoundHelper();
    }

    /**
     * Marks the chat read, asks the SMS tab to refresh its badge, and removes the sender's
     * notification. The seen receipt is sent only when the current message is not yet flagged, so
     * the repeated calls from nearly every handler send it once per displayed message.
     */
    private void markSeen() {
        Logger.debug(TAG, "!!!!!stopSuicideTimer()" + message.getFrom());
        getContactService().markChatRead(message.getFrom());
        getActivity().getApplicationContext().sendBroadcast(new Intent("com.zalrebex.wizzy.ScreenTabSms.badge"));
        getAppInstance().hideNotification(message.getFrom());
        if (!message.isSeenDelivered()) {
            message.setSeenDelivered(true);
            getMessageService().markChatSeen(message.getFrom(), false, true);
        }
    }

    /**
     * Reports the chat as seen before closing, so dismissing the dialog still clears the badge and
     * notification.
     */
    private View.OnClickListener closeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            markSeen();
            getActivity().finish();
        }
    };

    /**
     * Opens the full conversation for the current sender. A sender starting with the checked
     * prefix is used whole; any other sender is reduced to its username. The contact's name is
     * used when found, otherwise the number doubles as the name.
     */
    private View.OnClickListener messageClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            markSeen();
            String number = "";
            if (message.getFrom().startsWith("wizzy")) {
                number = message.getFrom();
            } else {
                number = PhoneNumberUtils.extractUsername(message.getFrom());
            }

            ZangiContact contact = getCallService().getContactByNumber(number);
            MsgNotification notification = new MsgNotification();
            notification.setJid(message.getFrom());
            if (contact != null) {
                notification.setName(contact.getName());
                notification.setNumber(number);
            } else {
                notification.setName(number);
                notification.setNumber(number);
            }
            openNavigation(notification);
        }
    };

    /**
     * Whitespace-only input is ignored and leaves the dialog open. Otherwise the trimmed text goes
     * to the current sender and the dialog closes.
     */
    private View.OnClickListener sendClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (messageInput.getText().toString().trim().length() > 0) {
                message.setUnread(false);
                getMessageService().sendMessage(getMessageService().createTextMessage(message.getFrom(), messageInput.getText().toString().trim(), false));
                markSeen();
                getActivity().finish();
            }
        }
    };

    /**
     * Toggles the recording panel between GONE and VISIBLE. The keyboard is hidden first so the
     * panel is not covered.
     */
    private View.OnClickListener sendVoiceClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            cancelQuickChatTimer();
            hideKeyboard(messageInput);
            if (voiceRecordingLayout.getVisibility() == View.GONE) {
                voiceRecordingLayout.setVisibility(View.VISIBLE);
            } else {
                voiceRecordingLayout.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Plays the locally stored voice file named after the message id. A failed play is only logged
     * and the dialog stays open.
     */
    private View.OnClickListener playVoiceClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            message.setUnread(false);
            cancelQuickChatTimer();
            markSeen();
            // The path is VOICE_DIR followed by msgId and ".m4a"; downloads must save under the
            // same name.
            File file = new File(StoragePaths.VOICE_DIR + message.getMsgId() + ".m4a");
            try {
                voiceMessageController.play(file.getAbsolutePath(), message.getMsgId(), playerSeekBar);
            } catch (IOException e) {
                Logger.error(TAG, e.getMessage());
            }
        }

    };

    /**
     * Playback is stopped before switching so audio from the old message does not keep playing
     * under the new one.
     */
    private View.OnClickListener prevClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            voiceMessageController.stopPlayback();
            cancelQuickChatTimer();
            markSeen();
            // Safe only because prevButton is INVISIBLE at position 0, as set at the end of
            // showMessage.
            currentPosition--;
            showMessage(messages.get(currentPosition));
        }
    };

    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            voiceMessageController.stopPlayback();
            cancelQuickChatTimer();
            markSeen();
            // Safe only because nextButton is INVISIBLE at the last index, as set at the end of
            // showMessage.
            currentPosition++;
            showMessage(messages.get(currentPosition));
        }
    };

    // Closes the dialog when the quick chat timer fires
    private TimerTask createFinishTask() {
        // A new task is built for each schedule because a java.util.TimerTask cannot be scheduled
        // twice. run executes on the timer's thread.
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                getActivity().finish();
            }
        };
        return task;
    }

    /**
     * Returns false so the EditText's own long-press handling, such as the text selection menu,
     * still runs.
     */
    private View.OnLongClickListener inputLongClickListener = new View.OnLongClickListener() {
        public boolean onLongClick(View v) {
            cancelQuickChatTimer();
            markSeen();
            if (voiceRecordingLayout.getVisibility() == View.VISIBLE) {
                voiceRecordingLayout.setVisibility(View.GONE);
            }
            return false;
        }
    };

    /**
     * Tapping into the input counts as engagement, so the auto-close timer stops and the recording
     * panel closes to make room for typing.
     */
    private View.OnClickListener inputClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            cancelQuickChatTimer();
            markSeen();
            if (voiceRecordingLayout.getVisibility() == View.VISIBLE) {
                voiceRecordingLayout.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Casts the current message to ZangiMessageFile. showMessage calls this only for the two
     * thumbnail types, 1 and 2.
     */
    private Bitmap loadThumbnail() {
        Bitmap media = ((ZangiMessageFile) message).getThumbnail(ZangiMainApplication.getContext());
        if (media == null) {
            return null;
        }
        return media;
    }

    /**
     * Nulling the field matters because showMessage checks for null to decide whether to re-arm
     * the timer.
     */
    private void cancelQuickChatTimer() {
        if (quickChatTimer != null) {
            quickChatTimer.cancel();
            quickChatTimer = null;
        }
    }

    /**
     * Dials "+" followed by the sender's username through the hosting QuickChatActivity, then
     * closes the dialog.
     */
    private View.OnClickListener callClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            markSeen();
            ((QuickChatActivity) getActivity()).makeCall("+" + PhoneNumberUtils.extractUsername(message.getFrom()));
            getActivity().finish();
        }
    };

    /**
     * Appends a smiley as an ImageSpan over its label text, so the input holds the label while
     * showing the picture.
     */
    private AdapterView.OnItemClickListener smileItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> listview, View v, int position, long id) {
            cancelQuickChatTimer();
            markSeen();
            CountLabel item = (CountLabel) smileAdapter.getItem(position);
            SpannableString ss = new SpannableString(item.getLabel());
            // CountLabel.getCount() holds the drawable resource id for the smiley.
            Drawable d = getResources().getDrawable(item.getCount());
            // The size is scaled to two thirds with integer division first. A 48-pixel minimum
            // gives 48/3=16, then 32; a 50-pixel one also gives 32.
            int width = d.getMinimumWidth() / 3 * 2;
            int height = d.getMinimumHeight() / 3 * 2;
            d.setBounds(0, 0, width, height);
            ImageSpan span = new ImageSpan(d, item.getLabel(), ImageSpan.ALIGN_BOTTOM);
            ss.setSpan(span, 0, item.getLabel().length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            messageInput.append(ss);
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {
        // Time of the last keystroke, or -1 when no typing-start has been sent since the last
        // stop. Guarded by the fragment's monitor because the typing timer thread also reads and
        // resets it.
        long lastTypingTime = -1;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (voiceRecordingLayout.getVisibility() == View.VISIBLE) {
                voiceRecordingLayout.setVisibility(View.GONE);
            }
            // When the text is cleared during an active call session, neither button is changed,
            // so the send button stays visible.
            if (s.length() > 0) {
                sendButton.setVisibility(View.VISIBLE);
                sendVoiceButton.setVisibility(View.GONE);
            } else if (!CallSession.hasActiveSession()) {
                sendButton.setVisibility(View.GONE);
                sendVoiceButton.setVisibility(View.VISIBLE);
            }

            // Typing notifications are sent only when the SHOW_TYPING preference is on; the
            // default is true.
            if (getContactService().getBoolean("SHOW_TYPING", true)) {
                if (messageInput.getText().toString().length() > 0) {
                    synchronized (QuickChatFragment.this) {
                        // Only the first keystroke after idle sends typing-start. Later keystrokes
                        // just refresh the timestamp that the timer checks.
                        if (lastTypingTime < 0) {
                            getMessageService().setCurrentJid(message.getFrom());
                            getMessageService().sendTyping(true);
                        }
                        lastTypingTime = System.currentTimeMillis();
                    }
                }
                // One repeating check, first run after 5 seconds and then every 5 seconds.
                // Typing-stop is sent once 5 seconds pass with no keystroke. Example: a key at
                // t=1s is seen at t=5s as 4 seconds idle, so the stop goes out at the t=10s tick.
                // A stop therefore arrives 5 to 10 seconds after the last key.
                if (typingTimer == null) {
                    typingTimer = new NamedTimer("Typing timer");
                    // typing end timer 5 seconds
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            synchronized (QuickChatFragment.this) {
                                if (lastTypingTime > 0 && (System.currentTimeMillis() - lastTypingTime >= 5000)) {
                                    getMessageService().setCurrentJid(message.getFrom());
                                    getMessageService().sendTyping(false);
                                    lastTypingTime = -1;
                                }
                            }
                        }
                    };
                    typingTimer.schedule(task, 5000, 5000);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Called from every onResume. onPause unregisters the same three fields, so the two calls must
     * stay paired.
     */
    private void registerReceivers() {
        downloadReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Re-renders the current message when its media download completes. Ids of other
                // messages, and empty or missing ids, are ignored.
                boolean complite = intent.getBooleanExtra("download_complite", false);
                if (complite) {
                    String msgId = intent.getStringExtra("msg_id");
                    if (msgId != null && msgId.length() > 0) {
                        if (message.getMsgId().equals(msgId)) {
                            showMessage(message);
                        }
                    }
                }
            }
        };

        getActivity().registerReceiver(downloadReceiver, new IntentFilter(AppConstants.MEDIA_DOWNLOAD));
        voiceMessageReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.info(TAG, "voiceMsgUpdateResiver");
                // A missing extra counts as playing and shows the stop icon. The elapsed time
                // label is refreshed on every update either way.
                boolean isPlay = intent.getBooleanExtra("com.zalrebex.wizzy.VOICE_MSG_PLAY_STATE", true);
                if (isPlay) {
                    voicePlayButton.setBackgroundResource(R.drawable.vois_msg_stop);
                } else {
                    voicePlayButton.setBackgroundResource(R.drawable.vois_msg_play);
                }
                incomingVoiceDuration.setText(voiceMessageController.getPlayTime());
            }
        };
        getActivity().registerReceiver(voiceMessageReceiver, new IntentFilter("com.zalrebex.wizzy.VOICE_MSG_UPDATE"));
        downloadFileMessageReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the state and message id are passed on.
                MessagingService.DownloadState state = (MessagingService.DownloadState) intent.getSerializableExtra("com.zalrebex.wizzy.DOWNLOAD_FILE_MESSAGE_STATE");
                int progress = intent.getIntExtra("com.zalrebex.wizzy.DOWNLOAD_FILE_MESSAGE_PROGRESS", -1);
                String id = intent.getStringExtra("com.zalrebex.wizzy.MESSAGE_ID");
                onDownloadStateChanged(state, id);
            }
        };
        getActivity().registerReceiver(downloadFileMessageReceiver, new IntentFilter("com.zalrebex.wizzy.DOWNLOAD_FILE_MESSAGE "));

    }

    /**
     * Only FINISHED is acted on. Every list entry with the id is marked STATUS_SERVER_DELIVERED,
     * and the last one found is rendered, still subject to showMessage's sender/timer guard.
     */
    private void onDownloadStateChanged(MessagingService.DownloadState state, String id) {
        switch (state) {
            case FINISHED:
                ZangiMessage m = null;
                for (int i = 0; i < messages.size(); i++) {
                    if (messages.get(i).getMsgId().equals(id)) {
                        m = messages.get(i);
                        messages.get(i).setStatus(ZangiMessage.STATUS_SERVER_DELIVERED);
                    }
                }
                if (m != null) {
                    showMessage(m);
                }
                break;
        }
    }

    /**
     * Starts the navigation activity from the application context, which requires
     * FLAG_ACTIVITY_NEW_TASK. This dialog is not finished here.
     */
    private void openNavigation(MsgNotification msg) {
        markSeen();
        Intent intent = new Intent(ZangiMainApplication.getContext(), NavigationManagerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppConstants.VIEW_TYPE, 4);
        intent.putExtra(AppConstants.MSG_NOTIFICATION, msg);
        ZangiMainApplication.getContext().startActivity(intent);
    }

    private boolean fileExists(String path) {
        File f = new File(path);
        return f.exists();
    }

    /**
     * Builds an outgoing audio message to the current sender, or to the group, as reported by
     * isGroup. The duration in seconds is written to both msg and msgInfo, and the id is "msgId"
     * followed by mesId, which the caller sets to the current time in milliseconds.
     */
    private void sendVoiceMessage(String filePath, int duration, String mesId) {
        ZangiMessageFile fileMsg = new ZangiMessageFile();
        fileMsg.setTo(message.getFrom());
        fileMsg.setChat(message.getFrom());
        fileMsg.setIncoming(false);
        fileMsg.setGroup(message.isGroup());
        fileMsg.setFilePath(filePath);
        fileMsg.setTime(System.currentTimeMillis());
        fileMsg.setMsg(String.valueOf(duration));
        fileMsg.setMsgInfo(String.valueOf(duration));
        fileMsg.setMsgId("msgId" + mesId);
        fileMsg.setMsgTypeByInt(4);
        getMessageService().sendAudioFile(fileMsg);
        EventLogger.log("Send file", LogLevel.Info);
    }

    /**
     * Disabled views are shown at half opacity, so the state is visible as well as enforced.
     */
    private void setEnabledWithAlpha(View view, boolean enabled) {
        if (enabled) {
            view.setAlpha(1f);
            view.setEnabled(true);
        } else {
            view.setAlpha(0.5f);
            view.setEnabled(false);
        }
    }

    /**
     * Hold-to-record voice notes. DOWN starts a recording only when the button reports record
     * mode. UP stops it and either locks the button briefly, discards the file or sends it.
     * Returning true consumes every event, so the UP for a started recording always reaches this
     * listener.
     */
    private View.OnTouchListener recordTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (recordButton.isRecord()) {
                        isRecording = true;
                        // Orientation is locked to the current one during recording, so a rotation
                        // does not recreate the activity mid-recording. It is released at the end
                        // of the UP branch.
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        } else {
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        }
                        voiceRecorder.startRecording();
                        recordButton.startRecord();
                        recordButton.setMediaRecorder(voiceRecorder.getRecorder());
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (isRecording) {
                        recordButton.stopRecord();
                        voiceRecorder.stopRecording();
                        isRecording = false;
                        int duration = voiceRecorder.getDuration(voiceRecorder.getRecordPath());
                        // Recordings shorter than 700 ms lock the record button for a second
                        if (duration < 700) {
                            recordTimer = new NamedTimer("record timer");
                            TimerTask task = new TimerTask() {

                                @Override
                                public void run() {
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
                            // When the button has left record mode by the time of release, the
                            // recording is discarded instead of sent.
                            if (((ProgressRecorder) v).isRecord()) {
                                int dur = (int) BitmapUtils.toSeconds(duration);
                                // A length under one second or a missing file deletes the
                                // recording. Otherwise it is sent and the dialog closes.
                                if (dur < 1 || fileExists(voiceRecorder.getRecordPath()) == false) {
                                    voiceRecorder.deleteFile(voiceRecorder.getRecordPath());
                                } else {
                                    sendVoiceMessage(voiceRecorder.getRecordPath(), dur, System.currentTimeMillis() + "");
                                    getActivity().finish();
                                }
                            } else {
                                if (voiceRecorder.getRecordPath() != null) voiceRecorder.deleteFile(voiceRecorder.getRecordPath());
                            }
                        }
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    recordButton.moveStateDrawing();
                    break;
                default:
                    break;
            }
            return true;

        }
    };

    /**
     * One-shot unlock timer, replaced on each too-short recording.
     */
    private NamedTimer recordTimer;

    /**
     * True only between a DOWN that actually started recording and the matching UP, so an UP
     * without a recording does nothing.
     */
    boolean isRecording = false;

    /**
     * The new message becomes the last entry and the current position, then is shown under the
     * same guard as any other. If the guard drops it, the list and position stay as they were.
     */
    public void addMessage(ZangiMessage message) {
        // The active chat is set before the guard runs, so it changes even when the new message is
        // then dropped.
        getNavigator().setValue(AppConstants.ACTIVE_CHAT, message.getFrom());
        messages.add(message);
        Logger.debug("ZANGI_MESSAGE_DIALOG", "MESSAGE ======= " + message.getMsg());
        Logger.debug("ZANGI_MESSAGE_DIALOG", "POSITION ======= " + messages.size());
        int previousPosition = currentPosition;
        currentPosition = messages.size() - 1;
        showMessage(message);
        // An identity check tells whether showMessage accepted the message, since only then is
        // this.message replaced by it.
        if (this.message != message) {
            messages.remove(messages.size() - 1);
            currentPosition = previousPosition;
        }
    }

    /**
     * Guard: while the auto-close timer runs, a message from any sender is accepted and the
     * 10-second countdown restarts. Once the timer is cancelled, only messages from the current
     * sender are accepted, and any other sender returns before any view changes, so a dialog the
     * user is interacting with does not switch conversations.
     */
    private void showMessage(ZangiMessage message) {
        if (voiceMessageController.getPlayState().equals(RecordState.IN_PLAY)) {
            voiceMessageController.stopPlayback();
        }
        if (quickChatTimer != null || message.getFrom().equals(this.message.getFrom())) {
            if (quickChatTimer != null) {
                cancelQuickChatTimer();
                quickChatTimer = new NamedTimer("QUICK CHAT FRAGMENT");
                quickChatTimer.schedule(createFinishTask(), 10000);
            }
        } else {
            return;
        }
        this.message = message;
        // Every content view is hidden first, so exactly one type-specific view ends up visible.
        // An unknown type ordinal leaves them all hidden.
        textMessage.setVisibility(View.GONE);
        fileMessageLayout.setVisibility(View.GONE);
        playButtonQuickMessage.setVisibility(View.GONE);
        messageMapImage.setVisibility(View.GONE);
        fileMessageSticker.setVisibility(View.GONE);
        incomingMessageLayout.setVisibility(View.GONE);
        switch (message.getMsgTypeOrdinal()) {
            case 0:
                textMessage.setVisibility(View.VISIBLE);
                // Smiley codes become HTML image tags rendered by EmojiImageGetter. A null result
                // shows empty text.
                String smile = SmileyParser.toHtml(message.getMsg());
                textMessage.setText(smile == null ? StringUtils.emptyString() : Html.fromHtml(smile, new EmojiImageGetter(ZangiMainApplication.getContext().getResources(), false), null));
                break;
            case 1:
                fileMessageLayout.setVisibility(View.VISIBLE);
                Bitmap image = loadThumbnail();
                if (image != null) {
                    fileMessageImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    fileMessageImage.setImageBitmap(image);
                }
                break;
            case 2:
                fileMessageLayout.setVisibility(View.VISIBLE);
                // Same thumbnail view as type 1, with a play overlay shown on top.
                playButtonQuickMessage.setVisibility(View.VISIBLE);
                Bitmap video = loadThumbnail();
                if (video != null) {
                    fileMessageImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    fileMessageImage.setImageBitmap(video);
                }
                break;
            case 3:
                messageMapImage.setVisibility(View.VISIBLE);
                // Loads the png stored under IMAGE_DIR by message id, showing the map drawable
                // until it loads.
                imageLoader.loadImage(StoragePaths.IMAGE_DIR + message.getMsgId() + ".png", messageMapImage, R.drawable.map);
                break;
            case 4:
                fileMessageLayout.setVisibility(View.GONE);
                incomingMessageLayout.setVisibility(View.VISIBLE);
                if (voiceMessageController.getPlayState().equals(RecordState.IN_PLAY)) {
                    voicePlayButton.setBackgroundResource(R.drawable.vois_msg_stop);
                } else {
                    voicePlayButton.setBackgroundResource(R.drawable.vois_msg_play);
                }
                boolean mviewEnabled = false;
                if (voiceMessageController.getState().equals(RecordState.READY)) {
                    mviewEnabled = true;
                }
                setEnabledWithAlpha(voicePlayButton, mviewEnabled);
                // Status overrides the readiness check. Failed messages stay tappable with the
                // resend icon, unsent ones are disabled, and all others are enabled only when the
                // controller state is READY.
                if (this.message.getMsgStatus() == ZangiMessage.STATUS_FAILED) {
                    setEnabledWithAlpha(voicePlayButton, true);
                    voicePlayButton.setBackgroundResource(R.drawable.vois_msg_resend);
                } else if (this.message.getMsgStatus() == ZangiMessage.STATUS_NOT_SENT) {
                    setEnabledWithAlpha(voicePlayButton, false);
                } else {
                    boolean enabled = false;
                    if (voiceMessageController.getState().equals(RecordState.READY)) {
                        enabled = true;
                    }
                    setEnabledWithAlpha(voicePlayButton, enabled);
                }
                // msg holds the duration in seconds. A single digit is zero-padded: "7" gives
                // "0:07" and "42" gives "0:42".
                if (this.message.getMsg() != null && this.message.getMsg().length() == 1) {
                    incomingVoiceDuration.setText("0:0" + this.message.getMsg());
                } else {
                    incomingVoiceDuration.setText("0:" + this.message.getMsg());
                }
                messageIncomingDate.setText(DateTimeUtils.formatTimeOfDay(this.message.getTime(), getActivity().getApplicationContext()));
                // The play handler is attached here, so the voice button responds only after a
                // voice message has been shown.
                voicePlayButton.setOnClickListener(playVoiceClickListener);
                incomingVoiceDuration.setOnClickListener(messageClickListener);
                break;
            case 5:
                fileMessageSticker.setVisibility(View.VISIBLE);
                // Any failure to find the sticker or parse its bucket id falls back to 0.
                int caseValue = 0;
                try {
                    String id = message.getMsgInfo();
                    caseValue = Integer.valueOf(stickerSizeService.getSticker(id).getBucketId());
                } catch (Exception e) {
                    caseValue = 0;
                }
                // Bucket 2000 and above is loaded from the message; 1000–1999 is a bundled asset
                // sized to its stored height; 0 maps the id through getStickerIds first. Example:
                // bucket "1500" takes the asset branch. Buckets 1–999, and ids absent from the
                // map, leave the sticker view empty.
                if (caseValue >= 2000) {
                    stickerDownloader.loadImage(message, fileMessageSticker, R.drawable.sticker_loading);
                } else if (caseValue >= 1000) {
                    fileMessageSticker.getLayoutParams().height = stickerCache.readAssetHeight(message.getMsgInfo());
                    stickerCache.loadImage(message.getMsgInfo(), fileMessageSticker, 0);
                } else if (caseValue == 0) {
                    String stickerId;
                    String id = message.getMsgInfo();
                    if (stickerCache.getStickerIds().containsKey(id)) {
                        stickerId = (String) stickerCache.getStickerIds().get(id);
                        fileMessageSticker.getLayoutParams().height = stickerCache.readAssetHeight(stickerId);
                        stickerCache.loadImage(stickerId, fileMessageSticker, 0);
                    }
                }
                break;
            default:
                break;
        }
        // Avatar and name are looked up per message, so paging between senders updates them.
        // Without a contact or external id, the default drawable and the raw number are used.
        String number = PhoneNumberUtils.extractUsername(message.getFrom());
        ZangiContact contact = getCallService().getContactByNumber(number);
        if (contact != null && contact.getExtId() != null) {
            avatarLoader.loadImage(contact.getExtId(), contactAvatar, R.drawable.chat_default_avatar);
        } else {
            contactAvatar.setBackgroundResource(R.drawable.default_contact_avatar);
        }
        // Example: with 3 messages at position 1 both arrows show; at 0 only next; at 2 only prev.
        // INVISIBLE keeps the layout space, so the dialog does not shift.
        if (currentPosition > 0) {
            prevButton.setVisibility(View.VISIBLE);
        } else {
            prevButton.setVisibility(View.INVISIBLE);
        }
        if (currentPosition < messages.size() - 1) {
            nextButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.INVISIBLE);
        }
        contactNameText.setText(contact != null ? contact.getName() : number);
        rootView.invalidate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().getWindow().addFlags(2654208);
        rootView = inflater.inflate(R.layout.zangi_message_dialog, container, false);
        Intent in = getActivity().getIntent();
        String msgId = in.getStringExtra("com.zalrebex.wizzy.QUICK_SMS_VALUE");
        // The message to show is looked up by the id the launching intent puts in QUICK_SMS_VALUE.
        message = getContactService().getMessage(msgId);
        contactNameText = (TextView) rootView.findViewById(R.id.contact_name_text);
        contactAvatar = (ImageView) rootView.findViewById(R.id.contact_avatar);

        closeDialogButton = (ImageView) rootView.findViewById(R.id.close_dialog);
        messageInput = (EditText) rootView.findViewById(R.id.messageInput);

        sendButton = (Button) rootView.findViewById(R.id.send_button);
        callButtonFromDialog = (ImageView) rootView.findViewById(R.id.call_button_from_dialog);

        prevButton = (ImageView) rootView.findViewById(R.id.prev_button_id);
        nextButton = (ImageView) rootView.findViewById(R.id.next_button_id);

        smileGrid = (GridView) rootView.findViewById(R.id.grid_view);

        editTextLayout = (LinearLayout) rootView.findViewById(R.id.edit_text);

        playerSeekBar = (SeekBar) rootView.findViewById(R.id.player_seek_bar);
        voiceRecordingLayout = (LinearLayout) rootView.findViewById(R.id.voice_recording_layout);

        recordButton = (ProgressRecorder) rootView.findViewById(R.id.record_btn);

        textMessage = (TextView) rootView.findViewById(R.id.text_message);

        messageMapImage = (ImageView) rootView.findViewById(R.id.message_map_image);
        fileMessageLayout = (RelativeLayout) rootView.findViewById(R.id.file_message_layout);
        fileMessageImage = (ImageView) rootView.findViewById(R.id.file_message_image);

        incomingMessageLayout = (LinearLayout) rootView.findViewById(R.id.incoming_message_layout);
        voicePlayButton = (ImageView) rootView.findViewById(R.id.voice_play_button);
        sendVoiceButton = (Button) rootView.findViewById(R.id.send_voice_button);

        incomingVoiceDuration = (TextView) rootView.findViewById(R.id.incoming_voice_duration);
        messageIncomingDate = (TextView) rootView.findViewById(R.id.message_incoming_date);

        playButtonQuickMessage = (ImageView) rootView.findViewById(R.id.play_button_quick_message);

        fileMessageSticker = (ImageView) rootView.findViewById(R.id.file_message_sticker);

        closeDialogButton.setOnClickListener(closeClickListener);
        sendButton.setOnClickListener(sendClickListener);
        sendVoiceButton.setOnClickListener(sendVoiceClickListener);
        messageInput.setOnClickListener(inputClickListener);

        callButtonFromDialog.setOnClickListener(callClickListener);
        fileMessageLayout.setOnClickListener(messageClickListener);
        messageMapImage.setOnClickListener(messageClickListener);
        textMessage.setOnClickListener(messageClickListener);
        fileMessageSticker.setOnClickListener(messageClickListener);

        prevButton.setOnClickListener(prevClickListener);
        nextButton.setOnClickListener(nextClickListener);

        recordButton.setTouchListener(recordTouchListener);

        messageInput.setOnLongClickListener(inputLongClickListener);

        messageInput.addTextChangedListener(textWatcher);

        // The call button is hidden whenever the static chatScreenButtonsState flag is set.
        if (CallingFragmentActivity.chatScreenButtonsState)
            callButtonFromDialog.setVisibility(View.GONE);
        else
            callButtonFromDialog.setVisibility(View.VISIBLE);

        smileAdapter = new QuickChatSmileAdapter(getActivity(), new SmallSmileList());
        smileGrid.setAdapter(smileAdapter);
        smileGrid.setOnItemClickListener(smileItemClickListener);

        // Decodes map images straight from the file path that showMessage passes in.
        imageLoader = new ImageWorker(getActivity(), 30) {
            @Override
            protected Bitmap processBitmap(Object data) {
                return BitmapFactory.decodeFile((String) data);
            }
        };

        imageLoader.addImageCache(getActivity().getSupportFragmentManager(), 0.05f);

        stickerCache = new AssetStickerLoader(getActivity());
        stickerDownloader = new MessageStickerLoader(getActivity());
        avatarLoader = new ContactImageWorker(getActivity(), R.drawable.chat_default_avatar);

        voiceMessageController = ((NotificationEngine) NotificationEngine.getInstance()).getSoundHelper();
        // Position is set to the last entry, treating the opened message as the newest in its
        // chat. The intent's message is what is actually rendered either way.
        messages = getContactService().getMessages(message.getFrom());
        currentPosition = messages.size() - 1;
        getNavigator().setValue(AppConstants.ACTIVE_CHAT, message.getFrom());
        showMessage(message);

        // A second lookup through the network service. Its name overrides the one showMessage set.
        String number = PhoneNumberUtils.extractUsername(message.getFrom());
        contact = EngineManager.getInstance().getNetworkService().getContactByNumber(number);
        if (contact == null || contact.getExtId() == null) {
            contactAvatar.setBackgroundResource(R.drawable.chat_default_avatar);
        }

        contactNameText.setText(contact == null ? number : contact.getName());

        // Senders whose number contains the checked prefix, in any letter case, get a read-only
        // dialog: input, smileys and call are removed, and a fixed title and the round app icon
        // replace the contact details.
        if (number.toLowerCase().contains("wizzy")) {
            contactNameText.setText("Wizzy");
            editTextLayout.setVisibility(View.GONE);
            smileGrid.setVisibility(View.GONE);
            callButtonFromDialog.setVisibility(View.GONE);
            contactAvatar.setBackgroundResource(0);
            Bitmap wizzy = BitmapUtils.toRoundBitmap(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.zangi_icon));
            contactAvatar.setImageBitmap(wizzy);
        }

        // Starts the 10-second countdown that closes the dialog unless a handler cancels it first.
        quickChatTimer = new NamedTimer("QUICK CHAT FRAGMENT");
        quickChatTimer.schedule(createFinishTask(), 10000);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        cancelQuickChatTimer();
        if (typingTimer != null) {
            typingTimer.cancel();
            typingTimer = null;
        }
        getMessageService().sendTyping(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(downloadReceiver);
        getActivity().unregisterReceiver(voiceMessageReceiver);
        getActivity().unregisterReceiver(downloadFileMessageReceiver);
        recordButton.setMediaRecorder(null);
        voiceMessageController.stopPlayback();
        hideKeyboard(messageInput);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceivers();
    }
}
