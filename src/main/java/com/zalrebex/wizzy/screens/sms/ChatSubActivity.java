/*
 * Base activity for the chat sub-screens. The constructor stores each new instance in a static
 * field, and onDestroy clears that field only if it still points at the instance being destroyed.
 * onPause and onResume tell the NotificationEngine singleton whether the app is in the background,
 * and onLowMemory frees the shared image cache's memory.
 */
package com.zalrebex.wizzy.screens.sms;

import android.support.v4.app.FragmentActivity;

import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.screens.imageloader.ImageWorker;
import com.zalrebex.wizzy.voice.ActivityNavigator;
import com.zalrebex.zangi.core.utils.Logger;

public class ChatSubActivity extends FragmentActivity {

	/**
	 * Holds the most recently constructed instance. onDestroy sets it back to null if it still holds this instance.
	 */
	public static ChatSubActivity sInstance = null;
	private static final String TAG = ChatSubActivity.class.getCanonicalName();
	
	public ChatSubActivity() {
		// This is set in the constructor, so an instance becomes current before onCreate runs, and
		// the last one constructed replaces any earlier one.
		sInstance = this;
	}
	
	protected ActivityNavigator getScreenService() {
		final NotificationEngine engine = (NotificationEngine) NotificationEngine
				.getInstance2();
		return engine.getCallStateHelper();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The identity check keeps a newer instance's reference when an older instance is
		// destroyed after the newer one was created.
		if (sInstance == this) {
			sInstance = null;
		}
	}


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.d(TAG, "!!!!!!!!LOW MEMORY!!!!!!!!");
        // The cache getter is called twice, and this null check only guards against a cache that
        // was never created.
        if (ImageWorker.getImageCache() != null) {
            ImageWorker.getImageCache().clearMemory();
        }
    }
    @Override
    protected void onPause() {
        // Background mode is set to true here and set back to false in onResume, so the flag
        // follows whether this screen is in the foreground.
        NotificationEngine.getInstance2().setBackgroundMode(true);
        super.onPause();
    }

    @Override
    protected void onResume() {
        NotificationEngine.getInstance2().setBackgroundMode(false);
        super.onResume();

    }
}
