/*
 * Records voice messages to .m4a files and plays them back with a progress SeekBar, implementing
 * VoiceMessageController. Starting a recording stops playback, and an invite-event broadcast or
 * any phone call-state change stops both. Two states are kept apart: state tracks recording
 * (RECORDING or READY) and playState tracks playback (IN_PLAY or STOPED_PLAY). During playback, an
 * inner CountDownTimer polls the player, moves the SeekBar, updates the playTime text and
 * broadcasts a VOICE_MSG_UPDATE intent saying whether audio is playing.
 */
package com.zalrebex.wizzy.navigation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.SeekBar;

import com.zalrebex.wizzy.text.BitmapUtils;
import com.zalrebex.wizzy.voice.VoiceMessageController;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.MediaUtils;
import com.zalrebex.zangi.core.connection.keepalive.StoragePaths;

import java.io.File;
import java.io.IOException;

public class VoiceMessageManager implements VoiceMessageController {

	private MediaRecorder          recorder;
	private MediaPlayer            player;
	private BroadcastReceiver      inviteReceiver;
	private TelephonyManager       telephonyManager;
	private Context                context;
	private ProgressTimer          progressTimer;
	/**
	 * False only between startRecording and the next stop. getRecorder returns null whenever this
	 * is true.
	 */
	private boolean                idle;
	private String                 tag           = VoiceMessageManager.class.getCanonicalName();
	/**
	 * Recording cap in milliseconds (30 seconds), handed to MediaRecorder.setMaxDuration.
	 */
	private final int              maxRecordDuration = 30000;
	private String	               recordPath	  = null;
	/**
	 * Key of the item being played. play compares against it to decide whether a repeat call only
	 * stops the current clip.
	 */
	private String                 playingPath   = "";
	/**
	 * Time text in the form 0:ss, rewritten on every tick and when playback finishes.
	 */
	private String                 playTime      = "0:00";
	private RecordState            state         = RecordState.READY;
    private RecordState            playState     = RecordState.STOPED_PLAY;

    public enum RecordState {
		RECORDING,
        READY,
        IN_PLAY,
        STOPED_PLAY

    }

    public VoiceMessageManager(Context context) {
    	this.context = context;
		this.idle = true;
    	registerInviteReceiver();

    	// Field initializers run before this constructor body, so phoneListener is already
    	// non-null when listen receives it.
    	telephonyManager = (TelephonyManager)ZangiApplication.getContext()
		    .getSystemService(Context.TELEPHONY_SERVICE);

		telephonyManager.listen(phoneListener,
                                PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void broadcastPlayState(Context context, boolean playing) {
    	Intent intent = new Intent("com.zalrebex.wizzy.VOICE_MSG_UPDATE");
    	intent.putExtra("com.zalrebex.wizzy.VOICE_MSG_PLAY_STATE", playing);
    	context.sendBroadcast(intent);
    }

	private void registerInviteReceiver() {
		this.inviteReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Logger.error(tag, "!!!!!Handle Invite");
				idle = true;
				stopPlayback();
				stopRecording();
			}
		};

		this.context.registerReceiver(inviteReceiver,
                                      new IntentFilter("com.zalrebex.wizzy.ACTION_INVITE_EVENT"));
	}

	public MediaRecorder getRecorder() {
		return !idle? recorder : null;
	}

	public void setState(RecordState state) {
		this.state = state;
	}

