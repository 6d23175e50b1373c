/*
 * Hosts the image gallery screens in a single container and picks which one to show from a state
 * number read from MainZangiActivity.getArguments(). onCreate and onNewIntent both call
 * replaceFragment, so a new launch and a re-delivered intent each show the screen named by the
 * current shared arguments. onBackPressed steps back by fragment tag: from the send screen to
 * thumbnails, from thumbnails to folders, and from folders out of the activity. The selection
 * lists and the uri list are static, so they outlive any single instance and are cleared only when
 * leaving from folders or in the DEFAULT state.
 */
package com.zalrebex.wizzy.screens.sms.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.zalrebex.wizzy.MainZangiActivity;
import com.zalrebex.wizzy.R;
import com.zalrebex.zangi.core.utils.Logger;

import java.util.ArrayList;

public class ZangiImagesGalleryFragmentActivity extends FragmentActivity {

    private static String TAG = ZangiImagesGalleryFragmentActivity.class.getCanonicalName();

    /**
     * State values read from the shared arguments. GALLERY_FOLDERS is also the fallback when no
     * state is stored.
     */
    public static final int GALLERY_FOLDERS = 0;
    public static final int GALLERY_THUMBNAILS = 1;
    public static final int FILE_SEND_FRAGMENT = 2;
    public static final int DEFAULT = 3;
    /**
     * Set by each newly constructed instance and cleared in onDestroy only if it still points to
     * the instance being destroyed, so an older instance's teardown does not drop a newer one.
     */
    public static ZangiImagesGalleryFragmentActivity sInstance;
    private static ArrayList<String> uriArray;

    /**
     * Static, so the selection is shared by every instance and survives recreation of the
     * activity.
     */
    private static ArrayList<Integer> selectedImagePosition = new ArrayList<>();
    private static ArrayList<String> selectedImageId = new ArrayList<>();

