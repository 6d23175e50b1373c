package com.zalrebex.zangi.core.services.impl;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;

import com.zalrebex.zangi.ZangiApplication;

/**
 * The sounds of a call: ringtone, ringback, hold music, busy tone and the call-drop sound. The
 * sounds are raw resources the app sets before they play.
 */
public class CallSoundService {

    private int holdSound;
    private int callDropSound;
    private int ringtone;
    private int inCallRingtone;
    private int deleteSound;
    private int smsSound;
    private MediaPlayer holdPlayer;
    private MediaPlayer ringtonePlayer;
    private ToneGenerator toneGenerator;

    private Context context() {
        return ZangiApplication.getContext();
    }

    private AudioManager audioManager() {
        return ZangiApplication.getAudioManager();
    }

    private MediaPlayer play(int resId, boolean looping) {
        MediaPlayer player = resId == 0 ? null : MediaPlayer.create(context(), resId);
        if (player != null) {
            player.setLooping(looping);
            if (!looping) {
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
            }
            player.start();
        }
        return player;
    }

    private static void stop(MediaPlayer player) {
        if (player != null) {
            player.stop();
            player.release();
        }
    }

    private synchronized ToneGenerator tones() {
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
        }
        return toneGenerator;
    }

    public void setHoldSound(int resId) {
        holdSound = resId;
    }

    public synchronized void startHoldSound() {
        stopHoldSound();
        holdPlayer = play(holdSound, true);
    }

    public synchronized void stopHoldSound() {
        stop(holdPlayer);
        holdPlayer = null;
    }

    public void setCallDropSound(int resId) {
        callDropSound = resId;
    }

    public void playCallDropSound() {
        play(callDropSound, false);
    }

    public void setRingtone(int resId) {
        ringtone = resId;
    }

    /**
     * Played instead of the ringtone when a call comes in during another call.
     */
    public void setInCallRingtone(int resId) {
        inCallRingtone = resId;
    }

    public void setDeleteSound(int resId) {
        deleteSound = resId;
    }

    public void setSmsSound(int resId) {
        smsSound = resId;
    }

    // The alert of a message that arrives for another chat than the open one.
    public void notifyNewMessage() {
        play(smsSound, false);
    }

    public void prepareRingtone() {
        audioManager().setMode(AudioManager.MODE_RINGTONE);
    }

    // Rings only when the ringer is on; during another call the in-call ringtone plays.
    public synchronized void startRingtone() {
        stopRingtone();
        if (audioManager().getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            boolean inCall = audioManager().getMode() == AudioManager.MODE_IN_COMMUNICATION;
            ringtonePlayer = play(inCall ? inCallRingtone : ringtone, true);
        }
    }

    /** Follows a ringer mode change: a ringtone that is playing goes quiet unless the ringer is on. */
    public synchronized void onRingerModeChanged() {
        if (ringtonePlayer != null) {
            startRingtone();
        }
    }

    public synchronized void stopRingtone() {
        stop(ringtonePlayer);
        ringtonePlayer = null;
    }

    public void prepareOutgoingCall() {
        audioManager().setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    public void startRingback() {
        tones().startTone(ToneGenerator.TONE_SUP_RINGTONE);
    }

    public void stopRingback() {
        tones().stopTone();
    }

    public void playBusyTone() {
        tones().startTone(ToneGenerator.TONE_SUP_BUSY, 3000);
    }

    // A keypad key: 0-9, 10 for '*', 11 for '#', the numbering of ToneGenerator's DTMF tones.
    public void playDtmf(int key) {
        tones().startTone(key, 150);
    }

    public void playDeleteSound() {
        play(deleteSound, false);
    }

    @SuppressWarnings("deprecation")
    public void resetAudio() {
        audioManager().setMode(AudioManager.MODE_NORMAL);
        audioManager().setSpeakerphoneOn(false);
    }

    public synchronized void releaseAudio() {
        stopHoldSound();
        stopRingtone();
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }
}
