/*
 * Turns engine events into Android status-bar notifications and handles the engine singleton's
 * lifecycle hooks. Each public show or build method passes a fixed integer id to
 * buildNotification, which switches on that id to choose the intent, texts, actions and sound.
 * showNotification then posts the result through the inherited notificationManager. Message
 * notifications are posted under the hash of the chat jid instead of their fixed id, and those
 * hashes are kept in messageNotificationIds so cancelMessageNotification can remove them later.
 * Background-mode changes swap the alarm schedules and tell the messaging service on a separate
 * thread.
 */
package com.zalrebex.wizzy;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.zalrebex.wizzy.alarm.AlarmReceiver;
import com.zalrebex.wizzy.voice.ActivityNavigator;
import com.zalrebex.wizzy.voice.VoiceMessageController;
import com.zalrebex.wizzy.navigation.FragmentNavigator;
import com.zalrebex.wizzy.navigation.VoiceMessageManager;
import com.zalrebex.wizzy.screens.CallActivity;
import com.zalrebex.wizzy.screens.CallingFragmentActivity;
import com.zalrebex.wizzy.screens.HomeActivity;
import com.zalrebex.wizzy.screens.imageloader.LetterTileProvider;
import com.zalrebex.wizzy.text.BitmapUtils;
import com.zalrebex.wizzy.text.ConnectionToastManager;
import com.zalrebex.zangi.EngineManager;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiNativeService;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.github.nativehandler.NativeCrashHandler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

public class NotificationEngine extends EngineManager {
	/**
	 * The parent of the app's files directory, computed once at class load.
	 * ZangiApplication.getContext() must therefore already return a context before this class is
	 * touched. It is the base for the native library path, the root given to ZangiWrapper.init and
	 * the target of copyPemFiles.
	 */
	public final static String dataDir = ZangiApplication.getContext().getFilesDir().getParent();

    private final static String logTag = NotificationEngine.class.getCanonicalName();
	/**
	 * Resolves to "<dataDir>/lib", the folder the static block loads the native core library from
	 * by absolute path.
	 */
	private final static String libDir = String.format("%s/lib", dataDir);

    /**
     * Wall-clock milliseconds of the last message popup that showMessageNotification accepted. It
     * is static, so it is shared by the class rather than by an instance. It starts at -1, so the
     * first message is never throttled.
     */
    private static long lastPopupTime;

	static {
		// If the library cannot be loaded, the exception or UnsatisfiedLinkError is caught and the
		// user gets a long toast. Class loading still completes.
		try {
			System.load(String.format("%s/%s", libDir, "libzangicore.so"));
		} catch(Exception | UnsatisfiedLinkError e) {
            Toast.makeText(ZangiApplication.getContext(), R.string.not_supported, Toast.LENGTH_LONG).show();
        }
        lastPopupTime = -1;
    }

	/**
	 * Lazily fills the inherited static instance field with a NotificationEngine on the first
	 * call. Any later call returns whatever that field already holds.
	 */
	public static EngineManager getInstance2() {		
		if(instance == null) {
            instance = new NotificationEngine();
        }
		return instance;
	}
	
	/**
	 * Set only through setAlarmReceiver, so it is null until then. setBackgroundMode checks for
	 * that null.
	 */
	private AlarmReceiver alarmReceiver;
	/**
	 * Created on the first getCallStateHelper call and reused after that.
	 */
	private ActivityNavigator callStateHelper;
	private VoiceMessageController soundHelper;
	/**
	 * Jid hash codes that showNotification has posted message notifications under. Every read and
	 * write happens inside a block synchronized on this set.
	 */
	private final Set<Integer> messageNotificationIds = new HashSet<Integer>();
	
	/**
	 * Only reachable through getInstance2. It initialises the native wrapper with the data
	 * directory before registering the native crash handler on the application.
	 */
	private NotificationEngine() {
        ZangiWrapper.init(dataDir);
		NativeCrashHandler handler = new NativeCrashHandler();
		handler.registerForNativeCrash(ZangiApplication.getInstance());
	}
	
