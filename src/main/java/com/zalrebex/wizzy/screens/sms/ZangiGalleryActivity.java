/*
 * Full-screen pager over a chat's media files. It opens either with a forwarded file list passed
 * in the intent, or with a chat jid whose media messages are loaded from the MessageStore.
 * onCreate acquires a dim wake lock and the keep-screen-on flag, builds the VideoPagerAdapter and
 * picks the starting page. It then attaches an ImageWorker that decodes scaled images and
 * registers a receiver that reloads the list when messages for the same jid change. onDestroy
 * undoes these steps, and onPause pauses playback through the adapter.
 */
package com.zalrebex.wizzy.screens.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.WindowManager;

import com.zalrebex.wizzy.MainZangiActivity;
import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.ZangiMainApplication;
import com.zalrebex.wizzy.adapter.VideoPagerAdapter;
import com.zalrebex.wizzy.screens.imageloader.ImageWorker;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.services.MessageStore;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.MediaUtils;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;
import com.zalrebex.zangi.core.signal.CallSession;

import java.util.List;
import java.util.Locale;

public class ZangiGalleryActivity extends ChatSubActivity {
	private ViewPager mPager;
	private List<ZangiMessageFile> files;
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;
	
	private static final String TAG = ZangiGalleryActivity.class.getCanonicalName();
	VideoPagerAdapter mAdapter;
	private String jid;
	
	protected MessageStore getStorageService() {
		return NotificationEngine.getInstance2().getMessageStore();
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Reapplies the stored language setting, or the device locale's language when the stored
	    // value is "default", before the pages are redrawn.
	    String languegeCode = NotificationEngine.getInstance2().getAudioEngine().getString(AppConstants.SELECTED_LANGUAGE, "default");
	    if(!languegeCode.equals("default")){
	    	MainZangiActivity.setLocaleEn(ZangiMainApplication.getContext(), languegeCode);
			
		}else{
			MainZangiActivity.setLocaleEn(ZangiMainApplication.getContext(), Locale.getDefault().getLanguage());
		}
	   
    
	
	    // Landscape and portrait trigger the same adapter refresh; other orientation values leave
	    // the pages as they are.
	    if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
	    	mAdapter.notifyDataSetChanged();
	    } else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
	    	mAdapter.notifyDataSetChanged();
	    }
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The lock is held from here until onDestroy releases it, so the acquire and release must
		// stay paired.
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
		wakeLock.acquire();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.zangi_gallery_activity);
		final boolean isForward = getIntent().getBooleanExtra(AppConstants.IS_FORWARD, false);
		String msgIdToShow;
		int position = 0;
		// In forward mode msgIdToShow is empty, so the start page comes from FILE_POSITION
		// (default 0). jid stays null, which makes the update receiver ignore every broadcast.
		if (isForward) {
			msgIdToShow = "";
			files = (List<ZangiMessageFile>) getIntent().getExtras().getSerializable(AppConstants.FILE_LIST);
			position = getIntent().getIntExtra(AppConstants.FILE_POSITION, 0);
		} else {
			jid = getIntent().getStringExtra("message_jid");
			files = (List) getStorageService().getMediaMessages(jid);
			// In chat mode the message_id extra must be present, since its length is read below.
			msgIdToShow = getIntent().getStringExtra("message_id");
		}
		mPager = (ViewPager) findViewById(R.id.myfivepanelpager);
		mAdapter = new VideoPagerAdapter(this, files, mPager);
		mPager.setAdapter(mAdapter);
		// Keep fewer pages in memory while a call is running
		if(CallSession.hasActiveSession()){
			mPager.setOffscreenPageLimit(0);
			mPager.setDrawingCacheEnabled(false);
		}else{
			// Outside a call, three pages on each side of the current one stay loaded, with the
			// drawing cache on.
			mPager.setOffscreenPageLimit(3);
			mPager.setDrawingCacheEnabled(true);
		}
		Logger.debug(TAG, "!!!!!Page limit=" + mPager.getOffscreenPageLimit());
		// Ids longer than one character select the page of the first file with that message id. If
		// none matches, the pager stays on its first page. The empty id of forward mode falls
		// through to position instead.
		if(msgIdToShow.length() > 1) {
			for(ZangiMessageFile file:files) {
				if(file.getMsgId().equals(msgIdToShow)) {
					mPager.setCurrentItem(files.indexOf(file));
					break;
				}
			}
		} else {
			mPager.setCurrentItem(position);
		}

		// Each image is decoded from its path by decodeScaledBitmap with 1000 as the size
		// argument. Any exception substitutes the deleted-file drawable, so a page always gets a
		// bitmap.
		mFileImageLoader = new ImageWorker(getBaseContext(), true, true){
            @Override
            protected Bitmap processBitmap(Object data) {
                Bitmap decoded = null;
				try {
					String path = (String) data;
					decoded = MediaUtils.decodeScaledBitmap(path, 1000);
				} catch (Exception e) {
					Logger.error(TAG, e.getMessage(), e);
					decoded = BitmapFactory.decodeResource(ZangiApplication.getContext().getResources(), R.drawable.deletet_file);
				}
				return decoded;
            }
        };
		mAdapter.setImageLoader(mFileImageLoader);
       
 		
        // Registered at the end of onCreate and unregistered in onDestroy; the two must stay
        // paired.
        IntentFilter think = new IntentFilter("com.zalrebex.wizzy.XMPP_MESSAGES_UPDATE");
		registerReceiver(updateImageReceiver, think);

	}
	private ImageWorker mFileImageLoader;
	private BroadcastReceiver updateImageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String jid = intent.getStringExtra("jid");
			String msgId = getIntent().getStringExtra("message_id");
			// Only a broadcast whose jid extra matches the chat on screen reloads files from the
			// store. The new list is pushed into the adapter, the drawing cache is dropped and the
			// pager is forced to redraw.
			if(ZangiGalleryActivity.this.jid != null && ZangiGalleryActivity.this.jid.equals(jid)) {
				int position = mPager.getCurrentItem();

				files = (List) getStorageService().getMediaMessages(ZangiGalleryActivity.this.jid);
				mAdapter.setFiles(files);
				mAdapter.startUpdate(mPager);
				mPager.destroyDrawingCache();
				mAdapter.notifyDataSetChanged();
				mPager.invalidate();
				mPager.refreshDrawableState();
				
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// getImageCache may return null, so it is checked before clearing; the same check is
		// repeated in onTrimMemory.
		if(ImageWorker.getImageCache() != null) {
			ImageWorker.getImageCache().clearCache();
		}
		// Releases the adapter before checking isPlaying, so the pause call runs only if playback
		// still reports active after release.
		mAdapter.release();
		if(mAdapter.isPlaying()) {
			mAdapter.pause();
		}
		// Releases the wake lock taken in onCreate and clears the keep-screen-on flag. Each of
		// these, like unregistering the receiver, must run once for each onCreate.
		wakeLock.release();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		unregisterReceiver(updateImageReceiver);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Playback is paused whenever the activity leaves the foreground, not only on destroy.
		mAdapter.pause();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		Logger.debug(TAG, "!!!!!!!!TRIM ON LOW MEMORY!!!!!!!!");
		// On a memory trim the shared image cache is emptied the same way as in onDestroy, while
		// the pager and its adapter stay in place.
		if(ImageWorker.getImageCache() != null) {
			ImageWorker.getImageCache().clearCache();
		}
		mPager.clearDisappearingChildren();
	}
}