	public void play(String playPath,
                     String playingPath,
                     SeekBar progressSeekBar) throws IllegalArgumentException,
			                                         SecurityException,
			                                         IllegalStateException,
			                                         IOException {
		playTime = "0:00";

		// This makes play a toggle. A second call with the same playingPath stops the clip and
		// returns, while a different path stops the old clip and goes on to start the new file.
		if (player != null && player.isPlaying() && progressTimer != null) {
			// onFinish is called directly so the SeekBar, playTime and play state reset at once;
			// cancel then stops further ticks.
			progressTimer.onFinish();
			progressTimer.cancel();
			player.stop();
			player.reset();

			if (getPlayingPath().equals(playingPath)) {
				return;
			}

		}

		File fileToPlay = new File(playPath);
		// A missing file returns before playingPath or the player are replaced.
		if (!fileToPlay.exists()) {
			Logger.warn(tag, playPath + " notexists()");
			return;
		}

		setPlayingPath(playingPath);
		// The old player, perhaps just stopped and reset above, is released before a new one is
		// created.
		if (player != null) {
			player.release();
		}
		player = new MediaPlayer();

		try {
			player.setDataSource(playPath);
		}
		catch (IOException e) {
            // If the data source cannot be set, playback ends here with a false play-state
            // broadcast.
            broadcastPlayState(context, false);
			Logger.error(tag, e.getMessage());
            return;
		}

		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// prepare runs synchronously. Its exceptions reach the caller with playState still
		// unchanged.
		player.prepare();

		// The timer lasts the prepared clip's duration and ticks every 60 ms, so a 12000 ms clip
		// gets about 200 ticks.
		progressTimer = new ProgressTimer(player, 60, progressSeekBar);
		setPlayState(RecordState.IN_PLAY);
		player.start();
		progressTimer.start();

		// On natural completion the timer is finished and cancelled, just as stopPlayback does,
		// which leaves playState at STOPED_PLAY.
		player.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				progressTimer.onFinish();
				progressTimer.cancel();
			}
		});
		
	}

	public boolean deleteFile(String recordedFile) {
		File fileToDelete = new File(recordedFile);
		return fileToDelete.delete();
	}

	/**
	 * Uses a throwaway player to read the length in milliseconds. Any failure is logged and gives
	 * 0, and the player is released in every case.
	 */
	public int getDuration(String filePath) {
		int duration = 0;
		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(filePath);
			mp.prepare();
			duration = mp.getDuration();
		}
		catch (Exception e) {
			Logger.error(tag, e.getMessage());
		}
		finally {
			mp.release();
		}
		return duration;
	}

	public String getRecordPath() {
		return recordPath;
	}

	public void setPlayState(RecordState state) {
		playState = state;
	}
	
	/**
	 * Runs on every call-state change, whatever the new state, and stops both recording and
	 * playback.
	 */
	private final PhoneStateListener phoneListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
	        idle = true;
	    	stopPlayback();
	        stopRecording();
	    }
    };

	public void startRecording() {

		MediaUtils.createDirectories();
		
		String fileName = "";
		long currentTimeMillis = System.currentTimeMillis();
		idle = false;

		// Playback is stopped first so that recording and playback never run at the same time.
		stopPlayback();

		setState(RecordState.RECORDING);
		// The name embeds the current time in milliseconds, giving voice_<millis>.m4a in
		// VOICE_DIR, so each recording gets its own file.
		fileName = StoragePaths.VOICE_DIR  + "voice_" + currentTimeMillis + ".m4a";
		recordPath = fileName;
		recorder = new MediaRecorder();
		
		// MediaRecorder needs this order: audio source, then output format, then encoder and
		// output file, all before prepare.
		recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		recorder.setOutputFile(fileName);
		recorder.setMaxDuration(maxRecordDuration);
		
		try {
			recorder.prepare();
			recorder.start();
		}
		catch (IOException e) {
			e.printStackTrace();
			recorder.release();
			recorder = null;
			idle = true;
			recordPath = null;
			setState(RecordState.READY);
		}

	}

	public void setPlayingPath(String playingPath) {
		this.playingPath = playingPath;
	}

	public void stopRecording() {

		// idle and READY are set even when there is no recorder, so a repeat call only resets
		// these flags.
		idle = true;
		if (recorder != null) {
			try {
				// stop throws a RuntimeException when too little was recorded, so it is caught and
				// logged and release still runs. recordPath is kept so the caller can use the file
				// afterwards.
				recorder.stop();
			} catch (RuntimeException e) {
				Logger.d(tag, e.getMessage());
			}
			recorder.release();
			recorder = null;
		}
		setState(RecordState.READY);
	}

	public RecordState getState() {
		return state;
	}

    public RecordState getPlayState() {
		return playState;
	}

	public String getPlayingPath() {
		return playingPath;
	}

	public String getPlayTime() {
		return playTime;
	}

	public void stopPlayback() {
		// Acts only while audio is actually playing. A finished or never-started player is left as
		// it is.
		if (player != null && player.isPlaying() && progressTimer != null) {
			progressTimer.onFinish();
			progressTimer.cancel();
			player.stop();
			player.reset();
		}
	}

	private class ProgressTimer extends CountDownTimer {
		private SeekBar progressBar;
		private MediaPlayer player;

		public ProgressTimer(MediaPlayer player, long countDownInterval, SeekBar progressSeekBar) {
			// Counts down the player's duration in milliseconds, so the player must already be
			// prepared.
			super(player.getDuration(), countDownInterval);
			this.player = player;
			progressBar = progressSeekBar;
		}
		
		  /**
		   * Integer percentage: position 4500 of 12000 ms gives 450000 / 12000 = 37.
		   */
		  private int calculatePercent(int duration, int currentTime) {
			return (currentTime * 100) / (duration);
		}
		
		@Override
		public void onFinish() {
			// playTime becomes the whole clip length from BitmapUtils.toSeconds. A single digit
			// gets a leading zero, so 7 reads 0:07 and 25 reads 0:25.
			String seconds = String.valueOf(BitmapUtils.toSeconds((long) player.getDuration()));
			playTime = seconds.length() > 1? "0:" + seconds : "0:0" + seconds;
			
			setPlayState(RecordState.STOPED_PLAY);
            broadcastPlayState(context, false);
			progressBar.setProgress(0);
		}
		
		@Override
		public void onTick(long millisUntilFinished) {
			int duration     = player.getDuration();
			int curentDura   = player.getCurrentPosition();
			int percentFirst = calculatePercent(duration, curentDura);
			progressBar.setProgress(percentFirst);
			Logger.d("MEDIS_PLAYER_VALUE", "DYURATION ==== " + duration);
			Logger.d("MEDIS_PLAYER_VALUE", "Position ==== " + curentDura);

			// Whole elapsed seconds, truncated: a position of 8300 ms gives 8, shown as 0:08.
			String seconds = String.valueOf(player.getCurrentPosition() / 1000);
            playTime = seconds.length() > 1? "0:" + seconds : "0:0" + seconds;
			
			// A true broadcast is sent on every tick, not only when the state changes.
			broadcastPlayState(context, true);
		}
	}
}
