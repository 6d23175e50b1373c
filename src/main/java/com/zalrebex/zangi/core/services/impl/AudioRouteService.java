package com.zalrebex.zangi.core.services.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.media.listeners.CallMediaEventListener;
import com.zalrebex.zangi.core.media.listeners.CallMediaStateListener;
import com.zalrebex.zangi.core.services.types.MediaRoutingType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Where call audio can go. Watches the wired headset and tells the call sessions that listen when
 * it is plugged in or out.
 */
public class AudioRouteService {

    /**
     * The listeners of one kind of audio-route news.
     */
    public static class Notifier<T> {
        private final List<T> listeners = new CopyOnWriteArrayList<T>();

        public void addListener(T listener) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public void removeListener(T listener) {
            listeners.remove(listener);
        }
    }

    private final Notifier<CallMediaStateListener> mediaStateNotifier = new Notifier<CallMediaStateListener>();
    private final Notifier<CallMediaEventListener> mediaEventNotifier = new Notifier<CallMediaEventListener>();

    public AudioRouteService() {
        ZangiApplication.getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean plugged = intent.getIntExtra("state", 0) == 1;
                for (CallMediaStateListener listener : mediaStateNotifier.listeners) {
                    if (plugged) {
                        listener.onHeadsetConnected2();
                    } else {
                        listener.onHeadsetDisconnected2();
                    }
                }
                for (CallMediaEventListener listener : mediaEventNotifier.listeners) {
                    if (plugged) {
                        listener.onAudioRoutedToHeadset();
                    }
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

    @SuppressWarnings("deprecation")
    public boolean isAudioGoesByHeadset() {
        AudioManager audioManager = ZangiApplication.getAudioManager();
        return audioManager.isWiredHeadsetOn() || audioManager.isBluetoothScoOn();
    }

    @SuppressWarnings("deprecation")
    public MediaRoutingType getHeadsetRoutingType() {
        AudioManager audioManager = ZangiApplication.getAudioManager();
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
