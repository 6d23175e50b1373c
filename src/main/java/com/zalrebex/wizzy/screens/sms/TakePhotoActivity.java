/*
 * Captures a photo or video with the system camera app into a new file in the album directory,
 * then wraps it in a ZangiMessageFile and broadcasts it for sending. The mode comes from the
 * "capture_from_camera" extra, or from the static afterBackResult when the user goes back to
 * retake. The flow is onCreate, then chooseAction, then a dispatch method that launches the
 * camera, then onActivityResult, which fills in the message and calls sendFile. mCurrentPhotoPath
 * links these steps and is saved in the instance state so a recreated activity can still find the
 * output file.
 */
package com.zalrebex.wizzy.screens.sms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.ZangiMainApplication;
import com.zalrebex.wizzy.screens.imageloader.ImageWorker;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.connection.keepalive.StoragePaths;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.MediaUtils;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TakePhotoActivity extends ChatSubActivity {

	
	/**
	 * Message built up across the capture flow; type 1 marks a photo and type 2 a video.
	 */
	private ZangiMessageFile fileMessage;
	private static final String TAG = TakePhotoActivity.class.getCanonicalName();

	private Bitmap mImageBitmap;
	private Uri mVideoUri;

	/**
	 * Output file chosen before the camera is launched and read back in onActivityResult; it is
	 * null when file creation failed.
	 */
	private String mCurrentPhotoPath;
	private Button sendButton;

	/**
	 * Static, so it outlives this instance: it holds "photo" or "video" after a capture and is
	 * reset to "" by sendFile and by the finishing back press.
	 */
	private static String afterBackResult = "";

	private VideoView mVideoView;

	/**
	 * Request codes matched in onActivityResult; photos use ACTION_TAKE_PHOTO_S and videos use
	 * ACTION_TAKE_VIDEO.
	 */
	private static final int ACTION_TAKE_PHOTO_B = 1;
	private static final int ACTION_TAKE_PHOTO_S = 2;
	private static final int ACTION_TAKE_VIDEO = 3;

    private static final String BITMAP_STORAGE_KEY = "viewbitmap";
	private static final String IMAGEVIEW_VISIBILITY_STORAGE_KEY = "imageviewvisibility";
	private static final String VIDEO_STORAGE_KEY = "viewvideo";
	private static final String VIDEOVIEW_VISIBILITY_STORAGE_KEY = "videoviewvisibility";
	private static final String PHOTO_PATH_STORAGE_KEY = "currentphotopath";

    /* Photo album for this application */
	private String mAlbumStorageDir = StoragePaths.albumDir;

	private static final String JPEG_FILE_PREFIX = "IMG_";
	private static final String JPEG_FILE_SUFFIX = ".jpg";
	private static final String MOV__FILE_PREFIX = "MOV_";
	private static final String MOV_FILE_SUFFIX = ".mp4";

	private RelativeLayout layoutTop;
	private RelativeLayout layoutBottom;

	/**
	 * Ignores data and only scans the output file, which the camera wrote through EXTRA_OUTPUT.
	 */
	private void cameraVideoHandle(Intent data) {
		if (mCurrentPhotoPath != null) {
			galleryAddPic();
		}
	}
	
	private void chooseAction() {
		// A length above 2 tells "photo" or "video" apart from the empty reset value.
		if (afterBackResult.length() > 2) {
			if (afterBackResult.equals("photo")) {
				dispatchTakePictureIntent(ACTION_TAKE_PHOTO_S);
				fileMessage.setMsgTypeByInt(1);
			} else if (afterBackResult.equals("video")) {
				fileMessage.setMsgTypeByInt(2);
				dispatchTakeVideoIntent();
			}
		} else {
			// The launching intent must carry extras that contain "capture_from_camera", because
			// both lookups are dereferenced with no check.
			String capturefFromCameraString = this.getIntent().getExtras()
					.getString("capture_from_camera");
			
			if (capturefFromCameraString.equals("photo")) {
				dispatchTakePictureIntent(ACTION_TAKE_PHOTO_S);
				fileMessage.setMsgTypeByInt(1);
			} else if (capturefFromCameraString.equals("video")) {
				fileMessage.setMsgTypeByInt(2);
				dispatchTakeVideoIntent();
			}
		}
		if (ImageWorker.getImageCache() != null) {
			ImageWorker.getImageCache().clearCache();
		}
	}

	/**
	 * Makes sure the directories exist, then createTempFile builds a unique name from "MOV_", a
	 * yyyyMMdd_HHmmss timestamp, an underscore, a generated part and ".mp4".
	 */
	private File creatMoveFile() throws IOException {
		MediaUtils.createDirectories();
		// Create a video file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = MOV__FILE_PREFIX + timeStamp + "_";
		File albumF = getAlbumDir();
		File imageF = File.createTempFile(imageFileName, MOV_FILE_SUFFIX, albumF);
		return imageF;
	}

	private File createImageFile() throws IOException {
        // Create an image file name
		MediaUtils.createDirectories();
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = JPEG_FILE_PREFIX + timeStamp + "_";
		File albumF = getAlbumDir();
		File imageF = File.createTempFile(imageFileName, JPEG_FILE_SUFFIX, albumF);
		return imageF;
	}

	/**
	 * Takes the newest image by DATE_TAKEN and deletes both the file and its MediaStore row only
	 * if it was taken less than 10000 ms ago, e.g. 4000 ms ago is deleted and 12000 ms ago is
	 * kept.
	 */
	private void deleteLastPhotoTaken() {
        // Projection: Get info for 'Date Taken'.
		String[] projection = { MediaStore.Images.ImageColumns._ID,
				MediaStore.Images.ImageColumns.DATA,
				MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
				MediaStore.Images.ImageColumns.DATE_TAKEN,
				MediaStore.Images.ImageColumns.MIME_TYPE };

		Cursor c = getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null,
				null, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");

		if (c != null) {
			c.moveToFirst();
			int dataColumnIndex = c
					.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
			int dateColumnIndex = c
					.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN);
			String filePath = c.getString(dataColumnIndex);
			long date = c.getLong(dateColumnIndex);
			long delta = System.currentTimeMillis() - date;
			long lastImageId = c.getLong(c
					.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID));
			Logger.d(TAG, "!!!!! Taken delta=" + delta);
			File f = new File(filePath);
			if (f.exists() && delta < 10000) {
				f.delete();
				getContentResolver().delete(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						MediaStore.Images.ImageColumns._ID + "=" + lastImageId, null);
			}
			c.close();
		}
	}

	/**
	 * EXTRA_OUTPUT makes the camera write the full-size image to the prepared file; if that file
	 * cannot be created, the path is null and the camera is launched without an output target.
	 */
	private void dispatchTakePictureIntent(int actionCode) {
		Intent takePictureIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);

		File f = null;
		try {
			f = setUpPhotoFile();
			mCurrentPhotoPath = f.getAbsolutePath();
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(f));
		} catch (IOException e) {
			e.printStackTrace();
			mCurrentPhotoPath = null;
		}
		takePictureIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 3568813L);
		takePictureIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		takePictureIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		takePictureIntent.putExtra("return-data", true);
		startActivityForResult(takePictureIntent, actionCode);
	}

	private void dispatchTakeVideoIntent() {
		Intent takeVideoIntent = new Intent(
				MediaStore.ACTION_VIDEO_CAPTURE);
		File f = null;
		try {
			f = setUpVideoFile();
			mCurrentPhotoPath = f.getAbsolutePath();
			takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(f));
		} catch (IOException e) {
			e.printStackTrace();
			mCurrentPhotoPath = null;
		}
		// Video quality 1 asks the camera for high quality.
		takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		takeVideoIntent
				.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 131428800L);
		takeVideoIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		takeVideoIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivityForResult(takeVideoIntent, ACTION_TAKE_VIDEO);
		// Passing zero for both arguments turns off the transition animation into the camera.
		this.overridePendingTransition(0, 0);
	}
	
	private void galleryAddPic() {
		Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
		File f = new File(mCurrentPhotoPath);
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
	}

	/**
	 * Only wraps the path; the directory itself is created by MediaUtils.createDirectories in the
	 * file creators.
	 */
	private File getAlbumDir() {
		File storageDir = null;
		storageDir = new File(mAlbumStorageDir);
		return storageDir;
	}

	private void handleBigCameraPhoto() {
		if (mCurrentPhotoPath != null) {
			galleryAddPic();
		}
	}

	/**
	 * Returns true when at least one activity can handle the action with MATCH_DEFAULT_ONLY.
	 */
	public static boolean isIntentAvailable(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}
	
	/**
	 * Sends the file with empty text and generated thumbnails, then resets afterBackResult so the
	 * next launch reads the intent extra again.
	 */
	private void sendFile() {
		fileMessage.setMsg("");
		fileMessage.createThumbnails(ZangiMainApplication.getContext());
		Intent sendFileIntent = new Intent("com.zalrebex.wizzy.XMPP_FILE_SEND");
		sendFileIntent.putExtra(AppConstants.EXTRA_FILE_MESSAGE, this.fileMessage);
		this.sendBroadcast(sendFileIntent);
		afterBackResult = "";
		finish();
	}

	private File setUpPhotoFile() throws IOException {
		File f = createImageFile();
		mCurrentPhotoPath = f.getAbsolutePath();
		return f;
	}

	private File setUpVideoFile() throws IOException {
		File f = creatMoveFile();
		mCurrentPhotoPath = f.getAbsolutePath();
		return f;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any exception in this method, such as a null mCurrentPhotoPath making new File throw,
		// shows camera_error and closes the screen.
		try {
		
		File f = new File(mCurrentPhotoPath);
		if (resultCode == Activity.RESULT_OK) {
			
			Logger.d(TAG, "!!!!!mCurrentPhotoPath=" +mCurrentPhotoPath);
			Logger.d(TAG, "!!!!!mCurrentPhotoFile length=" + f.length());
			fileMessage.setFilePath(mCurrentPhotoPath);
			fileMessage.setExtra(mCurrentPhotoPath);
			long currentTime = System.currentTimeMillis();
			fileMessage.setTime(currentTime);
			// The message id is "msgId" followed by the current millisecond time, e.g. 123456
			// gives "msgId123456".
			fileMessage.setMsgId("msgId" + String.valueOf(currentTime));
			// The photo and video cases show the preview layouts, remember the mode for a retake
			// and ask the media scanner to index the file; other codes skip straight to sending.
			switch (requestCode) {
				case ACTION_TAKE_PHOTO_S:
					if (resultCode == Activity.RESULT_OK) {
						afterBackResult = "photo";
						layoutTop.setVisibility(View.VISIBLE);
						layoutBottom.setVisibility(View.VISIBLE);
						handleBigCameraPhoto();
					}
					break;
				case ACTION_TAKE_VIDEO:
					if (resultCode == Activity.RESULT_OK) {
						layoutTop.setVisibility(View.VISIBLE);
						layoutBottom.setVisibility(View.VISIBLE);
						afterBackResult = "video";
						cameraVideoHandle(data);
					}
					break;
				default:
					break;
			}
			// Every successful result is sent at once, whatever the request code.
			sendFile();
		} else {
			// On cancel or failure, the prepared output file is deleted before the screen closes.
			f.delete();
			mCurrentPhotoPath = null;
			finish();
		}
		} catch (Exception unkhendledException) {
			Logger.e(TAG, "Error during capture from camera");
			Toast.makeText(ZangiApplication.getContext(),
					R.string.camera_error, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		
		Logger.d(TAG, "!!!!!onBackPressed" + layoutBottom.isShown());
		// The bottom layout is visible only after a capture. Going back then discards the file,
		// starts a fresh message and reopens the camera in the mode kept in afterBackResult.
		if (layoutBottom.isShown()) {
			// Relies on mCurrentPhotoPath being set whenever the bottom layout is showing.
			File f = new File(mCurrentPhotoPath);
			if (f.exists()) {
				fileMessage = new ZangiMessageFile();
				f.delete();
			}
			mCurrentPhotoPath = null;
			chooseAction();
		} else {
			afterBackResult = "";
			finish();
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// PREF_LEFT_LAYOUT picks a layout variant; both variants must supply layout_top,
		// layout_bottom and send_image_button.
		if(NotificationEngine.getInstance().getMessageStore().getBoolean(AppConstants.PREF_LEFT_LAYOUT, false)) {
			setContentView(R.layout.file_picker_activity_left);
		} else {
			setContentView(R.layout.file_picker_activity);
		}

		mImageBitmap = null;
		mVideoUri = null;

		layoutTop = (RelativeLayout) findViewById(R.id.layout_top);
		layoutBottom = (RelativeLayout) findViewById(R.id.layout_bottom);
		
		sendButton = (Button) findViewById(R.id.send_image_button);

		fileMessage = new ZangiMessageFile();

		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendFile();
			}
		});
		
		// After recreation, the saved path is restored instead of reopening the camera, and the
		// type comes from the suffix: a path ending ".mp4" gives 2, anything else gives 1.
		if (savedInstanceState != null && savedInstanceState.getString(PHOTO_PATH_STORAGE_KEY) != null) {
			mCurrentPhotoPath = savedInstanceState.getString(PHOTO_PATH_STORAGE_KEY);
			fileMessage.setMsgTypeByInt(mCurrentPhotoPath.endsWith(MOV_FILE_SUFFIX) ? 2 : 1);
		} else {
			chooseAction();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
		}
		// Returns false for every key; back is routed through onBackPressed first.
		return false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mImageBitmap = savedInstanceState.getParcelable(BITMAP_STORAGE_KEY);
		mVideoUri = savedInstanceState.getParcelable(VIDEO_STORAGE_KEY);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelable(BITMAP_STORAGE_KEY, mImageBitmap);
		outState.putParcelable(VIDEO_STORAGE_KEY, mVideoUri);
		// Saving the path lets onCreate restore it when the activity is recreated while the camera
		// is open.
		outState.putString(PHOTO_PATH_STORAGE_KEY, mCurrentPhotoPath);
		outState.putBoolean(IMAGEVIEW_VISIBILITY_STORAGE_KEY,
				(mImageBitmap != null));
		outState.putBoolean(VIDEOVIEW_VISIBILITY_STORAGE_KEY,
				(mVideoUri != null));
		super.onSaveInstanceState(outState);
	}
}
