/*
 * Holds per-call audio processing levels, tail values and on/off flags, filled either by JSON
 * binding, by one of the constructors, or by parsing a comma-separated string. serialize writes
 * all fields as one line and deserialize reads that same line back in the same field order, so the
 * two must be changed together. Any int field a constructor does not set stays 0, and updateTs is
 * set only by deserialize.
 */
package com.zalrebex.zangi.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Unknown JSON properties are skipped, so a payload with extra keys still binds instead of
 * failing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AudioProcessSettings {
    /**
     * Only the no-argument constructor sets this to true; every other constructor sets it to
     * false.
     */
    public boolean off;
    public boolean headsetOff;
    public int aecmLevel;
    public int speakerAecmLevel;
    public int aecLevel;
    public int speakerAecLevel;
    public int aecTail;
    public int maxAecTail;
    public int speakerAecTail;
    public int maxSpeakerAecTail;
    public int agcLevel;
    public int speakerAgcLevel;
    public int vadSpeakerMode;

    /**
     * No constructor assigns this, so it stays 0 unless deserialize or direct assignment sets it.
     */
    public long updateTs;

    /**
     * Used by deserialize as its starting object and usable by Jackson for binding; all numbers
     * start at 0 and off starts true.
     */
    public AudioProcessSettings() {
        off = true;
    }

    /**
     * Sets only the headset flag and the two speaker levels; aecmLevel, agcLevel, the tails and
     * vadSpeakerMode stay 0.
     */
    public AudioProcessSettings(boolean headsetOff, int speakerAecmLevel, int speakerAgcLevel) {
        this.off = false;
        this.headsetOff = headsetOff;
        this.speakerAecmLevel = speakerAecmLevel;
        this.speakerAgcLevel = speakerAgcLevel;
    }

    public AudioProcessSettings(int aecmLevel, int speakerAecmLevel, int agcLevel, int speakerAgcLevel) {
        this.off = false;
        this.headsetOff = false;
        this.aecmLevel = aecmLevel;
        this.speakerAecmLevel = speakerAecmLevel;

        // These explicit zeros match Java's field defaults.
        this.aecLevel = 0;
        this.speakerAecLevel = 0;

        this.aecTail = 0;
        this.maxAecTail = 0;
        this.speakerAecTail = 0;
        this.maxSpeakerAecTail = 0;

        this.agcLevel = agcLevel;
        this.speakerAgcLevel = speakerAgcLevel;
    }

    public AudioProcessSettings(int aecmLevel, int speakerAecmLevel, int aecLevel, int speakerAecLevel, int aecTail, int maxAecTail, int speakerAecTail, int maxSpeakerAecTail, int agcLevel, int speakerAgcLevel) {
        this.off = false;
        this.headsetOff = false;
        this.aecmLevel = aecmLevel;
        this.speakerAecmLevel = speakerAecmLevel;

        this.aecLevel = aecLevel;
        this.speakerAecLevel = speakerAecLevel;

        this.aecTail = aecTail;
        this.maxAecTail = maxAecTail;
        this.speakerAecTail = speakerAecTail;
        this.maxSpeakerAecTail = maxSpeakerAecTail;

        this.agcLevel = agcLevel;
        this.speakerAgcLevel = speakerAgcLevel;
    }

    /**
     * Same as the four-level constructor, plus vadSpeakerMode.
     */
    public AudioProcessSettings(int aecmLevel, int speakerAecmLevel, int agcLevel, int speakerAgcLevel, int vadSpeakerMode) {
        this.off = false;
        this.headsetOff = false;
        this.aecmLevel = aecmLevel;
        this.speakerAecmLevel = speakerAecmLevel;

        this.aecLevel = 0;
        this.speakerAecLevel = 0;

        this.aecTail = 0;
        this.maxAecTail = 0;
        this.speakerAecTail = 0;
        this.maxSpeakerAecTail = 0;

        this.agcLevel = agcLevel;
        this.speakerAgcLevel = speakerAgcLevel;

        this.vadSpeakerMode = vadSpeakerMode;
    }

    /**
     * Expects the order written by serialize; fewer than 13 parts throws
     * ArrayIndexOutOfBoundsException, a non-numeric number part throws NumberFormatException, and
     * a null string throws NullPointerException. Boolean.parseBoolean yields true only for "true"
     * in any case, so flag parts never throw.
     */
    public static AudioProcessSettings deserialize(String s) {
        AudioProcessSettings audioProcessSettings = new AudioProcessSettings();

        String[] ss = s.split(",");
        audioProcessSettings.off = Boolean.parseBoolean(ss[0]);
        audioProcessSettings.aecmLevel = Integer.parseInt(ss[1]);
        audioProcessSettings.speakerAecmLevel = Integer.parseInt(ss[2]);
        audioProcessSettings.aecLevel = Integer.parseInt(ss[3]);
        audioProcessSettings.speakerAecLevel = Integer.parseInt(ss[4]);
        audioProcessSettings.aecTail = Integer.parseInt(ss[5]);
        audioProcessSettings.maxAecTail = Integer.parseInt(ss[6]);
        audioProcessSettings.speakerAecTail = Integer.parseInt(ss[7]);
        audioProcessSettings.maxSpeakerAecTail = Integer.parseInt(ss[8]);
        audioProcessSettings.agcLevel = Integer.parseInt(ss[9]);
        audioProcessSettings.speakerAgcLevel = Integer.parseInt(ss[10]);
        audioProcessSettings.vadSpeakerMode = Integer.parseInt(ss[11]);
        audioProcessSettings.updateTs = Long.parseLong(ss[12]);

        // A 13-part string keeps headsetOff false, and so does any length other than exactly 14.
        // String.split drops trailing empty parts, so "…,0," still yields 13 parts.
        if (ss.length == 14) {
            audioProcessSettings.headsetOff = Boolean.parseBoolean(ss[13]);
        }
        return audioProcessSettings;
    }

    /**
     * Writes 14 parts with headsetOff last, so the result is always read back through the 14-part
     * branch of deserialize. For example, a new AudioProcessSettings() gives
     * "true,0,0,0,0,0,0,0,0,0,0,0,0,false".
     */
    public static String serialize(AudioProcessSettings audioProcessSettings) {
        StringBuilder serializedSettings = new StringBuilder();
        serializedSettings.append(audioProcessSettings.off).append(",");
        serializedSettings.append(audioProcessSettings.aecmLevel).append(",");
        serializedSettings.append(audioProcessSettings.speakerAecmLevel).append(",");
        serializedSettings.append(audioProcessSettings.aecLevel).append(",");
        serializedSettings.append(audioProcessSettings.speakerAecLevel).append(",");
        serializedSettings.append(audioProcessSettings.aecTail).append(",");
        serializedSettings.append(audioProcessSettings.maxAecTail).append(",");
        serializedSettings.append(audioProcessSettings.speakerAecTail).append(",");
        serializedSettings.append(audioProcessSettings.maxSpeakerAecTail).append(",");
        serializedSettings.append(audioProcessSettings.agcLevel).append(",");
        serializedSettings.append(audioProcessSettings.speakerAgcLevel).append(",");
        serializedSettings.append(audioProcessSettings.vadSpeakerMode).append(",");
        serializedSettings.append(audioProcessSettings.updateTs).append(",");
        serializedSettings.append(audioProcessSettings.headsetOff);

        return serializedSettings.toString();
    }

    @Override
    public String toString() {
        return "AudioProcessSettings{" +
                "off=" + off +
                ", aecmLevel=" + aecmLevel +
                ", speakerAecmLevel=" + speakerAecmLevel +
                ", aecLevel=" + aecLevel +
                ", speakerAecLevel=" + speakerAecLevel +
                ", aecTail=" + aecTail +
                ", maxAecTail=" + maxAecTail +
                ", speakerAecTail=" + speakerAecTail +
                ", maxSpeakerAecTail=" + maxSpeakerAecTail +
                ", agcLevel=" + agcLevel +
                ", speakerAgcLevel=" + speakerAgcLevel +
                ", vadSpeakerMode=" + vadSpeakerMode +
                ", updateTs=" + updateTs +
                '}';
    }
}
