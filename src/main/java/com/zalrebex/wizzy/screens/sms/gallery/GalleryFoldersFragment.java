/*
 * Loads the device's images from the MediaStore, groups them into albums by bucket, shows the
 * albums in a grid, and opens the picked album's photos in ZangiImagesGalleryFragmentActivity.
 * onCreateView sets up the grid and the back controls, then starts loadAlbums. loadAlbums fills
 * albums, albumsById and allPhotosAlbum on a background thread and afterwards sets the grid
 * adapter on the UI thread. AlbumEntry and PhotoEntry are Parcelable, so a photo list can be
 * placed in the shared argument bundle that the gallery activity reads.
 */
package com.zalrebex.wizzy.screens.sms.gallery;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.adapter.GalleryFoldersAdapter;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class GalleryFoldersFragment extends BaseCallFragment {

    /**
     * Columns fetched for each image. loadAlbums looks each one up by name, so reordering this
     * array needs no change there.
     */
    private static final String[] PROJECTION =
            new String[]{
                    MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.BUCKET_ID,
                    MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns.DATE_TAKEN,
                    MediaStore.Images.ImageColumns.ORIENTATION};

    private GridView mediaGrid;
    RelativeLayout backLayout;
    /**
     * Albums in display order. Index 0 holds the all-photos album until a camera album is found;
     * the camera album is then inserted at 0, which pushes all-photos to index 1.
     */
    ArrayList<AlbumEntry> albums = new ArrayList<>();
    /**
     * Maps a bucket id to its album, so each row joins the album it already has instead of
     * creating a second one.
     */
    HashMap<Integer, AlbumEntry> albumsById = new HashMap<>();

    /**
     * Album that receives every usable photo. It is created with the first row that has a path and
     * stays null when no row qualifies.
     */
    AlbumEntry allPhotosAlbum = null;
    private GalleryFoldersAdapter albumAdapter;
    private ImageButton backButton;

    /**
     * One bucket of photos. The cover is the photo the album was created with, and photos keeps
     * every added photo in query order.
     */
    public static class AlbumEntry implements Parcelable {
        public int bucketId;
        public String bucketName;
        public PhotoEntry coverPhoto;
        public ArrayList<PhotoEntry> photos = new ArrayList<>();

        public AlbumEntry(int bucketId, String bucketName, PhotoEntry coverPhoto) {
            this.bucketId = bucketId;
            this.bucketName = bucketName;
            this.coverPhoto = coverPhoto;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; changing only one side
         * corrupts the parcel.
         */
        protected AlbumEntry(Parcel in) {
            bucketId = in.readInt();
            bucketName = in.readString();
            coverPhoto = in.readParcelable(PhotoEntry.class.getClassLoader());
            photos = in.createTypedArrayList(PhotoEntry.CREATOR);
        }

        public static final Creator<AlbumEntry> CREATOR = new Creator<AlbumEntry>() {
            @Override
            public AlbumEntry createFromParcel(Parcel in) {
                return new AlbumEntry(in);
            }

            @Override
            public AlbumEntry[] newArray(int size) {
                return new AlbumEntry[size];
            }
        };

        public void addPhoto(PhotoEntry photoEntry) {
            photos.add(photoEntry);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(bucketId);
            dest.writeString(bucketName);
            dest.writeParcelable(coverPhoto, flags);
            dest.writeTypedList(photos);
        }
    }

    /**
     * One image row: its bucket and image ids, its DATE_TAKEN value, the file path from the DATA
     * column, and the orientation column value.
     */
    public static class PhotoEntry implements Parcelable {
        public int bucketId;
        public int imageId;
        public long dateTaken;
        public String path;
        public int orientation;

        public PhotoEntry(int bucketId, int imageId, long dateTaken, String path, int orientation) {
            this.bucketId = bucketId;
            this.imageId = imageId;
            this.dateTaken = dateTaken;
            this.path = path;
            this.orientation = orientation;
        }

        /**
         * Read order must match writeToParcel: int, int, long, string, int.
         */
        protected PhotoEntry(Parcel in) {
            bucketId = in.readInt();
            imageId = in.readInt();
            dateTaken = in.readLong();
            path = in.readString();
            orientation = in.readInt();
        }

        public static final Creator<PhotoEntry> CREATOR = new Creator<PhotoEntry>() {
            @Override
            public PhotoEntry createFromParcel(Parcel in) {
                return new PhotoEntry(in);
            }

            @Override
            public PhotoEntry[] newArray(int size) {
                return new PhotoEntry[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(bucketId);
            dest.writeInt(imageId);
            dest.writeLong(dateTaken);
            dest.writeString(path);
            dest.writeInt(orientation);
        }
    }

    /**
     * Runs the query off the UI thread, writes the results into the fragment's album fields, then
     * posts creation of the adapter back to the UI thread.
     */
    public void loadAlbums(int type) {
        // Taken here, on the UI thread: the fragment may be detached before the query ends.
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {

                // The camera path ends with a slash, so startsWith matches only files inside
                // DCIM/Camera and not a sibling folder such as DCIM/Camera2.
                String cameraFolderPath = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM).getAbsolutePath() + "/Camera/";
                Cursor cursor = null;
                try {
                    // An empty selection with null arguments matches every image. Rows come newest
                    // first, so each album's cover, its first photo, is its newest.
                    cursor = MediaStore.Images.Media.query(ZangiApplication.getContext().getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            PROJECTION, "", null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
                    if (cursor != null) {
                        int imageIdColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                        int bucketIdColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID);
                        int bucketNameColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
                        int dataColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                        int dateColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
                        int orientationColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);

                        Integer cameraAlbumId = null;
                        while (cursor.moveToNext()) {
                            int imageId = cursor.getInt(imageIdColumn);
                            int bucketId = cursor.getInt(bucketIdColumn);
                            String bucketName = cursor.getString(bucketNameColumn);
                            String path = cursor.getString(dataColumn);
                            long dateTaken = cursor.getLong(dateColumn);
                            int orientation = cursor.getInt(orientationColumn);

                            // Rows without a file path are skipped entirely and join no album, not
                            // even all-photos.
                            if (path == null || path.length() == 0) {
                                continue;
                            }

                            PhotoEntry photoEntry = new PhotoEntry(bucketId, imageId, dateTaken, path, orientation);

                            // Trace: a first row from a Screenshots bucket gives [All,
                            // Screenshots]. A later row under DCIM/Camera is then inserted at 0,
                            // giving [Camera, All, Screenshots].
                            if (allPhotosAlbum == null) {
                                allPhotosAlbum = new AlbumEntry(0, getString(R.string.AllPhotos), photoEntry);
                                albums.add(0, allPhotosAlbum);
                            }
                            if (allPhotosAlbum != null) {
                                allPhotosAlbum.addPhoto(photoEntry);
                            }

                            AlbumEntry albumEntry = albumsById.get(bucketId);
                            if (albumEntry == null) {
                                albumEntry = new AlbumEntry(bucketId, bucketName, photoEntry);
                                albumsById.put(bucketId, albumEntry);
                                // the first album found in the camera folder goes to the front of the list
                                if (cameraAlbumId == null && cameraFolderPath != null && path != null && path.startsWith(cameraFolderPath)) {
                                    albums.add(0, albumEntry);
                                    cameraAlbumId = bucketId;
                                } else {
                                    albums.add(albumEntry);
                                }
                            }

                            albumEntry.addPhoto(photoEntry);
                        }
                    }
                } catch (Exception e) {
                    // A query failure is only logged. The code after it still runs and sets an
                    // adapter over whatever was collected, which may be nothing.
                    Logger.log("tmessages", "" + e);
                }
                finally {
                    // Closing in finally releases the cursor whether the loop finished or threw.
                    if (cursor != null) {
                        try {
                            Logger.log("tmessages", "CLOSE DB");
                            cursor.close();
                        } catch (Exception e) {
                            Logger.log("tmessages", "" + e);
                        }
                    }
                }

                // Uses the activity captured before the thread started. Views may only be changed
                // on the main thread, so the adapter is set there.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter receives both the all-photos album and the full list; the
                        // assignment also stores it in albumAdapter.
                        mediaGrid.setAdapter(albumAdapter = new GalleryFoldersAdapter(activity, allPhotosAlbum, albums));
                    }
                });
            }
        }).start();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gallery_folders_fragment_layout, null);
        mediaGrid = (GridView) view.findViewById(R.id.media_grid);
        backLayout = (RelativeLayout) view.findViewById(R.id.back_layout);
        mediaGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Looks up the album by grid position. This matches albums only if the adapter
                // lists its entries in the same order.
                ArrayList<PhotoEntry> pharr = albums.get(position).photos;

                Intent zangiImagesGalleryFragmentActivity = new Intent(getActivity(), ZangiImagesGalleryFragmentActivity.class);
                // CLEAR_TOP removes any activities that sit above an existing gallery activity in
                // the task.
                zangiImagesGalleryFragmentActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The gallery activity reads this state and this list under the same keys through
                // MainZangiActivity.getArguments(), then shows the thumbnails screen.
                getSharedArgs().putInt("com.zalrebex.wizzy.ZANGI_GALLERY_STATE", ZangiImagesGalleryFragmentActivity.GALLERY_THUMBNAILS);
                getSharedArgs().putParcelableArrayList("com.zalrebex.wizzy.ZANGI_GALLERY_STATE_OBJECT", pharr);
                getActivity().startActivity(zangiImagesGalleryFragmentActivity);

            }
        });
        backButton = (ImageButton) view.findViewById(R.id.back_button_id);
        // The button and the layout around it both trigger the host's back handling, which in the
        // gallery activity leaves the folders screen.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // Loading starts each time a view is created and fills the fields that the grid click
        // handler reads.
        loadAlbums(0);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
