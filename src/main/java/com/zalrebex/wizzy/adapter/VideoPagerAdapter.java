/*
 * Pages through message attachments: files of type ordinal 1 get a zoomable image page, and
 * ordinal 2 gets a thumbnail with a play button. Pressing play stores that page's surface and
 * container under its position, anchors a new VideoControllerView, registers the adapter as the
 * surface callback and creates a VideoPlayer with the file as its source. When the surface exists,
 * surfaceCreated binds it and prepares asynchronously; onPrepared then shows the controller,
 * resizes the surface and starts playback. Only one player exists at a time, shared by all pages,
 * and the controller calls that reach it do nothing or return 0 while it is null.
 */
package com.zalrebex.wizzy.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.ZangiMainApplication;
import com.zalrebex.wizzy.extended.VideoControllerView;
import com.zalrebex.wizzy.extended.VideoPlayer;
import com.zalrebex.wizzy.screens.imageloader.ImageWorker;
import com.zalrebex.wizzy.screens.sms.TouchImageView;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class VideoPagerAdapter extends PagerAdapter implements MediaPlayer.OnPreparedListener, SurfaceHolder.Callback, VideoControllerView.MediaPlayerControl {
	private List<ZangiMessageFile> files;
	private Activity activity;
	private ImageWorker imageLoader;
	private LayoutInflater inflater;
	private ImageView thumbnailView;
	private Button playButton;
	private VideoPlayer videoPlayer;
	private final ViewPager viewPager;
	String blankText = " ";
	/**
	 * getItemPosition compares message ids against this value; a single space is its resting
	 * value.
	 */
	String pendingMsgId = " ";
	private VideoControllerView controller;
	private final static String TAG = VideoPagerAdapter.class.getCanonicalName();
	/**
	 * Keyed by page position and filled only when play is pressed; the getCurrent helpers read the
	 * entry for the pager's current item.
	 */
	private HashMap<Integer,FrameLayout> frameLayouts;
	private HashMap<Integer,SurfaceView> surfaceViews;

	public VideoPagerAdapter(Activity activity, List<ZangiMessageFile> files, ViewPager viewPager) {
		this.files = files;
		this.activity = activity;
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.frameLayouts = new HashMap<Integer,FrameLayout>();
		this.surfaceViews = new HashMap<Integer,SurfaceView>();
		this.viewPager = viewPager;
	}

	/**
	 * Looks up the platform's status_bar_height dimension by name and returns 0 when the resource
	 * is not found.
	 */
	private static int getStatusBarHeight(Activity activity) {
		Resources resources = ZangiMainApplication.getContext().getResources();
		int result = 0;
		int resource = resources.getIdentifier("status_bar_height", "dimen", "android");
		if (resource > 0) {
			result = resources.getDimensionPixelSize(resource);
		}
		return result;
	}

	/**
	 * Returns {width, height} in pixels with the status bar taken off the height. For example,
	 * 1080x1920 with a 63 px bar gives {1080, 1857}.
	 */
	private int[] getScreenSize() {
		Display display = activity.getWindowManager().getDefaultDisplay();
		int[] size = new int[2];
		Point point = new Point();
		display.getSize(point);
		size[0] = point.x;
		size[1] = point.y - getStatusBarHeight(activity);
		return size;
	}
	
	private FrameLayout getCurrentFrameLayout(){
		return frameLayouts.get(viewPager.getCurrentItem());
	}

	private SurfaceView getCurrentSurfaceView(){
		return surfaceViews.get(viewPager.getCurrentItem());
	}
	
	/**
	 * Frees the player and drops the cached views and the activity. After this, start and the
	 * other player controls find no player and do nothing.
	 */
	public void release() {
		if (videoPlayer != null) {
			videoPlayer.release();
			videoPlayer = null;
		}
		frameLayouts.clear();
		surfaceViews.clear();
		activity= null;
		viewPager.clearDisappearingChildren();
		viewPager.removeAllViews();
	}
	
	private void abortVideo(View videoView, SurfaceHolder holder) {
		// The callback is removed first, so a later surfaceCreated does not act on the player
		// released below. The page then shows its thumbnail again.
		holder.removeCallback(this);
		videoPlayer.release();
		videoPlayer = null;
		videoView.findViewById(R.id.videoSurface).setVisibility(View.GONE);
		videoView.findViewById(R.id.thumbnail_image).setVisibility(View.VISIBLE);
	}

	public void setupVideoClick(SurfaceView video) {
		video.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Tapping the video shows the controller created by the latest play press.
				controller.show();
			}
		});
	}

	public void setImageLoader(ImageWorker imageLoader) {
		this.imageLoader = imageLoader;
	}

	public void setFiles(List<ZangiMessageFile> files) {
		this.files = files;
		// Goes through the overridden notifyDataSetChanged, so the current video surface is
		// resized too.
		notifyDataSetChanged();
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public void destroyItem(ViewGroup container, final int position, Object object) {
		Logger.d(TAG,"!!!!!destroyItem position="+ position);
		Logger.d(TAG,"Runtime.getRuntime().freeMemory()="+ Runtime.getRuntime().freeMemory());
		// Treats the page's first child as an ImageView: its drawable's callback is cleared, and
		// it is removed from the page before the page leaves the container.
		ImageView im = (ImageView)((ViewGroup) object).getChildAt(0);
		if (im != null) {
			im.getDrawable();
			im.destroyDrawingCache();
			im.getDrawable().setCallback(null);
		}
		viewPager.clearDisappearingChildren();
		((View) object).destroyDrawingCache();
		if (im != null) {
			((ViewGroup) object).removeView(im);
		}
		container.removeView(((View) object));
	}

	@Override
	public int getBufferPercentage() {
		return 0;
	}

	@Override
	public int getCount() {
		return files.size();
	}

	/**
	 * 0 while there is no player: before a play press, after a failed one, or after release.
	 */
	@Override
	public int getCurrentPosition() {
		return videoPlayer == null ? 0 : videoPlayer.getCurrentPosition();
	}

	@Override
	public int getDuration() {
		return videoPlayer == null ? 0 : videoPlayer.getDuration();
	}

	@Override
	public int getItemPosition(Object object) {
		// The answer ignores which page asks. The first call after a match marks that file as
		// delivered, resets pendingMsgId and returns POSITION_NONE, so the pager recreates the
		// page that asked. Every other call leaves the pages as they are.
		for (int i = 0; i < files.size(); i++) {
			if (files.get(i).getMsgId().equals(pendingMsgId)) {
				files.get(i).setStatus(ZangiMessage.STATUS_USER_DELIVERED);
				pendingMsgId = " ";
				return POSITION_NONE;
			}
		}
		return POSITION_UNCHANGED;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		View view = null;
		final ZangiMessageFile file = files.get(position);

		// Only ordinals 1 and 2 produce a page; any other type adds nothing and returns null.
		if (file.getMsgTypeOrdinal() == 1) {
		

			view = inflater.inflate(R.layout.image_zoom_layout, null);
			TouchImageView imageView = (TouchImageView) view.findViewById(R.id.imageView);
			// Incoming files with a negative status load the thumbnail path instead of the full
			// file.
			if (file.isIncoming() && file.getMsgStatus() < 0) {
				imageLoader.loadImage(file.getThumbPath(), imageView, R.drawable.deletet_file);
			} else {
				imageLoader.loadImage(file.getFilePath(), imageView, R.drawable.deletet_file);
			}
			// Building an image page stops a playing video by resetting the shared player.
			if (isPlaying()) {
				videoPlayer.reset();
			}

			((ViewPager) container).addView(view, 0);
		} else if (file.getMsgTypeOrdinal() == 2) {

			final View videoView = inflater.inflate(R.layout.activity_video_player, null);
			videoView.findViewById(R.id.video_container);
			thumbnailView = (ImageView) videoView.findViewById(R.id.thumbnail_image);
			playButton = (Button) videoView.findViewById(R.id.play_button);
			if (file.isIncoming() && file.getMsgStatus() < 0) {
				imageLoader.loadImage(file.getThumbPath(), thumbnailView, R.drawable.deletet_file);
			} else {
				imageLoader.loadImage(file.getThumbPath(), thumbnailView, R.drawable.deletet_file);
			}

			playButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Play does nothing for incoming files with a negative status.
					if (file.isIncoming() && file.getMsgStatus() < 0)
						return;
					final SurfaceView video = (SurfaceView) videoView.findViewById(R.id.videoSurface);
					FrameLayout ll = (FrameLayout) videoView.findViewById(R.id.videoSurfaceContainer);
					// The views are stored under this page's position, but the following lines
					// read them by the pager's current item. This works only when the pressed page
					// is the one on screen.
					surfaceViews.put(position, video);
					frameLayouts.put(position,ll);
					SurfaceHolder videoHolder = getCurrentSurfaceView().getHolder();

					controller = new VideoControllerView(activity);
					controller.setAnchorView(getCurrentFrameLayout());

					getCurrentSurfaceView().setVisibility(View.VISIBLE);
					videoView.findViewById(R.id.thumbnail_image).setVisibility(View.GONE);

					// surfaceCreated later runs setDisplay and prepareAsync on the player built
					// below.
					videoHolder.addCallback(VideoPagerAdapter.this);

					// Any earlier player is released, so only one exists at a time.
					if (videoPlayer != null) {
						videoPlayer.release();
					}
					videoPlayer = new VideoPlayer();
					// A failure here restores the thumbnail; surfaceCreated catches any later error from
					// setDisplay or prepareAsync.
					try {
						videoPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						videoPlayer.setDataSource(file.getFilePath());
						videoPlayer.setOnPreparedListener(VideoPagerAdapter.this);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
						abortVideo(videoView, videoHolder);
						return;
					} catch (SecurityException e) {
						e.printStackTrace();
						abortVideo(videoView, videoHolder);
						return;
					} catch (IllegalStateException e) {
						e.printStackTrace();
						abortVideo(videoView, videoHolder);
						return;
					} catch (IOException e) {
						e.printStackTrace();
						abortVideo(videoView, videoHolder);
						return;
					}
					setupVideoClick(getCurrentSurfaceView());
				}
			});
			view = videoView;
			((ViewPager) container).addView(view, 0);
		}

		return view;
	}

	@Override
	public boolean isPlaying() {
		return videoPlayer != null && videoPlayer.isPlaying();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key object, so an identity check is
		// enough.
		return view == ((View) object);
	}

	@Override
	public void notifyDataSetChanged() {
		SurfaceView video = getCurrentSurfaceView();
		// Resize the current video surface to fit the screen, keeping the video's aspect ratio
		if (video != null && videoPlayer != null) {
			float videoProportion;
			float screenProportion;
			int screen_width = video.getWidth();
			int screen_height = video.getHeight();
			float videoWidth = videoPlayer.getVideoWidth();
			float videoHeight = videoPlayer.getVideoHeight();
			screenProportion = screen_width / videoWidth;
			videoProportion = screen_height / videoHeight;
			float aspectratio = videoWidth / videoHeight;
			android.view.ViewGroup.LayoutParams lp = video.getLayoutParams();
			int[] screenSizes = getScreenSize();
			int W = screenSizes[0];
			int H = screenSizes[1];
			double k;
			// The scale factor k is the smaller of W/videoWidth and H/videoHeight, so the whole
			// video fits. Example: screen {1080, 1857} and a 1280x720 video give ratios 0.84375
			// and about 2.58. So k = 0.84375, and the surface becomes 1080x607.
			if (W / videoWidth >= H / videoHeight) {
				k = H / videoHeight;
			} else {
				k = W / videoWidth;
			}
			if (screenProportion > videoProportion) {
				lp.width = (int) (k * videoWidth);
				lp.height = (int) (k * videoHeight);
			} else {
				lp.width = (int) (k * videoWidth);
				lp.height = (int) (k * videoHeight);
			}
		}
		super.notifyDataSetChanged();
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// Order matters: the controller is bound to this adapter and anchored before it is shown.
		// The surface is then resized from the prepared player's video size, and playback starts
		// last.
		controller.setMediaPlayer(VideoPagerAdapter.this);
		controller.setAnchorView(getCurrentFrameLayout());
		controller.show();
		notifyDataSetChanged();
		start();
	}

	@Override
	public void pause() {
		if (videoPlayer != null) {
			videoPlayer.pause();
		}
	}

	@Override
	public Parcelable saveState() {
		// Nothing is saved for a later restore.
		return null;
	}

	@Override
	public void seekTo(int i) {
		if (videoPlayer != null) {
			videoPlayer.seekTo(i);
		}
	}

	@Override
	public void start() {
		if (videoPlayer == null) {
			return;
		}
		videoPlayer.start();
		// Keeps the controller's play/pause button in step with the player that just started.
		controller.updatePausePlay();
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i2, int i3) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		// Any failure is only logged; the surface stays visible but nothing plays.
		try {
			videoPlayer.setDisplay(surfaceHolder);
			videoPlayer.prepareAsync();
		} catch (Throwable e) {
			Logger.error(TAG, "Can't play video!!!!!");
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
	}

	@Override
	public void toggleFullScreen() {
	}
}