	/**
	 * Builds a notification for one of the fixed ids, or returns null when contact notifications
	 * are turned off. An id with no case, or the missed-call id with null data, returns the bare
	 * Notification created first, with the given icon, an empty ticker and the current time. data
	 * must be a MsgNotification for the message id, a ZangiContact for the contact id and a
	 * RecentCall for the missed-call id, or the cast throws ClassCastException.
	 */
	@TargetApi(21)
	private Notification buildNotification(int id, int icon, String text, Object data) {
		Notification notification = new Notification(icon, "", System.currentTimeMillis());
		Context context = ZangiApplication.getContext();
        android.content.Intent intent = new Intent(context, MainZangiActivity.class);
        // This default intent to MainZangiActivity is used by the plain-text and retry cases.
        // NEW_TASK is required because the activity is started from an application context through
        // a PendingIntent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        switch(id) {

		// Both call ids build the same ongoing notification: the user cannot swipe it away, and
		// tapping it reopens CallingFragmentActivity with action 2. A trailing space is appended
		// to the text.
		case 19833898:
		case 19833892:
			Context mainContext = getContext();
			Intent callintent = new Intent(mainContext, CallingFragmentActivity.class);
			text = String.format("%s ", text);
			notification.flags = Notification.FLAG_ONGOING_EVENT;
			callintent.putExtra("action", 2);
			// CLEAR_TOP brings an existing call screen forward instead of stacking a new one. When
			// HomeActivity.sInstance is null, the call screen is also kept out of the recents
			// list.
			callintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (HomeActivity.sInstance == null) {
				callintent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			}
			// Using the id as the request code keeps separate PendingIntents for the two call ids.
			// FLAG_UPDATE_CURRENT makes a rebuilt intent replace the extras of the stored one.
			PendingIntent callPendingIntent = PendingIntent.getActivity(mainContext, id,
					callintent,
					PendingIntent.FLAG_UPDATE_CURRENT);

            notification = new NotificationCompat.Builder(mainContext)
                    .setContentIntent(callPendingIntent)
                    .setSmallIcon(icon)
                    .setOngoing(true)
                    .setContentTitle("Wizzy")
                    .setTicker(text)
                    .setContentText(text)
                    .build();
			break;
        // Message case. The jid hash is used both as the PendingIntent request code and, in
        // showNotification, as the posted id. Each chat therefore has one entry, which is replaced
        // by the next message from the same chat.
        case 19833893:
            MsgNotification notif = (MsgNotification) data;
            Intent notificationIntent = new Intent(context, NavigationManagerActivity.class);

            Intent callIntent = new Intent(context, CallActivity.class);

            Logger.d(logTag, "!!!!!!!!!!!!!!!!!!!!!!!!!mainContext=" + context);
            int _notificationId = notif.getJid().hashCode();
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            callIntent.putExtra(AppConstants.CALL_NUMBER, notif.getNumber());
            callIntent.putExtra(AppConstants.FROM_MESSAGE_NOTIFICATION, true);
            notificationIntent.putExtra(AppConstants.SCREEN_ID, 4);
            notificationIntent.putExtra(AppConstants.MSG_NOTIFICATION, notif);

            String messageType = "";
            if (notif.getText().equals("location message")) {
                messageType = context.getString(R.string.send_location_message);
            } else if (notif.getText().equals("photo message")) {
                messageType = context.getString(R.string.send_image_message);
            } else if (notif.getText().equals("video message")) {
                messageType = context.getString(R.string.send_video_message);
            } else if (notif.getText().equals("voice message")) {
                messageType = context.getString(R.string.send_video_message);
            }
            // The "sticker" marker becomes a localized string. Any other text has each literal
            // "#[freeminutes]*" replaced, so "Try #[freeminutes]* now" becomes "Try get free
            // minutes now".
            if (notif.getText().equals("sticker")) {
                text = context.getString(R.string.send_sticker);
            } else {
              text = notif.getText();
              String pattern = "\\#\\[freeminutes\\]\\*";
              text = text.replaceAll(pattern,"get free minutes");
            }
            // The badge number is set only when the unread count is above one. For example, 3
            // unread gives 3, while 1 unread leaves number at 0.
            int number = 0;
            if (callService != null && callService.getUnreadCount(notif.getJid()) > 1) {
                number = callService.getUnreadCount(notif.getJid());
            }
            String tickerText = notif.getDisplayName() + ": " + text;

            // The chat and call PendingIntents share one request code but target different
            // activity classes. Because the component is part of PendingIntent matching, they stay
            // distinct.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, _notificationId, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            PendingIntent pendingCallIntent = PendingIntent.getActivity(context, _notificationId, callIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            ZangiContact zangiContact = null;
            // The contact lookup runs only when networkService is set; otherwise the code falls to
            // the number-based icon branches below.
            if (networkService != null) {
                zangiContact = EngineManager.getInstance().getNetworkService().getContactByNumber(notif.getNumber());
            }

            Bitmap bitmap;
            // Picks the 40dp large icon. A contact with a stored photo gets a round crop of it. A
            // contact without a photo gets a letter tile. The special sender literal gets the app
            // icon, and every other sender gets the default chat avatar.
            if (zangiContact!= null && zangiContact.getExtId() != null) {
                Bitmap photo = loadContactPhoto(context, zangiContact.getExtId());
                if (photo != null) {
                    Bitmap resizedBitmap = Bitmap.createScaledBitmap(photo, BitmapUtils.dpToPx(40), BitmapUtils.dpToPx(40), true);
                    bitmap = Bitmap.createBitmap(resizedBitmap.getWidth(), resizedBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    Paint paint = new Paint();
                    Rect rect = new Rect(0, 0, resizedBitmap.getWidth(), resizedBitmap.getHeight());
                    paint.setAntiAlias(true);
                    // The canvas is cleared to transparent and an opaque circle is drawn. SRC_IN
                    // then keeps photo pixels only where the circle is, leaving the corners
                    // transparent.
                    canvas.drawARGB(0, 0, 0, 0);
                    paint.setColor(0xFF424242);
                    canvas.drawCircle(resizedBitmap.getWidth() / 2, resizedBitmap.getHeight() / 2, resizedBitmap.getWidth() / 2, paint);
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                    canvas.drawBitmap(resizedBitmap, rect, rect, paint);
                } else {
                    Bitmap defaultImage = loadAvatar(zangiContact.getFirstName(), zangiContact.getLastName(), zangiContact.getExtId());
                    bitmap = Bitmap.createScaledBitmap(defaultImage, BitmapUtils.dpToPx(40), BitmapUtils.dpToPx(40), true);
                }
            }  else if(notif.getNumber().toLowerCase().equals("wizzy")) {
            	Bitmap photo = BitmapFactory.decodeResource(context.getResources(), R.drawable.zangi_icon);
            	bitmap = BitmapUtils.toIconBitmap(photo);
            } else {
                Bitmap img = BitmapFactory.decodeResource(context.getResources(), R.drawable.chat_default_avatar);
                bitmap = Bitmap.createScaledBitmap(img, BitmapUtils.dpToPx(40), BitmapUtils.dpToPx(40), true);
            }

            NotificationCompat.Builder builder;
            // The special sender gets a fixed title and no call or reply actions. Every other
            // sender gets its display name as the title, plus call and message action buttons.
            if(notif.getNumber().toLowerCase().equals("wizzy")) {

                builder = new NotificationCompat.Builder(context)
                        .setSmallIcon(icon)
                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setTicker("Wizzy" + ": " + text)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setContentTitle("Wizzy")
                        .setContentText(text)
                        .setLights(Color.BLUE, 100, 3000)
                        .setNumber(number)
                        .setLargeIcon(bitmap);
            } else {
                builder = new NotificationCompat.Builder(context)
                        .setSmallIcon(icon)
                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setTicker(notif.getDisplayName() + ": " + text)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setContentTitle(notif.getDisplayName())
                        .setContentText(text)
                        .setLights(Color.BLUE, 100, 3000)
                        .addAction(R.drawable.notifications_call_button, context.getString(R.string.titel_call), pendingCallIntent)
                        .addAction(R.drawable.notifications_message_button, context.getString(R.string.text_message), pendingIntent)
                        .setNumber(number)
                        .setLargeIcon(bitmap);
            }

            // A sound is attached only when the group service is neither muted nor silent.
            // Otherwise only the vibrate and light defaults apply.
            if(!getGroupService().isMuted() && !getGroupService().isSilent()) {
                builder.setSound(Uri.parse("android.resource://com.zalrebex.wizzy/2131099657"));
            }
            notification = builder.build();
            break;
        // Plain text notice: tapping it opens the main activity, and auto-cancel removes the
        // notice once it is tapped.
        case 19833894:
            PendingIntent textPendingIntent = PendingIntent.getActivity(context, id,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            notification = new NotificationCompat.Builder(context)
                    .setContentIntent(textPendingIntent)
                    .setSmallIcon(icon)
                    .setAutoCancel(true)
                    .setContentTitle("Wizzy")
                    .setTicker(text)
                    .setContentText(text)
                    .build();
            break;
        case 19833895:
            // The action extra has to be set before getActivity so the PendingIntent carries it.
            // The retry notice has no content text, so text appears only as the ticker.
            intent.putExtra("action", 3);
            notification.defaults |= Notification.DEFAULT_SOUND;

            PendingIntent retryPendingIntent = PendingIntent.getActivity(context, id,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            notification = new NotificationCompat.Builder(context)
                    .setContentIntent(retryPendingIntent)
                    .setSmallIcon(icon)
                    .setAutoCancel(true)
                    .setContentTitle("Wizzy")
                    .setTicker(text)
                    .build();
            break;
		case 19833897:
            // The setting defaults to true. Returning null here makes showNotification post
            // nothing.
            if(!getRegistrationService().getBooleanSetting(AppConstants.CONTACT_NOTIFICATIONS_ENABLED, true)) {
                notification = null;
                break;
            }
            String title;
            Intent contactIntent = new Intent(context, NavigationManagerActivity.class);
            ZangiContact contact = (ZangiContact) data;
            contactIntent.putExtra(AppConstants.SCREEN_ID, 3);
            // The selected-contact extra is added only when a contact was passed. The screen id
            // alone still opens screen 3.
            if (contact != null) {
                contactIntent.putExtra("com.zalrebex.wizzy.selectedcontactextid", contact.getExtId());
            }

            PendingIntent contactPendingIntent = PendingIntent.getActivity(context, id,
                    contactIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            title = "Wizzy";
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                    .setTicker(text)
                            .setContentTitle(title)
                            .setAutoCancel(true)
                            .setSmallIcon(icon)
                            .setContentIntent(contactPendingIntent)
                            .setContentText(text)
                            .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                            .setLights(Color.BLUE, 100, 3000);
            // When the group service is neither muted nor silent, the later setSound call replaces
            // the default ringtone set just before it, so the builder ends with the app resource
            // sound.
            if (!getGroupService().isMuted() && !getGroupService().isSilent()) {
                notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }
            if(!getGroupService().isMuted() && !getGroupService().isSilent()) {
                notificationBuilder.setSound(Uri.parse("android.resource://com.zalrebex.wizzy/2131099657"));
            }
            notification =  notificationBuilder.build();
			break;
		// Missed-call case. With null data nothing below runs, and the bare notification from the
		// top of the method is returned.
		case 19833899:
			intent = new Intent(context, NavigationManagerActivity.class);
            RecentCall call = (RecentCall) data;
            if (call != null) {
                ZangiContact contact_ = getNetworkService().getContactByNumber(call.getNormalizedNumber());
                String notificationText;
                String notificationTitle;
                // The title decides the layout. An exact "Missed call" gives the single
                // missed-call title. A title whose part before "(" is "Missed calls " gives a
                // count title, so "Missed calls (3)" becomes "3 " plus the missed-calls string.
                // Any other title also takes the count from the parentheses but gets empty text.
                if (call.getTitle().equals("Missed call")) {
                    // The text is the contact name if one matches. Otherwise it is "+" plus the
                    // normalized number when the call service knows that number through
                    // getNumberInfo or a search hit. Otherwise it is the call's display name.
                    if (contact_ != null) {
                        notificationText = contact_.getName();
                    } else if (call.getNormalizedNumber() != null) {
                        if (callService.getNumberInfo(call.getNormalizedNumber()) != null || callService.searchNumbers(call.getNormalizedNumber(), 1, 0).size() > 0) {
                             notificationText = "+" + call.getNormalizedNumber();
                        } else {
                             notificationText = call.getDisplayName();
                        }
                    } else {
                         notificationText = call.getDisplayName();
                    }
                    notificationTitle = context.getString(R.string.missed_call_title);
                } else if (call.getTitle().substring(0, call.getTitle().indexOf("(")).equals("Missed calls ")) {
                    if (contact_ != null) {
                        notificationText = contact_.getName();
                    } else if (call.getNormalizedNumber() != null) {
                        if (callService.getNumberInfo(call.getNormalizedNumber()) != null || callService.searchNumbers(call.getNormalizedNumber(), 1, 0).size() > 0) {
                            notificationText = "+" + call.getNormalizedNumber();
                        } else {
                            notificationText = call.getDisplayName();
                        }
                    } else {
                        notificationText = call.getDisplayName();
                    }
                    if (notificationText != null) {
                        notificationTitle = call.getTitle().substring(call.getTitle().indexOf("(") + 1, call.getTitle().indexOf(")")) + " " + context.getString(R.string.missed_calls_title);
                    } else {
                        notificationTitle = call.getTitle().substring(call.getTitle().indexOf("(") + 1, call.getTitle().indexOf(")")) + " " + context.getString(R.string.missed_calls_title);
                    }
                } else {
                    notificationTitle = call.getTitle().substring(call.getTitle().indexOf("(") + 1, call.getTitle().indexOf(")")) + " " + context.getString(R.string.missed_calls_title);
                    notificationText = "";
                }
                intent.putExtra(AppConstants.SCREEN_ID, 7);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent missedCallPendingIntent = PendingIntent.getActivity(context, id,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder missedCallBuilder;
                // Text longer than one character gets call and message action buttons, backed by a
                // MsgNotification built for that caller. Empty text gives a notice with no
                // actions.
                if (notificationText.length() > 1) {
                    MsgNotification msgNotification = new MsgNotification();
                    if (call.getDisplayName().length() == 0) {
                        msgNotification.setDisplayName(call.getNumber());
                    } else {
                        msgNotification.setDisplayName(call.getDisplayName());
                    }
                    msgNotification.setNumber(call.getNumber());
                    // A matched contact or a number known to the call service gives a jid of the
                    // normalized number plus the chat domain, and "+" is added to the number.
                    if (contact_ != null) {
                        msgNotification.setJid(call.getNormalizedNumber() + "@msg.chat.example");
                        msgNotification.setDisplayName(contact_.getName());
                        msgNotification.setNumber("+" + call.getNormalizedNumber());
                    } else {
                        if (call.getNormalizedNumber() != null) {
                            if (callService.getNumberInfo(call.getNormalizedNumber()) != null || callService.searchNumbers(call.getNormalizedNumber(), 1, 0).size() > 0) {
                                msgNotification.setJid(call.getNormalizedNumber() + "@msg.chat.example");
                                msgNotification.setNumber("+" +call.getNormalizedNumber());
                                msgNotification.setDisplayName("+" + call.getNormalizedNumber());
                            } else {
                                // An unknown number takes its jid from the raw number when the
                                // display name is empty, with a leading "+" dropped. When the
                                // display name is present, the jid comes from the display name if
                                // it starts with "+"; otherwise it comes from the raw number. For
                                // example, an empty name and the number "+123" give a jid of 123
                                // plus the chat domain.
                                if (call.getDisplayName().length() == 0) {
                                    if(call.getNumber().substring(0, 1).equals("+")) {
                                        msgNotification.setJid(call.getNumber().substring(1, call.getNumber().length()) + "@msg.chat.example");
                                    } else {
                                        msgNotification.setJid(call.getNumber() + "@msg.chat.example");
                                    }
                                } else {
                                    if (call.getDisplayName().substring(0, 1).equals("+")) {
                                        msgNotification.setJid(call.getDisplayName().substring(1) + "@msg.chat.example");
                                    } else {
                                        msgNotification.setJid(call.getNumber() + "@msg.chat.example");
                                    }
                                }
                            }
                        } else {
                            if (call.getDisplayName().length() == 0) {
                                if (call.getNumber().substring(0, 1).equals("+")) {
                                    msgNotification.setJid(call.getNumber().substring(1, call.getNumber().length()) + "@msg.chat.example");
                                } else {
                                    msgNotification.setJid(call.getNumber() + "@msg.chat.example");
                                }
                            } else {
                                if (call.getDisplayName().substring(0, 1).equals("+")) {
                                    msgNotification.setJid(call.getDisplayName().substring(1) + "@msg.chat.example");
                                } else {
                                    msgNotification.setJid(call.getNumber() + "@msg.chat.example");
                                }
                            }
                        }
                    }

                    Intent notificationIntent_ = new Intent(context, NavigationManagerActivity.class);

                    Intent callIntent_ = new Intent(context, CallActivity.class);

                    // The chat intent uses the jid hash as its request code, while the call intent
                    // below reuses the missed-call id. A tap on the reply action then carries this
                    // caller's MsgNotification.
                    int _notificationId_ = msgNotification.getJid().hashCode();
                    notificationIntent_.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    callIntent_.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    callIntent_.putExtra(AppConstants.CALL_NUMBER, msgNotification.getNumber());

                    notificationIntent_.putExtra(AppConstants.SCREEN_ID, 4);
                    notificationIntent_.putExtra(AppConstants.MSG_NOTIFICATION, msgNotification);
                    notificationIntent_.putExtra(AppConstants.OPEN_FROM_MISSED_CALL, true);
                    callIntent_.putExtra(AppConstants.FROM_MISSED_CALL_NOTIFICATION, true);

                    PendingIntent _pendingIntent = PendingIntent.getActivity(context, _notificationId_, notificationIntent_,
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    PendingIntent _pendingCallIntent = PendingIntent.getActivity(context, id, callIntent_,
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    missedCallBuilder = new NotificationCompat.Builder(context)
                                    .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                    .setTicker(notificationTitle)
                                    .setSmallIcon(icon)
                                    .setAutoCancel(true)
                                    .setContentTitle(notificationTitle)
                                    .setContentIntent(missedCallPendingIntent)
                                    .setContentText(notificationText)
                                    .setLights(Color.BLUE, 100, 3000)
                                    .addAction(R.drawable.notifications_call_button, context.getString(R.string.titel_call), _pendingCallIntent)
                                    .addAction(R.drawable.notifications_message_button, context.getString(R.string.text_message), _pendingIntent);
                } else {
                    missedCallBuilder = new NotificationCompat.Builder(context)
                            .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                            .setTicker(notificationTitle)
                            .setSmallIcon(icon)
                            .setAutoCancel(true)
                            .setContentTitle(notificationTitle)
                            .setContentIntent(missedCallPendingIntent)
                            .setContentText("")
                            .setLights(Color.BLUE, 100, 3000);
                }
                // Missed calls add a third condition to the mute and silent checks: the
                // missed-call sound setting, which defaults to true.
                if(!getGroupService().isMuted() && !getGroupService().isSilent()
                        && getAudioEngine().getBoolean(AppConstants.MISSED_CALL_SOUND_ENABLED, true)) {
                    missedCallBuilder.setSound(Uri.parse("android.resource://com.zalrebex.wizzy/2131099657"));
                }
                notification = missedCallBuilder.build();
            }
			break;
		}
		return notification;
	}
	
	/**
	 * Builds the notification and posts nothing if the builder returned null. A message
	 * notification is posted under its jid hash, which is recorded for later cancelling, while
	 * every other notification uses its fixed id. A short partial wake lock is then requested.
	 */
	private void showNotification(int id, int icon, String text, Object data) {
		Notification notification = buildNotification(id, icon, text, data);
		if(notification == null) {
			return ;
		}
        int _id;
        if(id == 19833893) {
            MsgNotification notif = (MsgNotification) data;
            _id =  notif.getJid().hashCode() ;
            synchronized (messageNotificationIds) {
                messageNotificationIds.add(_id);
            }
        } else {
            _id = id;
        }
		notificationManager.notify(_id, notification);
		ZangiApplication.acquirePartialWakeLock(100);
	}

    /**
     * Reads the photo sub-directory of one Contacts row and decodes the first row's blob. It
     * returns null when the query yields no cursor, no row or a null blob, or when decoding fails.
     * The finally block closes the cursor on every path, including the early return.
     */
    public Bitmap loadContactPhoto(Context context, long contactId) {
        Bitmap bmp = null;
        Uri photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        Cursor cursor = context.getContentResolver().query(photoUri, new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO }, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                byte[] data = cursor.getBlob(0);
                if (data != null) {
                    InputStream f = new ByteArrayInputStream(data);
                    bmp = BitmapFactory.decodeStream(f);
                    return bmp;
                }
            }
        } finally {
            cursor.close();
        }
        return bmp;
    }


    /**
     * Draws a letter tile from the two names and the contact id, then passes it through
     * BitmapUtils.toAvatarBitmap. The message case scales the result to 40dp.
     */
    public Bitmap loadAvatar(String c_f_name,String c_l_name,long contact) {
        LetterTileProvider d = new LetterTileProvider(getContext(),true);
        Bitmap b = d.createLetterTile(c_f_name, c_l_name, contact);
        Bitmap defaultAvatar = BitmapUtils.toAvatarBitmap(b);
        return defaultAvatar;
    }
	
	public void showRecentNotification(int icon, Object data) {
		// text is null because the missed-call case builds its title and text from the RecentCall
		// itself.
		showNotification(19833899, icon, null, data);
	}

	public void showTextNotification(int icon, String text) {
		// The text notifications setting is read through getAudioEngine and defaults to true. When
		// it is off, the call is silently dropped.
		if (getAudioEngine().getBoolean(AppConstants.TEXT_NOTIFICATIONS_ENABLED, true)) {
			showNotification(19833894, icon, text, null);
		}
	}

	public void showContactNotification(int icon, String text, ZangiContact contact) {
		showNotification(19833897, icon, text, contact);
	}
	
	public void initAssets(AssetManager assetManager) {
		copyPemFiles(dataDir, assetManager);
	}
	
	/**
	 * Stores the receiver, then immediately cancels the alarm for the mode not in use and
	 * schedules the one for the current backgroundMode. The argument must not be null, because
	 * getAlarmReceiver() is dereferenced right away.
	 */
	public void setAlarmReceiver(AlarmReceiver alarmReceiver) {
		this.alarmReceiver = alarmReceiver;
		
		if(backgroundMode) {
			getAlarmReceiver().cancelAlarmForeground(ZangiApplication.getContext());
			getAlarmReceiver().setAlarmIntentBackground(ZangiApplication.getContext());
        } else {
        	getAlarmReceiver().cancelAlarmBackground(ZangiApplication.getContext());
        	getAlarmReceiver().setAlarmIntentForeground(ZangiApplication.getContext());
        }
	}

    public void hideNotification(String jid)
    {
        // A null or empty jid is ignored. Otherwise the notification is cancelled by the jid hash,
        // the same id showNotification posted it under.
        if (jid == null || "".equals(jid))
            return;
        Logger.d(logTag, "!!!!!hide notification jid=" + jid);
        Logger.d(logTag, "!!!!!hide notification Id="+jid.hashCode());
        notificationManager.cancel(jid.hashCode());
    }
	
	@Override
	public synchronized void setBackgroundMode(boolean value) {
		// Entering the background always hides the connecting toast, even when the mode is
		// unchanged.
		if(value) {
			ConnectionToastManager.getInstance().setConnectingToastVisible(false);
		}
		
		// backgroundMode still holds the old value here, because super.setBackgroundMode runs
		// last. The messaging service and alarms are therefore updated only when the mode actually
		// changes.
		if(backgroundMode != value) {
			getMessagingService().setBackgroundState(value);
			if(getAlarmReceiver() != null) {
				if(value) {
					getAlarmReceiver().cancelAlarmForeground(ZangiApplication.getContext());
					getAlarmReceiver().setAlarmIntentBackground(ZangiApplication.getContext());
                } else {
                	getAlarmReceiver().cancelAlarmBackground(ZangiApplication.getContext());
                	getAlarmReceiver().setAlarmIntentForeground(ZangiApplication.getContext());
                }
			}
			
			// Copied to a final local so the anonymous Runnable can read it. applyBackgroundState
			// runs on a new thread, so this synchronized method does not wait for it.
			final boolean finalValue = value;
            new java.lang.Thread(new Runnable() {
                public void run() {
                    getMessagingService().applyBackgroundState(finalValue);
                }
            }).start();
        }
		super.setBackgroundMode(value);
	}
	
	/**
	 * Builds the call notification without posting it, so the caller decides how to show it.
	 */
	public Notification buildCallNotification(int icon, String text) {
		return buildNotification(19833892, icon, text, null);
	}
	
	public void showMessageNotification(int icon, Object data) {
        // At most one message notification per second
        if(System.currentTimeMillis() - lastPopupTime < 1000) {
            return ;
        }
        lastPopupTime = System.currentTimeMillis();

		showNotification(19833893, icon, null, data);
	}
	
	@Override
	public synchronized boolean startCoreServices() {
		// Once started, this returns true without starting anything again. Stale call
		// notifications are cleared only after the first successful path through super.
		if(started) {
			return true;
		}
		
		boolean result = super.startCoreServices();
		cancelStaleCallNotifications();
		return result;
	}
	
	public Notification buildOngoingNotification(int icon, String text) {
		return buildNotification(19833898, icon, text, null);
	}
	
	@Override
	public boolean stop() {
		Logger.d(logTag, "!!!!!Engine stop");
		return super.stop();
	}
	
	/**
	 * Shuts down the messaging service only; nothing else is released here.
	 */
	protected void release() {
		getMessagingService().shutdown();
	}
	
	/**
	 * cancelAll removes every notification this app has posted. cancelMessageNotification then
	 * empties the tracked set of message ids.
	 */
	public void cancelAllNotifications() {
		notificationManager.cancel(19833892);
		notificationManager.cancel(19833898);
		notificationManager.cancel(19833899);
		notificationManager.cancelAll();
		cancelMessageNotification();
	}
	
	/**
	 * Cancels each tracked jid-hash id and then clears the set. The lock makes posting and
	 * cancelling exclusive while the set is walked.
	 */
	public void cancelMessageNotification() {
		notificationManager.cancel(19833893);
		synchronized (messageNotificationIds) {
			for (int messageId : messageNotificationIds) {
				notificationManager.cancel(messageId);
			}
			messageNotificationIds.clear();
		}
	}

	public void cancelRecentNotification() {
		notificationManager.cancel(19833899);
	}
	
	/**
	 * Both call notifications stay while CallSession reports an active session.
	 */
	public void cancelStaleCallNotifications() {
		if (!CallSession.hasActiveSession()) {
			notificationManager.cancel(19833892);
			notificationManager.cancel(19833898);
		}
	}
	
	public ActivityNavigator getCallStateHelper() {
		if (callStateHelper == null) {
			callStateHelper = new FragmentNavigator();
		}
		return callStateHelper;
	}

	/**
	 * The VoiceMessageManager is created with the application context on the first call and reused
	 * afterwards.
	 */
	public VoiceMessageController getSoundHelper() {
		if (soundHelper == null) {
			soundHelper = new VoiceMessageManager(ZangiApplication.getContext());
		}
		return soundHelper;
	}

	@Override
	public Class<? extends ZangiNativeService> getServiceClass() {
		return NativeService.class;
	}
	
	/**
	 * Removes both call notifications regardless of session state, unlike
	 * cancelStaleCallNotifications.
	 */
	public void cancelCallNotifications() {
		notificationManager.cancel(19833892);
		notificationManager.cancel(19833898);
	}
	
	public void cancelMissedCallNotifications() {
		notificationManager.cancel(19833899);
	}

	/**
	 * Returns null until setAlarmReceiver has been called.
	 */
	public AlarmReceiver getAlarmReceiver() {
		return alarmReceiver;
	}

	/**
	 * The server ended a call for want of credit: the user is told so.
	 */
	public void handleNoCredit() {
		// Goes through showTextNotification, so the notice is dropped when text notifications are
		// turned off.
		showTextNotification(R.drawable.zangi_icon, getContext().getString(R.string.not_enough_credit));
	}

	/**
	 * The server took the registration again, so the retry notification goes.
	 */
	public void showRegistrationOk() {
		// Cancels only the notification posted under the retry id.
		notificationManager.cancel(19833895);
	}
}