    private void replaceFragment()
    {
        // A missing key falls back to GALLERY_FOLDERS. A value outside 0 to 3 matches no case and
        // leaves the container unchanged.
        int galaryState = MainZangiActivity.getArguments().getInt("com.zalrebex.wizzy.ZANGI_GALLERY_STATE", GALLERY_FOLDERS);
        ArrayList<GalleryFoldersFragment.PhotoEntry> photos = MainZangiActivity.getArguments().getParcelableArrayList("com.zalrebex.wizzy.ZANGI_GALLERY_STATE_OBJECT");

        switch (galaryState)
        {
            case GALLERY_FOLDERS:
                GalleryFoldersFragment galleryFoldersFragment = new GalleryFoldersFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.sticker_market_activity_layout, galleryFoldersFragment, "GalleryFoldersFragment").commit();
                break;
            case GALLERY_THUMBNAILS:
                ThumbnailGalleryFragment thumbnailGalleryFragment = new ThumbnailGalleryFragment();
                Bundle bundle = new Bundle();
                // Copies the photo list into the fragment's own arguments, which the thumbnails
                // screen gets its photos from.
                bundle.putParcelableArrayList("com.zalrebex.wizzy.ZANGI_GALLERY_STATE_OBJECT", photos);
                thumbnailGalleryFragment.setArguments(bundle);
                getSupportFragmentManager().beginTransaction().replace(R.id.sticker_market_activity_layout, thumbnailGalleryFragment, "GalleryAlbumsThumbnailsFragment").commit();
                break;
            case FILE_SEND_FRAGMENT:
                ImageSendFragment imageFileSendFragment = new ImageSendFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.sticker_market_activity_layout, imageFileSendFragment, "ImageFileSendFragment").commit();
                break;
            // DEFAULT shows no screen: it clears the shared selection and closes the gallery.
            case DEFAULT:
                selectedImagePosition.clear();
                selectedImageId.clear();
                if (uriArray != null) {
                    uriArray.clear();
                }
                finish();
                break;
        }
    }

    //---------------------------------------------getter-setter-methods-----------------------------
    public ArrayList<Integer> getSelectedImagePosition()
    {
        // Returns the static list itself, so whatever the caller changes is the shared selection.
        return selectedImagePosition;
    }
    public void setSelectedImagePosition(ArrayList<Integer> selectedImagePositionArray)
    {
        // Replaces the static list for every instance, not just this one.
        selectedImagePosition = selectedImagePositionArray;
    }
    public ArrayList<String> getSelectedImageId()
    {
        return selectedImageId;
    }
    public void setSelectedImageId(ArrayList<String> selectedImageId)
    {
        this.selectedImageId = selectedImageId;
    }
    public ArrayList<String> getUriArray()
    {
        return uriArray;
    }
    public void setUriArray(ArrayList<String> uriArray)
    {
        this.uriArray = new ArrayList<>();
        this.uriArray = uriArray;
    }

    //-----------------------------------------------------life-cycle-methods-------------------------------

    @Override
    public void onBackPressed() {
        // Each screen is found by the tag it was added with. The checks run in order: folders,
        // then the send screen, then thumbnails.
        GalleryFoldersFragment galleryFolderFragment = (GalleryFoldersFragment)getSupportFragmentManager().findFragmentByTag("GalleryFoldersFragment");
        if(galleryFolderFragment != null){
            // If the folders fragment is found but is not visible, back does nothing.
            if(galleryFolderFragment.isVisible()){
                selectedImagePosition.clear();
                selectedImageId.clear();
                if (uriArray != null) {
                    uriArray.clear();
                }
                // Only the folders screen lets the default back handling run, and only after
                // clearing the shared selection.
                super.onBackPressed();
            }
        }else {
            ImageSendFragment imageFileSendFragment = (ImageSendFragment)getSupportFragmentManager().findFragmentByTag("ImageFileSendFragment");
            if(imageFileSendFragment != null){
                if(imageFileSendFragment.isVisible()){
                    ThumbnailGalleryFragment thumbnailGalleryFragment = new ThumbnailGalleryFragment();
                    // Rebuilds the thumbnails screen from the photo list still held in the shared
                    // arguments, under the same key replaceFragment uses.
                    ArrayList<GalleryFoldersFragment.PhotoEntry> photoEntry = MainZangiActivity.getArguments().getParcelableArrayList("com.zalrebex.wizzy.ZANGI_GALLERY_STATE_OBJECT");
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("com.zalrebex.wizzy.ZANGI_GALLERY_STATE_OBJECT", photoEntry);
                    thumbnailGalleryFragment.setArguments(bundle);
                    getSupportFragmentManager().beginTransaction().replace(R.id.sticker_market_activity_layout, thumbnailGalleryFragment, "GalleryAlbumsThumbnailsFragment").commit();
                }
            }
            else{
                ThumbnailGalleryFragment thumbnailGalleryFragment = (ThumbnailGalleryFragment)getSupportFragmentManager().findFragmentByTag("GalleryAlbumsThumbnailsFragment");
                if(thumbnailGalleryFragment != null){
                    if(thumbnailGalleryFragment.isVisible()){
                        GalleryFoldersFragment galleryFoldersFragment = new GalleryFoldersFragment();
                        // Back from thumbnails shows a new folders fragment, which reloads the
                        // albums from the MediaStore.
                        getSupportFragmentManager().beginTransaction().replace(R.id.sticker_market_activity_layout, galleryFoldersFragment, "GalleryFoldersFragment").commit();
                    }
                }
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "!!!!!onCreate");
        setContentView(R.layout.zangi_images_gallery_fragment_activity);
        // Must follow setContentView, because the transaction replaces into a container that comes
        // from that layout.
        replaceFragment();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sInstance == this) {
            sInstance = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Re-reads the shared arguments, so an intent delivered to the running instance switches
        // the screen.
        replaceFragment();
    }

    /**
     * Records this instance in sInstance as soon as it is constructed, before onCreate runs.
     */
    public ZangiImagesGalleryFragmentActivity() {
        super();
        sInstance = this;
    }

}
