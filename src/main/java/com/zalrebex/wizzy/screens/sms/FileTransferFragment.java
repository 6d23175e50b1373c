/*
 * Offers a four-cell grid of attachment actions inside a chat: take photo, open gallery, record
 * video and share location. onCreateView adds the ThumbnailEntry items in a fixed order, and the
 * click listener dispatches by grid position, so the item order and the switch cases must match.
 * While CallingFragmentActivity.chatScreenButtonsState is true, the photo and video cells show
 * their selected icons and their taps do nothing. Video actions are refused while VideoConvert
 * reports a non-zero busy state. Results go back to the hosting activity through its
 * startActivityForResult, using request codes from AppConstants.
 */
package com.zalrebex.wizzy.screens.sms;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.adapter.CustomGridViewAdapter;
import com.zalrebex.wizzy.model.ThumbnailEntry;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.wizzy.screens.CallingFragmentActivity;
import com.zalrebex.wizzy.screens.sms.gallery.ZangiImagesGalleryFragmentActivity;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.wrapper.VideoConvert;

import java.util.ArrayList;

public class FileTransferFragment extends BaseCallFragment {
    private static final String TAG = FileTransferFragment.class.getSimpleName();
	GridView gridView;
	ArrayList<ThumbnailEntry> items = new ArrayList<ThumbnailEntry>();
    CustomGridViewAdapter adapter;

    /**
     * Passes TAG to setPendingNumber and marks the current screen as FILE_TANS_FRAGMENT as soon as
     * the fragment is constructed.
     */
    public FileTransferFragment() {
        super();
        setPendingNumber(TAG);
        setCurrentScreen(ScreenType.FILE_TANS_FRAGMENT);
    }
    /**
     * The activity, not the fragment, starts the request, so the result arrives at the activity
     * under MEDIA_REQUEST_CODE. recordVideo uses the same extra key and the same request code with
     * the value "video", so only the extra value separates the two.
     */
    private void takePhoto() {
		Intent i = new Intent(getActivity(), TakePhotoActivity.class);
		i.putExtra("capture_from_camera", "photo");
		i.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		getActivity().startActivityForResult(i, AppConstants.MEDIA_REQUEST_CODE);
	}

