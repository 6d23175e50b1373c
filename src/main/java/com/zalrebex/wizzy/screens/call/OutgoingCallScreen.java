/*
 * Shows an outgoing call while it is being set up: the callee's name, number and avatar, the
 * call's progress, and controls to hang up or pick an audio route. onAttach registers the screen
 * with the audio router's three notifiers and seeds audioRouteAvailable and headsetConnected, and
 * onDetach removes the same listeners. The route callbacks and the click handlers share those two
 * flags, the speakerLayout route chooser and hideTimer, which hides the chooser on its own. Call
 * events arrive through onUiEvent, which marks the call as ended and disables the controls, or on
 * NOCREDIT opens a dialog whose buttons close the screen.
 */
package com.zalrebex.wizzy.screens.call;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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
import com.zalrebex.wizzy.text.BitmapUtils;
import com.zalrebex.wizzy.screens.BaseCallFragment.ScreenType;
import com.zalrebex.wizzy.screens.BaseCallScreen;
import com.zalrebex.wizzy.screens.HomeTabsFragment;
import com.zalrebex.wizzy.screens.call.listeners.AudioRouteListener2;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.services.Preferences;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NamedTimer;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.media.listeners.CallMediaEventListener;
import com.zalrebex.zangi.core.media.listeners.CallMediaListener;
import com.zalrebex.zangi.core.media.listeners.CallMediaStateListener;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.signal.CallSession;

import java.util.TimerTask;

