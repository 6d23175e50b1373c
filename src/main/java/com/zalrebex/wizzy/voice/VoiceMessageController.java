/*
 * Declares the voice-message operations that VoiceMessageManager provides: recording to a path,
 * playback that drives a SeekBar, state and timing queries, and file delete and duration helpers.
 * Its state type is the RecordState enum nested in VoiceMessageManager.
 */
package com.zalrebex.wizzy.voice;

import android.media.MediaRecorder;
import android.widget.SeekBar;

import com.zalrebex.wizzy.navigation.VoiceMessageManager.RecordState;

import java.io.IOException;

public interface VoiceMessageController {

    String getRecordPath();

    void startRecording();
    void stopRecording();

    void play(String filePath,
              String playingPath,
              SeekBar progressSeekBar)
                                           throws IOException;
	void stopPlayback();

	MediaRecorder getRecorder();
	RecordState   getState();
    RecordState   getPlayState();
	String        getPlayingPath();
	String        getPlayTime();

    boolean deleteFile(String filePath);
    int     getDuration(String filePath);
}
