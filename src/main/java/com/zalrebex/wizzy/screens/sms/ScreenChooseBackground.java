/*
 * Lets the user choose a chat background from a grid of downloaded JPEGs, from the device gallery,
 * or the default, which is stored as an empty path. When the messaging service is connected,
 * onCreate asks the background service for the server's background version, and the version
 * broadcast either lists the local files or starts a download. The download-complete broadcast
 * then fills the grid, and both receivers are live only between onResume and onPause. Every choice
 * ends in changeBackground, which saves the path in the message store and finishes the activity.
 * Gallery picks are first scaled and copied into the storage directory.
 */
package com.zalrebex.wizzy.screens.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.a.a.v;
import com.a.a.x;
import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.ZangiMainApplication;
import com.zalrebex.wizzy.adapter.BackgroundGridViewAdapter;
import com.zalrebex.wizzy.model.ImageCaption;
import com.zalrebex.wizzy.screens.imageloader.ImageWorker;
import com.zalrebex.zangi.core.services.BackgroundService;
import com.zalrebex.zangi.core.services.MessageStore;
import com.zalrebex.zangi.core.connection.keepalive.StoragePaths;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.MediaUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ScreenChooseBackground extends FragmentActivity {
	
	
	/**
	 * Handles ACTION_BACKGROUND_VERSION: compares the server version with the stored one and then
	 * lists local files or starts a download.
	 */
	private BroadcastReceiver backgroundVersionReceiver;
	
	GridView gridView;
	BackgroundGridViewAdapter customGridAdapter;

	Intent intent = new Intent("send_new_background");

	/**
	 * Backing list shared with customGridAdapter; a grid click position indexes straight into it,
	 * and each caption is the bare file name.
	 */
	ArrayList<ImageCaption> gridArray = new ArrayList<ImageCaption>();
	
	private FrameLayout progressLayout;
	private RelativeLayout openGallery;
	private RelativeLayout defaultBg;
	private RelativeLayout backLayout;
	
	/**
	 * Handles ACTION_DOWNLOAD_COMPLETE by listing the background directory again and adding its
	 * JPEGs to the grid.
	 */
	private BroadcastReceiver downloadCompeteReceiver;
	private static final String TAG = ScreenChooseBackground.class.getCanonicalName();
	private static int RESULT_LOAD_IMAGE = 1;
	private static int ACTION_TAKE_PHOTO_S = 2;
	/**
	 * Holds the picked image path, which is later replaced by the path of the scaled copy;
	 * changeBackground empties it.
	 */
	private String mCurrentPhotoPath;
	
	/**
	 * Resolved when the activity instance is constructed, so NotificationEngine must already be
	 * set up by then.
	 */
	private BackgroundService mZangiBackgroundService = NotificationEngine.getInstance()
			.getChatService();

	private static final int GALLERY_KITKAT_INTENT_CALLED = 21233;
	
	/**
	 * Clears the shared ImageWorker cache when one exists, saves the path under
	 * DEFAULT_BACKGROUND_PATH and closes the screen; an empty path from the default button is
	 * saved as is.
	 */
	private void changeBackground(String photoPath) {
		if (ImageWorker.getImageCache() != null) {
			ImageWorker.getImageCache().clearCache();
		}
		NotificationEngine.getInstance().getMessageStore()
				.putString("DEFAULT_BACKGROUND_PATH", photoPath);
		Logger.d(TAG, "!!!!!Change Background to " + photoPath);
		// Emptied so the final check in onActivityResult cannot apply the same path again on this
		// instance.
		mCurrentPhotoPath = "";
		
		this.finish();
		
		v.a("Change background", x.Info);
	}
	
	/**
	 * Asks the media scanner to index the file at mCurrentPhotoPath; the path must be non-null,
	 * since new File(null) throws.
	 */
	private void galleryAddPic() {
		Intent mediaScanIntent = new Intent(
				"android.intent.action.MEDIA_SCANNER_SCAN_FILE");
		File f = new File(mCurrentPhotoPath);
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		this.sendBroadcast(mediaScanIntent);
	}
	
	/**
	 * Before KitKat this uses ACTION_GET_CONTENT with RESULT_LOAD_IMAGE, and the result is
	 * resolved through the MediaStore DATA column. From KitKat on it uses ACTION_OPEN_DOCUMENT
	 * with GALLERY_KITKAT_INTENT_CALLED, resolved by MediaUtils.getPath. The two request
	 * codes must stay distinct.
	 */
	private void galleryButtonHandler() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			Intent i = new Intent();
			i.setType("image/*");
			i.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(Intent.createChooser(i, "select_picture"),
					RESULT_LOAD_IMAGE);
		} else {
			Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("image/*");
			startActivityForResult(i, GALLERY_KITKAT_INTENT_CALLED);
		}
	}
	
	/**
	 * Returns the same message store that changeBackground writes DEFAULT_BACKGROUND_PATH into.
	 */
	protected MessageStore getStorageService() {
		
		return	NotificationEngine.getInstance().getMessageStore();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a successful result resolves a new path; the check at the end of the method runs
		// whatever the resultCode.
		if (resultCode == RESULT_OK) {
			if (requestCode == GALLERY_KITKAT_INTENT_CALLED && data != null) {
				Uri selectedImage = data.getData();
				// MediaUtils.getPath turns the document URI from ACTION_OPEN_DOCUMENT into a file
				// path.
				String testPath = MediaUtils.getPath(
						getApplicationContext(), selectedImage);
				mCurrentPhotoPath = testPath;
				Logger.d(TAG, "!!!!!GALLERY_KITKAT_INTENT_CALLED testPath="
						+ testPath);
			} else if (requestCode == RESULT_LOAD_IMAGE && data != null) {
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.ImageColumns.DATA,
						MediaStore.Images.Media.DATA };

				Cursor cursor = null;
				try {
					cursor = getContentResolver().query(selectedImage,
							filePathColumn, null, null, null);
					// An empty cursor or a missing DATA column leaves mCurrentPhotoPath unchanged.
					if (cursor != null && cursor.moveToFirst()) {
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						if (columnIndex >= 0) {
							String picturePath = cursor.getString(columnIndex);
							mCurrentPhotoPath = picturePath;
							Logger.d(TAG, "!!!!!ImageColumns DATA=" + cursor.getString(1));
						}
					}
				} catch (IllegalArgumentException e) {
					Logger.e(TAG, e.getMessage());
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
			
			// The copy is always named from the preference value, or "customBackground" by
			// default, plus ".jpg", so each new pick overwrites the previous copy.
			if (mCurrentPhotoPath != null && mCurrentPhotoPath.length() > 0) {
				String newPath = null;
				String customBgName = NotificationEngine.getInstance().getPreferences()
						.getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "customBackground");
				String jpgExtention = ".jpg";
				newPath = customBgName + jpgExtention;
				// storageDir is joined by plain concatenation, so it has to end with a path
				// separator.
				File newFileJpg = new File(StoragePaths.storageDir + newPath);
				try {
					WindowManager wm = (WindowManager) ZangiMainApplication
							.getContext().getSystemService(
									Context.WINDOW_SERVICE);
					Display display = wm.getDefaultDisplay();
					// Scales to the smaller of 1636 and the display height, e.g. height 1920 gives
					// 1636 and height 1280 gives 1280.
					Bitmap bitmap = MediaUtils.decodeScaledBitmap(
							mCurrentPhotoPath, Math.min(1636,
									display.getHeight()));
					// Any earlier copy is deleted and recreated empty before saveBitmap writes the
					// new image.
					if (newFileJpg.exists()) {
						newFileJpg.delete();
						newFileJpg.createNewFile();
					}
					MediaUtils.saveBitmap(StoragePaths.storageDir + newPath, bitmap);
					// The stored background then points at the copy; if an IOException is thrown
					// before this line, the original picked path stays and is applied.
					mCurrentPhotoPath = StoragePaths.storageDir + newPath;
				} catch (IOException e) {
					Logger.e(TAG, e.getMessage());
					
				}
			}
		}	
		
		// Applies any non-empty path, whichever request produced it.
		if (mCurrentPhotoPath != null && mCurrentPhotoPath.length() > 0) {
			changeBackground(mCurrentPhotoPath);
		}
	
	}
	@Override
	public void onBackPressed() {

		
			super.onBackPressed();
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_choose_background);
		
		openGallery = (RelativeLayout) findViewById(R.id.open_gallery);
		defaultBg = (RelativeLayout) findViewById(R.id.default_bg);
		backLayout = (RelativeLayout) findViewById(R.id.back_button_layout_chat_settings);
		progressLayout = (FrameLayout) findViewById(R.id.progress_layout);
		// The progress overlay stays visible until a broadcast arrives or the offline listing
		// below hides it.
		progressLayout.setVisibility(View.VISIBLE);
		backLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ScreenChooseBackground.this.finish();
			}
		});

		
		gridView = (GridView) findViewById(R.id.choose_background_grid_view);

		
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// Grid thumbnails are decoded at 1/16 of the width and height, e.g. a 1600x1200 file
		// becomes 100x75.
		options.inSampleSize = 16;

		customGridAdapter = new BackgroundGridViewAdapter(this,
				R.layout.row_background_grid, gridArray);
		
		// When online, the grid is filled later by the receivers; when offline, the already
		// downloaded JPEGs are listed at once.
		if (NotificationEngine.getInstance().getMessagingService().isConnected()) {
			mZangiBackgroundService.requestVersion();
		} else {
			progressLayout.setVisibility(View.GONE);
			File dir = new File(StoragePaths.backgroundDirectory);
			if (dir.exists() && dir.listFiles().length > 0) {
				for (File f : dir.listFiles()) {
					if (!f.isDirectory()) {
						// The match is case-insensitive, so ".JPG" files are included too; the
						// adapter is attached again after each match.
						if (f.getAbsolutePath().toLowerCase().endsWith(".jpg")) {
							gridArray
									.add(new ImageCaption(BitmapFactory
											.decodeFile(f.getAbsolutePath(),
													options), f.getName()));
							gridView.setAdapter(customGridAdapter);
						}
						
					}	

				}
			}
			
		}
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				gridArray.get(position).getCaption();
				// The caption is only the file name, and that name is what gets stored as the
				// background path.
				changeBackground(gridArray.get(position).getCaption());
			}

		});
		
		openGallery.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				galleryButtonHandler();
				
			}
		});
		
		defaultBg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes an empty path, which changeBackground stores without checking.
				changeBackground("");
			}
		});
		
		downloadCompeteReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				
				progressLayout.setVisibility(View.GONE);
				
				File dir = new File(StoragePaths.backgroundDirectory);
				if (dir.exists() && dir.listFiles().length > 0) {
					for (File f : dir.listFiles()) {
						if (!f.isDirectory()) {
							if (f.getAbsolutePath().toLowerCase().endsWith(".jpg")) {
								gridArray
										.add(new ImageCaption(BitmapFactory
												.decodeFile(f.getAbsolutePath(),
														options), f.getName()));
								gridView.setAdapter(customGridAdapter);
							}
							
						}
	
					}
				}
			}
		};
		
		// A matching version reuses the local files, or downloads them if the directory is empty.
		// A different version, compared against a default of "-1", is stored first and then
		// downloaded.
		backgroundVersionReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				
				progressLayout.setVisibility(View.GONE);
				// The extra must be present, because equals is called on it.
				String newBackgroundVersion = intent.getStringExtra(AppConstants.EXTRA_BACKGROUND_VERSION);
				String oldBackgroundVersion = NotificationEngine.getInstance().getPreferences().getString(AppConstants.PREF_BACKGROUND_VERSION, "-1");
				
				if (newBackgroundVersion.equals(oldBackgroundVersion)) {
					File dir = new File(StoragePaths.backgroundDirectory);
					if (dir.exists() && dir.listFiles().length > 0) {
						for (File f : dir.listFiles()) {
							if (!f.isDirectory()) {
								if (f.getAbsolutePath().toLowerCase().endsWith(".jpg")) {
									gridArray
											.add(new ImageCaption(BitmapFactory
													.decodeFile(f.getAbsolutePath(),
															options), f.getName()));
								}
								
							}
		
						}
						// The adapter is attached once, after the whole directory has been
						// scanned.
						gridView.setAdapter(customGridAdapter);
					} else {
						mZangiBackgroundService.setUrl(MediaUtils.getBackgroundUrl());
						mZangiBackgroundService.start();
					}
					
				} else {
					NotificationEngine.getInstance().getPreferences().putString(AppConstants.PREF_BACKGROUND_VERSION, newBackgroundVersion);
					mZangiBackgroundService.setUrl(MediaUtils.getBackgroundUrl());
					mZangiBackgroundService.start();
				}
				
				
			}
		};
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering here pairs with the registration in onResume, so broadcasts are handled
		// only while the screen is in the foreground.
		this.unregisterReceiver(downloadCompeteReceiver);
		this.unregisterReceiver(backgroundVersionReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.registerReceiver(this.downloadCompeteReceiver, new IntentFilter(
				AppConstants.ACTION_DOWNLOAD_COMPLETE));
		this.registerReceiver(this.backgroundVersionReceiver, new IntentFilter(
				AppConstants.ACTION_BACKGROUND_VERSION));
	}
}