public class OutgoingCallScreen extends BaseCallScreen implements
		AudioRouteListener2, CallMediaListener, CallMediaStateListener, CallMediaEventListener {

	/**
	 * Log tag; the constructor also passes it to setPendingNumber.
	 */
	protected final static String TAG = OutgoingCallScreen.class.getCanonicalName();

	Intent unregisterIntent;
	/**
	 * Null when no auto-hide is pending; every path that hides speakerLayout cancels and clears
	 * it, so the next opening of the chooser can schedule a fresh one.
	 */
	private NamedTimer hideTimer = null;

	private RelativeLayout optionsLayout;
	private ImageView hangButton;
	private TextView displayName;
	private TextView displayNumber;
	private ImageView speakerButton;
	private ImageView avatarImage;
	private Drawable defaultAvatar;
	private TextView infoText;
	private ImageView headsetImage;
	private ImageView backgroundImage;
	private ImageView bluetoothImage, speakerImage;
	private RelativeLayout speakerLayout, videoSpeakerLayout;
	/**
	 * audioRouteAvailable is seeded in onAttach and set by onAudioRouteReady; while it is true,
	 * tapping the speaker control opens the chooser instead of toggling the speaker.
	 * headsetConnected follows plug events and picks the headset or phone icon.
	 */
	private boolean audioRouteAvailable, headsetConnected;
	/**
	 * Holds the most recent dialog so that onDestroy can dismiss it and the cancel buttons can
	 * cancel it.
	 */
	AlertDialog alertDialog;
	private final Preferences preferences;

	/**
	 * preferences is final and read here, so the application instance must already exist when the
	 * fragment is constructed.
	 */
	public OutgoingCallScreen() {
		super();
		setPendingNumber(TAG);
		setCurrentScreen(ScreenType.OUTGOING_CALL);
		preferences = getAppInstance().getPreferences();
	}

	/**
	 * The task runs on the timer's thread, so the view change is posted to the UI thread; if the
	 * fragment has no activity, nothing is done. A new task is built for every schedule because a
	 * java.util.TimerTask can be scheduled only once.
	 */
	private TimerTask createHideTask() {
		return new TimerTask() {
			@Override
			public void run() {
				final Activity activity = getActivity();
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							speakerLayout.setVisibility(View.GONE);
							if (hideTimer != null) {
								hideTimer.cancel();
								hideTimer = null;
							}
						}
					});
				}
			}
		};
	}

	/**
	 * With no session, shows the busy text and closes the screen. With a known contact, it shows
	 * the name and number; a contact with an external id gets its photo, or a generated avatar if
	 * there is none, and a contact without one gets the default drawable. An unknown number is
	 * shown as the name, and the separate number line is hidden.
	 */
	private void updateCallInfo() {
		final CallSession session = getCurrentSession();
		if (session == null) {
			Logger.d(TAG, "AVSESSION NULL!!!!!");
			infoText.setText(getActivity().getText(R.string.user_busy));
			closeScreen();
		} else {
			String number = session.getPhoneNumber();

			ZangiContact contact = getContactService().getContactByNumber(number);
			displayNumber.setText(session.getPhoneNumber());
			if (contact != null) {
				displayName.setText(contact.getName());
				if (contact.getExtId() != null) {
					// The height declared in the layout is used as the pixel target for decoding
					// the photo.
					int heightPix= avatarImage.getLayoutParams().height;
					Bitmap bitmap = loadContactPhoto(contact.getExtId(),heightPix);
					if (bitmap != null) {
						setCircleBitmap(bitmap,avatarImage,contact.getExtId());
						// The background is a blurred copy of the same photo, with 3 passed as the
						// blur argument.
						backgroundImage.setImageBitmap(BitmapUtils.blur(bitmap, 3));
						// Recycled only after both the circle crop and the blur have read it;
						// moving this earlier would hand them a recycled bitmap.
						bitmap.recycle();
					}
					else{
						avatarImage.setImageBitmap(loadAvatarBitmap(contact.getFirstName(), contact.getLastName(), contact.getExtId()));
						// With no photo, the background falls back to a flat theme colour instead
						// of a blurred image.
						backgroundImage.setBackgroundColor(getResources().getColor(R.color.call_screen_color));
					}
				} else {
					avatarImage.setImageDrawable(defaultAvatar);
				}
			} else {
				displayName.setText(session.getPhoneNumber());
				displayNumber.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Used only when no alternative route is available. It decides from the system AudioManager's
	 * speakerphone state: if the speaker is on, it resumes the session's consumers and routes to
	 * the earpiece; otherwise it pauses them and routes to the speaker. In both cases the icons
	 * are switched to match.
	 */
	private void toggleSpeaker() {
		CallSession session = getCurrentSession();
		if (ZangiApplication.getAudioManager().isSpeakerphoneOn()) {
			speakerButton.setBackgroundResource(R.drawable.speaker);
			videoSpeakerLayout.setBackgroundResource(R.drawable.speaker_layout_bg);
			if (session != null) {
				session.setConsumersPaused(false);
			}
			getAppInstance().getAudioRouter().routeToEarpiece();
		} else {
			if (session != null) {
				session.setConsumersPaused(true);
			}
			getAppInstance().getAudioRouter().routeToSpeaker();
			speakerButton.setBackgroundResource(R.drawable.speaker_active);
			videoSpeakerLayout.setBackgroundResource(R.drawable.holde_layout_bg_selected);
		}
	}

	/**
	 * Leaves selection mode, then picks a dialog. An internal call shows the call-out text once
	 * while the CALL_OUT_ACTION flag is set, and otherwise the balance message. A session without
	 * internal call info gets the invite dialog. With no session at all, it falls back to the
	 * balance message.
	 */
	private void handleNoCredit() {
		CallSession session = getCurrentSession();
		setSelectionMode(false);
		if (session != null) {
			if (session.getCallInfo() != null && session.getCallInfo().isInternal()) {
				if (preferences.getBoolean("CALL_OUT_ACTION",
						false)) {
					// The flag is cleared before the dialog is shown, so the call-out message
					// appears only once each time the flag is set.
					preferences.putBoolean("CALL_OUT_ACTION",
							false);
					showMessageDialog(R.string.call_out_text, R.string.call_out, HomeTabsFragment.class);
				} else {
					showMessageDialog(R.string.not_balnce_in_call, R.string.titel_call_timeout, HomeTabsFragment.class);
				}
			} else {
				showNotZangiDialog(R.string.send_invitation);
			}
		} else {
			showMessageDialog(R.string.not_balnce_in_call, R.string.titel_call_timeout, HomeTabsFragment.class);
		}
	}

	/**
	 * Called once the call has ended, so the hang-up and route controls can no longer act on a
	 * finished call.
	 */
	private void disableCallButtons() {
		hangButton.setEnabled(false);
		videoSpeakerLayout.setEnabled(false);
		headsetImage.setEnabled(false);
		bluetoothImage.setEnabled(false);
		speakerImage.setEnabled(false);
	}
	
	/**
	 * Builds a dialog that can't be cancelled. Each of its three buttons closes the call screen:
	 * invite sends an SMS to the session's number, learn how opens a browser, and cancel just
	 * closes. The session is captured when the dialog is built, so the invite goes to that number.
	 */
	private void showNotZangiDialog(int message) {
		final TextView textView = new TextView(getActivity());
		final CallSession session = getCurrentSession();

		alertDialog = ZangiApplication.getAlertDialog(getActivity()).create();
		alertDialog.setTitle(R.string.titel_not_zangi_number);
		textView.setTextSize(15);
		textView.setTextColor(Color.parseColor("#4f5460"));
		textView.setPadding(20, 20, 20, 20);
		alertDialog.setView(textView);
		alertDialog.setCancelable(false);
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.invite_btn), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				if (session != null) {
					sendInvitationSms(session.getPhoneNumber());
				}
				closeCallScreen();

			}
		});
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.learn_how), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String userName = preferences.getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
				String password = preferences.getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "");
				String prefix = getDefaultPreferences().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");
				// the display name starts with the country code, which is sent separately
				userName = userName.substring(prefix.length(), userName.length());
				String url = "http://buycredit.voip.example/login/loginr?username=" + userName + "&password=" + password + "&country=" + prefix + "&uri_string=buy-credit";
				// ACTION_VIEW hands the URL to whichever app handles it; the call screen is then
				// closed.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(i);
				closeCallScreen();
			}
		});

		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.cancel();
				closeCallScreen();
			}
		});
		textView.setText(message);

		alertDialog.show();
	}

	/**
	 * Clears audioRouteAvailable, then redraws the speaker icons from the router's speaker state.
	 * While the chooser is open, the Bluetooth icon is drawn at alpha 125, about half of the 255
	 * maximum.
	 */
	@Override
	public void refreshSpeakerState() {
		audioRouteAvailable = false;
		audioRouteAvailable = false;
		if (getAppInstance().getAudioRouter().isSpeakerRoute()) {
			speakerButton.setBackgroundResource(R.drawable.speaker_active);
			videoSpeakerLayout.setBackgroundResource(R.drawable.holde_layout_bg_selected);
		} else {
			speakerButton.setBackgroundResource(R.drawable.speaker);
			videoSpeakerLayout.setBackgroundResource(R.drawable.speaker_layout_bg);
		}
		if (speakerLayout.isShown()) {
			bluetoothImage.getBackground().setAlpha(125);
		}
	}

	@Override
	public void onAudioRouteReady() {
		// From here on, tapping the speaker control opens the route chooser.
		audioRouteAvailable = true;
	}

	@Override
	public void onHeadsetUnplugged() {
		headsetConnected = false;
		if (audioRouteAvailable && getAppInstance().getAudioRouter().isBluetoothRoute()) {
			speakerButton.setBackgroundResource(R.drawable.phone_select);
		}
		if (speakerLayout.isShown()) {
			headsetImage.setBackgroundResource(R.drawable.phone);
		}
	}

	@Override
	public void onHeadsetPlugged() {
		headsetConnected = true;
		if (audioRouteAvailable && getAppInstance().getAudioRouter().isBluetoothRoute()) {
			speakerButton.setBackgroundResource(R.drawable.headset_select);
		}
		if (speakerLayout.isShown()) {
			headsetImage.setBackgroundResource(R.drawable.headset);
		}
	}

	@Override
	public void onBluetoothSelected() {
		speakerButton.setBackgroundResource(R.drawable.bluetooth_select);
	}

	@Override
	public void onAudioRouteChanged() {
		if (audioRouteAvailable && headsetConnected) {
			speakerButton.setBackgroundResource(R.drawable.headset_select);
			videoSpeakerLayout.setBackgroundResource(R.drawable.speaker_layout_bg);
		} else if (audioRouteAvailable && !headsetConnected) {
			speakerButton.setBackgroundResource(R.drawable.phone_select);
			videoSpeakerLayout.setBackgroundResource(R.drawable.speaker_layout_bg);
		} else {
			speakerButton.setBackgroundResource(R.drawable.speaker);
			videoSpeakerLayout.setBackgroundResource(R.drawable.speaker_layout_bg);
		}
	}

	@Override
	public void onSpeakerSelected() {
		speakerButton.setBackgroundResource(R.drawable.speaker_active);
		videoSpeakerLayout.setBackgroundResource(R.drawable.holde_layout_bg_selected);
	}

	/**
	 * Does nothing when the fragment has no activity. Cancel closes the call screen only when
	 * class1 is non-null, and learn how always closes it before opening the browser.
	 */
	protected void showMessageDialog(int message, int title, final Class<?> class1) {
		if (getActivity() != null) {
			alertDialog = ZangiApplication.getAlertDialog(getActivity()).create();
			alertDialog.setTitle(title);
			alertDialog.setCancelable(false);
			final TextView textView = new TextView(getActivity());
			textView.setText(message);
			textView.setTextSize(15);
			textView.setTextColor(Color.parseColor("#4f5460"));
			textView.setPadding(20, 20, 20, 20);
			alertDialog.setView(textView);
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					alertDialog.cancel();
					if (class1!=null) {
						closeCallScreen();
					}
				}
			});
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.learn_how), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Unlike showNotZangiDialog, all three values here come from the default
					// preferences.
					String userName = getDefaultPreferences().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
					String password = getDefaultPreferences().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "");
					String prefix = getDefaultPreferences().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");
					// the display name starts with the country code, which is sent separately
					userName = userName.substring(prefix.length(), userName.length());
					String url = "http://buycredit.voip.example/login/loginr?username=" + userName + "&password=" + password + "&country=" + prefix + "&uri_string=buy-credit";
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					closeCallScreen();
					startActivity(i);
				}
			});
			alertDialog.show();
		}
	}

	@Override
	public void onUiEvent(ZangiUIEventArgs args) {
		switch (args.getEventType()) {
		case TERMWAIT:
		case TERMINATED:
			Logger.d(TAG, "!!!!!TERMINATED");
			Logger.d(TAG, "PING-PONG processUIEvent TERMINATED");
			infoText.setText(R.string.call_end);
			disableCallButtons();
			break;
		case REQUEST_TIME_OUT:
		case UNAVAILABLE:
			Logger.d(TAG, "UNAVAILABLE");
			infoText.setText(R.string.call_end);
			disableCallButtons();
			break;
		case CLOSE_CALL_RESULT:
			Logger.d(TAG, "!!!!!TERMINATED");
			Logger.d(TAG, "PING-PONG processUIEvent TERMINATED");
			infoText.setText(R.string.call_failed);
			disableCallButtons();
			break;
		case NOCREDIT:
			handleNoCredit();
			break;
		case INCOMING:
			setSelectionMode(false);
			break;
		case RINGING:
			infoText.setText(R.string.ringing_txt);
			break;
		case INFO:
			Logger.d(TAG, "INFO");
			break;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		getAppInstance().getAudioRouter().getMediaEventNotifier().addListener(this);
		getAppInstance().getAudioRouter().getMediaStateNotifier().addListener(this);
		getAppInstance().getAudioRouter().getMediaListeners().addListener(this);

		audioRouteAvailable = getAppInstance().getAudioRouter().getMediaEventNotifier().isActive();
		headsetConnected = getAppInstance().getAudioRouter().getMediaStateNotifier().isActive();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built for the proximity-sensor unregister action; the session is only logged here.
		unregisterIntent = new Intent("com.zalrebex.wizzy.PROXIMITY_SENSOR_UNREGISTER");

		CallSession session = getCurrentSession();
		Logger.d(TAG, "OnCreate session=!!!!!" + session);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.screen_outgoing_call, container, false);
		optionsLayout = (RelativeLayout) v.findViewById(R.id.layout_options);
		hangButton = (ImageView) v.findViewById(R.id.vie1w_call_trying_imageButton_hang);
		displayName = (TextView) v.findViewById(R.id.dial_display_name);
		displayNumber = (TextView) v.findViewById(R.id.dial_display_number);
		speakerButton = (ImageView) v.findViewById(R.id.video_phone_speaker);
		avatarImage = (ImageView) v.findViewById(R.id.view_call_trying_imageView_avatar);
		defaultAvatar = getResources().getDrawable(R.drawable.default_contact_avatar);
		infoText = (TextView) v.findViewById(R.id.view_call_trying_textView_info);
		headsetImage = (ImageView) v.findViewById(R.id.headset_image);
		backgroundImage = (ImageView) v.findViewById(R.id.calling_screen_bg);
		bluetoothImage = (ImageView) v.findViewById(R.id.bluetooth_image);
		speakerImage = (ImageView) v.findViewById(R.id.speaker_image);
		speakerLayout = (RelativeLayout) v.findViewById(R.id.speaker_layout);
		videoSpeakerLayout = (RelativeLayout) v.findViewById(R.id.video_speaker_layout_id);
		final ImageView callMessage=(ImageView)v.findViewById(R.id.video_phone_call_message);
		callMessage.getBackground().setAlpha(125);
		final ImageView mute=(ImageView)v.findViewById(R.id.video_phone_mute);
		mute.getBackground().setAlpha(125);
		final ImageView keypad=(ImageView)v.findViewById(R.id.video_phone_keypad);
		keypad.getBackground().setAlpha(125);
		final ImageView hold=(ImageView)v.findViewById(R.id.video_phone_hold);
		hold.getBackground().setAlpha(125);
		final ImageView camera=(ImageView)v.findViewById(R.id.video_phone_camera);
		camera.getBackground().setAlpha(125);
		if (audioRouteAvailable) {
			speakerButton.setBackgroundResource(R.drawable.bluetooth_select);
		}

		hangButton.setOnClickListener(new View.OnClickListener() {
			// The button is disabled at once to stop repeated taps, and it is enabled again only
			// if hangUpCall returns false.
			@Override
			public void onClick(View v) {
				hangButton.setEnabled(false);
				infoText.setText(R.string.call_end);
				boolean ok = hangUpCall();
				if (!ok) {
					hangButton.setEnabled(true);
				}
			}
		});

		headsetImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (headsetConnected) {
					speakerButton.setBackgroundResource(R.drawable.headset_select);
				} else {
					speakerButton.setBackgroundResource(R.drawable.phone_select);
				}
				if (hideTimer != null) {
					hideTimer.cancel();
					hideTimer = null;
				}
				speakerLayout.setVisibility(View.GONE);
				CallSession session = getCurrentSession();
				if (session != null) {
					session.setConsumersPaused(false);
				}
				getAppInstance().getAudioRouter().routeToEarpiece();
			}
		});

		bluetoothImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CallSession session = getCurrentSession();
				if (session != null) {
					session.setConsumersPaused(false);
				}
				speakerButton.setBackgroundResource(R.drawable.bluetooth_select);
				getAppInstance().getAudioRouter().routeToBluetooth();
				if (hideTimer != null) {
					hideTimer.cancel();
					hideTimer = null;
				}
				speakerLayout.setVisibility(View.GONE);
			}
		});

		speakerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				speakerButton.setBackgroundResource(R.drawable.speaker_active);
				videoSpeakerLayout.setBackgroundResource(R.drawable.holde_layout_bg_selected);
				CallSession session = getCurrentSession();
				if (session != null) {
					session.setConsumersPaused(true);
				}
				getAppInstance().getAudioRouter().routeToSpeaker();
				if (hideTimer != null) {
					hideTimer.cancel();
					hideTimer = null;
				}
				speakerLayout.setVisibility(View.GONE);
			}
		});

		videoSpeakerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (audioRouteAvailable) {
					if (speakerLayout.isShown()) {
						if (hideTimer != null) {
							hideTimer.cancel();
							hideTimer = null;
						}
						speakerLayout.setVisibility(View.GONE);
					} else {
						// hide the route chooser automatically after a while
						if (hideTimer == null) {
							hideTimer = new NamedTimer("speaker layout hide");
							// 5000 ms, so the chooser disappears after five seconds unless the
							// user picks a route first.
							hideTimer.schedule(createHideTask(), 5000);
						}
						bluetoothImage.getBackground().setAlpha(250);
						if (headsetConnected) {
							headsetImage.setBackgroundResource(R.drawable.headset);
						} else {
							headsetImage.setBackgroundResource(R.drawable.phone);
						}
						speakerLayout.setVisibility(View.VISIBLE);
					}
				} else {
					toggleSpeaker();
				}
			}
		});

		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (alertDialog != null) {
			alertDialog.dismiss();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		getAppInstance().getAudioRouter().getMediaEventNotifier().removeListener(this);
		getAppInstance().getAudioRouter().getMediaStateNotifier().removeListener(this);
		getAppInstance().getAudioRouter().getMediaListeners().removeListener(this);
		Logger.i(TAG, "!!!!!onDetach!!!");
	}

	@Override
	public void onMediaStarted() {
	}

	@Override
	public void onMediaStopped() {
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		updateCallInfo();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		EventLogger.log("Start outgoing call", LogLevel.Info);

	}
}
