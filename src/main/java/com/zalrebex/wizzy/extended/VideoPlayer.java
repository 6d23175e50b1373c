package com.zalrebex.wizzy.extended;

import android.media.MediaPlayer;

/**
 * The player behind the video preview and the media pager; the screens drive it through the plain
 * MediaPlayer calls and show its picture on their SurfaceView.
 */
public class VideoPlayer extends MediaPlayer {
}