	/**
	 * Reads the allowed-location-providers setting. When it is non-null and lacks "gps", a dialog
	 * offers to open the location settings instead of the picker. A null setting goes straight to
	 * the picker, whose result returns to the activity under LOCATION_REQUEST_CODE.
	 */
	private void openLocationPicker() {
		String providers = Settings.Secure.getString(getActivity().getContentResolver(),  Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		if (providers != null && !providers.contains("gps")) {
			AlertDialog.Builder alertDialog = ZangiApplication.getAlertDialog(getActivity());
			alertDialog.setTitle(R.string.GPS_title);
			alertDialog.setMessage(R.string.GPS_text);
			alertDialog.setPositiveButton(R.string.turn_on, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivity(intent);
				}
			});

			// Cancel has no listener, so it only dismisses the dialog.
			alertDialog.setNegativeButton(R.string.cancel, null);
			AlertDialog dialog = alertDialog.create();
			dialog.show();
			ZangiApplication.setCurrentDialog(dialog);
		} else {
			Intent i = new Intent(getActivity(), MapLocationPicker.class);
			i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			i.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			getActivity().startActivityForResult(i, AppConstants.LOCATION_REQUEST_CODE);
		}

	}

    /**
     * Two-choice dialog in which the index follows the items array: 0 opens the image gallery and
     * 1 the video file picker.
     */
    private void showGalleryDialog() {
        AlertDialog.Builder alertDialog = ZangiApplication.getAlertDialog(getActivity());
        alertDialog.setTitle(R.string.open_galery);

        CharSequence[] items = { ZangiApplication.getContext().getString(R.string.photo_galery),
                ZangiApplication.getContext().getString(R.string.vieo_galery) };

        alertDialog.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    // image gallery here
                    Intent intent = new Intent(getActivity(), ZangiImagesGalleryFragmentActivity.class);
                    // The gallery state goes into getSharedArgs(), not into the intent's
                    // extras.
                    getSharedArgs().putInt("com.zalrebex.wizzy.ZANGI_GALLERY_STATE", 0);
					// Started without a request code, so no result comes back for the image
					// gallery path.
					getActivity().startActivity(intent);
                }
                if (which == 1) {
					// Any non-zero busy value blocks the video picker and shows a toast instead.
					if (VideoConvert.getIsBusy() != 0) {
						showToastResource(R.string.is_on_another_process);
					} else {
						// video gallery here
						Intent intent = new Intent(getActivity(), FilePickerActivity.class);
						intent.putExtra("gte_file_from_gallery", "video");
						intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
						intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
						getActivity().startActivityForResult(intent, AppConstants.MEDIA_REQUEST_CODE);

					}
				}

            }
        });

        AlertDialog dialog2 = alertDialog.create();
        dialog2.setCanceledOnTouchOutside(true);
        dialog2.show();
        ZangiApplication.setCurrentDialog(dialog2);
    }

    private void recordVideo() {
		Intent i = new Intent(getActivity(), TakePhotoActivity.class);
		i.putExtra("capture_from_camera", "video");
		i.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		// EXTRA_VIDEO_QUALITY 0 is the MediaStore low-quality setting.
		i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
		getActivity().startActivityForResult(i, AppConstants.MEDIA_REQUEST_CODE);
	}
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
    	
    	View view = inflater.inflate(R.layout.file_transfer_functional, container, false);
    	
    	Bitmap takeAPhotoBmp = null;
		Bitmap takeVideoBmp = null;
		// Read once, when the view is built. The icons reflect the call state at that moment,
		// while the click handler rechecks the flag on every tap.
		boolean callActive = CallingFragmentActivity.chatScreenButtonsState;
		if(callActive){
			takeAPhotoBmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.photo_selected);
			takeVideoBmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.video_selected);
		}else{
			takeAPhotoBmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.conversation_photo);
			takeVideoBmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.conversation_video);
		}
		
		Bitmap galleryBmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.conversation_gallery);
		Bitmap locationBmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.conversation_location);
        // Needed because items is a field that outlives the view; without clearing it, each
        // recreated view would append four more cells.
        items.clear();
        items.add(new ThumbnailEntry(takeAPhotoBmp, getString(R.string.take_photo_title)));
        items.add(new ThumbnailEntry(galleryBmp, " " + getString(R.string.gallery_title) + "  "));
        items.add(new ThumbnailEntry(takeVideoBmp, getString(R.string.take_video_title)));
        items.add(new ThumbnailEntry(locationBmp, " " + getString(R.string.location_title_grid) + " "));
 
        gridView = (GridView) view.findViewById(R.id.chat_fiutcher_grid);
        
        // The adapter holds the same items list, so the cell order seen on screen is the add order
        // above.
        adapter = new CustomGridViewAdapter(this.getActivity(), R.layout.conversation_func_grid_row, items);
        gridView.setAdapter(adapter);
        
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                    int position, long id) {
                // Positions 0 to 3 follow the order the items were added. For example, a tap on
                // the third cell (position 2) records a video only when the call flag is false and
                // VideoConvert reports 0. Gallery and location taps are never blocked by the call
                // flag.
                switch (position) {
                    case 0: //take photo
                    	if(!CallingFragmentActivity.chatScreenButtonsState){
                    		takePhoto();
                    	}
                        break;
                    case 1: // gallery
                    	showGalleryDialog();
                        break;
                    case 2://take a video
                    	if(!CallingFragmentActivity.chatScreenButtonsState){
							if (VideoConvert.getIsBusy() != 0) {
								showToastResource(R.string.is_on_another_process);
							} else {
								recordVideo();
							}
						}
						break;
                    case 3:
                    	openLocationPicker();
                        break;
                }
            }
        });
    	
        return view;
    }
}
