/*
 * Switches call audio between earpiece, speaker and bluetooth through the application's
 * AudioManager, and passes route news to listener lists. The constructor registers a receiver for
 * wired-headset plug broadcasts, which calls the state listeners and the event listeners on each
 * plug or unplug. The route methods set the AudioManager flags first and then call the event
 * listeners. Each query reads the AudioManager at call time, so results also follow route changes
 * made outside this class.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.media.listeners.CallMediaEventListener;
import com.zalrebex.zangi.core.media.listeners.CallMediaListener;
import com.zalrebex.zangi.core.media.listeners.CallMediaStateListener;
import com.zalrebex.zangi.core.services.types.MediaRoutingType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Where call audio goes: earpiece (or the wired headset when one is in), speaker or bluetooth.
 * Watches the wired headset and tells the listening call sessions and screens of plugs and route
 * changes.
 */
@SuppressWarnings("deprecation")
public class AudioRouteService {

    /**
     * The listeners of one kind of audio-route news, and whether the state they follow is on now.
     */
    public static class Notifier<T> {
        /**
         * Loops in the receiver and the route methods walk a snapshot of this copy-on-write list,
         * so a listener may add or remove listeners while it is being called without disturbing
         * the loop.
         */
        private final List<T> listeners = new CopyOnWriteArrayList<T>();
        /**
         * Fixed at construction: true makes isActive report the wired headset, false the
         * communication audio mode.
         */
        private final boolean headset;

        Notifier(boolean headset) {
            this.headset = headset;
        }

        public void addListener(T listener) {
            // Adding the same listener twice is ignored, so each listener gets one call per event.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public void removeListener(T listener) {
            listeners.remove(listener);
        }

        /**
         * For headset news: a wired headset is in. For route news: call audio is routed.
         */
        public boolean isActive() {
            AudioManager audioManager = ZangiApplication.getAudioManager();
            // For route news, active means the audio mode is MODE_IN_COMMUNICATION, the mode
            // CallSoundService.prepareOutgoingCall sets.
            return headset ? audioManager.isWiredHeadsetOn() : audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION;
        }
    }

    /**
     * Only this notifier is built with true, so its isActive follows the wired headset while the
     * other two follow the communication mode.
     */
    private final Notifier<CallMediaStateListener> mediaStateNotifier = new Notifier<CallMediaStateListener>(true);
    private final Notifier<CallMediaEventListener> mediaEventNotifier = new Notifier<CallMediaEventListener>(false);
    private final Notifier<CallMediaListener> mediaListeners = new Notifier<CallMediaListener>(false);

    public AudioRouteService() {
        // The receiver is registered on the application context in the constructor, so plug news
        // arrives from the moment the service exists.
        ZangiApplication.getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The plug broadcast's state extra is 1 when a headset goes in and 0 when it comes
                // out; a missing extra counts as unplugged.
                boolean plugged = intent.getIntExtra("state", 0) == 1;
                for (CallMediaStateListener listener : mediaStateNotifier.listeners) {
                    if (plugged) {
                        // Each state listener gets two callbacks per plug or unplug, always in
                        // this order.
                        listener.onHeadsetConnected2();
                        listener.onHeadsetPlugged();
                    } else {
                        listener.onHeadsetDisconnected2();
                        listener.onHeadsetUnplugged();
                    }
                }
                for (CallMediaEventListener listener : mediaEventNotifier.listeners) {
                    if (plugged) {
                        // Event listeners hear of a headset route only on plug-in, but of a route
                        // change on both plug and unplug.
                        listener.onAudioRoutedToHeadset();
                    }
                    listener.onAudioRouteChanged();
                }
            }
        }, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
    }

    public Notifier<CallMediaStateListener> getMediaStateNotifier() {
        return mediaStateNotifier;
    }

    public Notifier<CallMediaEventListener> getMediaEventNotifier() {
        return mediaEventNotifier;
    }

    public Notifier<CallMediaListener> getMediaListeners() {
        return mediaListeners;
    }

    private AudioManager audioManager() {
        return ZangiApplication.getAudioManager();
    }

    public void routeToSpeaker() {
        AudioManager audioManager = audioManager();
        // Bluetooth SCO is switched off before the speaker goes on, so the audio does not stay on
        // the bluetooth link.
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
        audioManager.setSpeakerphoneOn(true);
        for (CallMediaEventListener listener : mediaEventNotifier.listeners) {
            listener.onAudioRoutedToSpeaker();
            listener.onSpeakerSelected();
            listener.onAudioRouteChanged();
        }
    }

    public void routeToEarpiece() {
        AudioManager audioManager = audioManager();
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
        audioManager.setSpeakerphoneOn(false);
        for (CallMediaEventListener listener : mediaEventNotifier.listeners) {
            listener.onAudioRouteChanged();
        }
    }

    public void routeToBluetooth() {
        AudioManager audioManager = audioManager();
        // The speaker goes off first, then SCO is started and flagged on, so isBluetoothRoute
        // reads true right after this call.
        audioManager.setSpeakerphoneOn(false);
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
        for (CallMediaEventListener listener : mediaEventNotifier.listeners) {
            listener.onAudioRoutedToBluetooth();
            listener.onBluetoothSelected();
            listener.onAudioRouteChanged();
        }
    }

    public boolean isSpeakerRoute() {
        return audioManager().isSpeakerphoneOn();
    }

    public boolean isBluetoothRoute() {
        return audioManager().isBluetoothScoOn();
    }

    /**
     * The earpiece, or the wired headset when one is in.
     */
    public boolean isEarpieceRoute() {
        // Derived from the two flags: with speaker and SCO both off, audio is on the earpiece or a
        // wired headset, which this check does not tell apart.
        return !isSpeakerRoute() && !isBluetoothRoute();
    }

    /**
     * A phone call of the system rings or is held.
     */
    public boolean isSystemCallActive() {
        TelephonyManager telephony = (TelephonyManager) ZangiApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // True in the ringing and off-hook states, false only when idle.
        return telephony.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    public boolean isAudioGoesByHeadset() {
        AudioManager audioManager = audioManager();
        return audioManager.isWiredHeadsetOn() || audioManager.isBluetoothScoOn();
    }

    public MediaRoutingType getHeadsetRoutingType() {
        AudioManager audioManager = audioManager();
        // The checks run in priority order, bluetooth before a wired headset before the speaker;
        // for example a wired headset in with the speaker on gives
        // ROUTING_HEADSET_HARDWARE_CONNECTED.
        if (audioManager.isBluetoothScoOn()) {
            return MediaRoutingType.ROUTING_BLUETOOTH;
        }
        if (audioManager.isWiredHeadsetOn()) {
            return MediaRoutingType.ROUTING_HEADSET_HARDWARE_CONNECTED;
        }
        if (audioManager.isSpeakerphoneOn()) {
            return MediaRoutingType.ROUTING_SPEAKER;
        }
        return MediaRoutingType.ROUTING_EARPIECE;
    }
}
