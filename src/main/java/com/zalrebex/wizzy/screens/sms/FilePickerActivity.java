/*
 * Lets the user pick photos from the in-app gallery or one video from a system picker, previews
 * them, and sends each as a file message to the current chat. onCreate reads the requested kind
 * from the launching intent and calls chooseAction, which opens a picker. onActivityResult turns
 * what comes back into ZangiMessageFile objects in zangiMessageFileArrayList and either builds a
 * thumbnail card with a description box for each photo or sets up the video preview. The send
 * button copies each description into its message and hands every message to the config service.
 * The static afterBackResult keeps the last chosen kind across instances. The activity is also the
 * player control for VideoControllerView: the play button creates the player, showing the surface
 * leads to surfaceCreated, which prepares it, and onPrepared starts playback.
 */
package com.zalrebex.wizzy.screens.sms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.InputFilter;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.ZangiMainApplication;
import com.zalrebex.wizzy.adapter.TumbnailGridAdapter;
import com.zalrebex.wizzy.extended.VideoControllerView;
import com.zalrebex.wizzy.extended.VideoPlayer;
import com.zalrebex.wizzy.extended.scrollview.CenterLockHorizontalScrollview;
import com.zalrebex.wizzy.extended.scrollview.CustomListAdapter;
import com.zalrebex.wizzy.gallery.GalleryMainActivity;
import com.zalrebex.wizzy.screens.imageloader.ImageWorker;
import com.zalrebex.wizzy.text.BitmapUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.MediaUtils;
import com.zalrebex.zangi.core.model.sms.ChatSession;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements the prepared listener, the surface callback and the controller interface itself, so
 * one player field is driven by all three.
 */
public class FilePickerActivity extends FragmentActivity implements MediaPlayer.OnPreparedListener, SurfaceHolder.Callback, VideoControllerView.MediaPlayerControl {

    private static final String TAG = FilePickerActivity.class.getCanonicalName();
    /**
     * Set by the constructor and cleared in onDestroy only while it still points at this instance,
     * so an older instance's teardown does not clear a newer one.
     */
    public static FilePickerActivity sInstance = null;
    /**
     * Request code for both the in-app gallery and the API 19+ document picker; onActivityResult
     * sends both through one branch and then splits on result.
     */
    private static final int GALLERY_KITKAT_INTENT_CALLED = 21233;
    /**
     * Messages to send, in the same order as the cards in horizontalScrollViewPager: index i here
     * matches child i there, and the send and delete handlers rely on that.
     */
    private ArrayList<ZangiMessageFile> zangiMessageFileArrayList = new ArrayList<ZangiMessageFile>();
    /**
     * Request code for the pre-19 chooser; that result is read through a MediaStore cursor.
     */
    private static int RESULT_LOAD_IMAGE = 1;
    /**
     * The kind asked for by the launching intent; "photo" selects the gallery, and any other value
     * selects the video picker.
     */
    private String result;
    private LinearLayout sendingTransLayout;
    private RelativeLayout backButton;
    private LinearLayout horizontalScrollViewPager;
    private CenterLockHorizontalScrollview scrollViewPager;
    private GridView thumbnailsGridView;
    private EditText viddeoDescInput;
    private RelativeLayout layoutTop;
    private RelativeLayout layoutBottom;
    private ZangiMessageFile fileMessage;
    private TumbnailGridAdapter tumbnailGridAdapter;
    /**
     * Static, so it outlives this instance; "" means no kind is stored, otherwise it holds "photo"
     * or "video" from the last pick.
     */
    private static String afterBackResult = "";
    /**
     * Gallery selection returned in the result; passed back when the gallery is reopened, and
     * trimmed by the delete handler at the same index as the message list.
     */
    private ArrayList<Integer> selectedImagePosition = new ArrayList<Integer>();
    private ArrayList<String> selectedImageId = new ArrayList<String>();
    private  ArrayList<Integer> idArrayList = new ArrayList<Integer>();
    /**
     * Holds the view id given to each thumbnail card, in card order; the delete handler finds a
     * card's current index by matching its id here.
     */
    private  ArrayList<Integer> idArrayListTumb = new ArrayList<Integer>();
    private TextView title;
    private ImageWorker mFileImageLoader;
    private ChatSession chatData;
    /**
     * Full-screen video thumbnail; recycled on back and in onDestroy.
     */
    private Bitmap bmp;
    /**
     * Scaled photo decoded on the pre-19 path; recycled when back is pressed from the preview and
     * in onDestroy.
     */
    private Bitmap tmp;
    //VideoPart
    private ImageView videoThumbnail;
    private Button playButton;

    private VideoPlayer player;
    private VideoControllerView controller;
    private SurfaceView videoSurface;
    private FrameLayout frameLayout;
    private RelativeLayout videoConteiner;


    /**
     * Registers the instance as soon as it is constructed, before onCreate runs.
     */
    public FilePickerActivity() {
        sInstance = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A stored LEFT_LAYOUT preference picks the mirrored layout; both layouts must provide
        // every view id looked up below.
        boolean isLeft = NotificationEngine.getInstance2().getAudioEngine().getBoolean(AppConstants.LEFT_LAYOUT, false);
        if (isLeft) {
            setContentView(R.layout.file_picker_activity_left);

        } else {
            setContentView(R.layout.file_picker_activity);

        }
        // Read once here; a null chat makes the send button reopen the picker instead of sending.
        chatData = NotificationEngine.getInstance2().getConfigService().getCurrentChat();
        backButton = (RelativeLayout) findViewById(R.id.back_layout);
        title = (TextView)findViewById(R.id.selected_file_title);
        thumbnailsGridView = (GridView) findViewById(R.id.image_gride_view);
        horizontalScrollViewPager = (LinearLayout)findViewById(R.id.tumbnails_horizontal_scroll_view_pager);
        scrollViewPager = (CenterLockHorizontalScrollview) findViewById(R.id.horizontal_scroll_tumbnail);
        // The pager adapter is given the same list object that onActivityResult later fills.
        CustomListAdapter adapter = new CustomListAdapter(this, zangiMessageFileArrayList);
        scrollViewPager.setAdapter(this,adapter);
        sendingTransLayout = (LinearLayout)findViewById(R.id.sending_trans_layout);
        layoutTop =(RelativeLayout) findViewById(R.id.layout_top);
        layoutBottom =(RelativeLayout) findViewById(R.id.layout_bottom);
        viddeoDescInput = (EditText) findViewById(R.id.video_desc);
        Button button = (Button)findViewById(R.id.send_image_button);
        videoConteiner = (RelativeLayout) findViewById(R.id.video_container);
        videoThumbnail = (ImageView) findViewById(R.id.thumbnail_image);
        videoSurface = (SurfaceView) findViewById(R.id.videoSurface);
        frameLayout = (FrameLayout) findViewById(R.id.videoSurfaceContainer);
        playButton = (Button) findViewById(R.id.play_button);
        controller = new VideoControllerView(this.getApplicationContext());
        // The controller overlays frameLayout; registering the callback lets surfaceCreated fire
        // once the surface is made visible by the play button.
        controller.setAnchorView(frameLayout);
        videoSurface.getHolder().addCallback(this);

        thumbnailsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Grid taps do nothing with a single file; with several, a file with a thumbnail
                // is highlighted and the pager centered on the same index, and one without a
                // thumbnail acts as back.
                if(zangiMessageFileArrayList.size()>1){
                   if(zangiMessageFileArrayList.get(position).getThumbnail(ZangiMainApplication.getContext())!=null){
                       cleareFocusFromEdittexts();
                       tumbnailGridAdapter.updateItem(position);
                       scrollViewPager.setCenter(position);
                   }else {
                       onBackPressed();
                   }

                }
            }
        });
        // Must be set before chooseAction, which compares it to "photo".
        result = getIntent().getExtras().getString("gte_file_from_gallery");

        // A picker opens at once, so this activity's views act only as a preview after a result
        // arrives.
        chooseAction();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sending overlay is shown before the task runs.
                sendingTransLayout.setVisibility(View.VISIBLE);
                // The background step returns at once; the sending work runs in onPostExecute on
                // the main thread, where the description views can be read.
                AsyncTask<Void, Void, Void> async = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... arg0) {
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        if (chatData != null) {
                            ZangiMessageFile fl=null;
                            String description;
                            for (int i=0; i< zangiMessageFileArrayList.size(); i++){
                                fl = zangiMessageFileArrayList.get(i);
                                // Photo cards are built by createNewLayoutTumb with the
                                // description EditText as their second child; when there is no
                                // thumbnail or no card at index i, as for a video, the text comes
                                // from viddeoDescInput.
                                if(fl.getThumbnail(ZangiMainApplication.getContext())!=null&&horizontalScrollViewPager.getChildAt(i)!=null){
                                      description = ((EditText) ((LinearLayout) horizontalScrollViewPager.getChildAt(i)).getChildAt(1)).getText().toString();
                                }else {
                                    description = viddeoDescInput.getText().toString();
                                }
                                fl.setFileDescription(description);
                                // Each message is addressed to the current chat's jid, marked
                                // outgoing, and takes the chat's group flag.
                                fl.setTo(chatData.getJid());
                                fl.setChat(chatData.getJid());
                                fl.setIncoming(false);
                                fl.setGroup(chatData.isGroup());
                                NotificationEngine.getInstance2().getConfigService().sendFile(fl);
                            }
                            // Clearing the static kind makes the next launch follow its own intent
                            // extra.
                            afterBackResult = "";
                            horizontalScrollViewPager.removeAllViews();
                            finish();
                        } else {
                            // Without a current chat nothing is sent and the picker is opened
                            // again.
                            chooseAction();
                        }
                    }
                };
                async.execute();
            }
        });

        // Empties the shared image cache before this screen's loader is created.
        if (ImageWorker.getImageCache() != null) {
            ImageWorker.getImageCache().clearCache();
        }

        // Decodes the file path scaled with 1000 as the limit; if decoding throws, it logs and
        // falls back to the deleted-file drawable so the cell still shows an image.
        mFileImageLoader = new ImageWorker(getBaseContext(), true) {
            @Override
            protected Bitmap processBitmap(Object data) {
                Bitmap bmp = null;
                try {
                    bmp = MediaUtils.decodeScaledBitmap((String)data, 1000);
                } catch (Exception e) {
                    Logger.logException(TAG, e.getMessage(), e);
                    bmp = BitmapFactory.decodeResource(ZangiApplication.getContext().getResources(), R.drawable.deletet_file);
                }
                return bmp;
            }
        };

    }
    /**
     * Walks cards up to the message count and clears focus from each card's description field,
     * which is the card's second child.
     */
    private void cleareFocusFromEdittexts(){
        for (int i=0; i< zangiMessageFileArrayList.size();i++){
            LinearLayout dd = (LinearLayout) horizontalScrollViewPager.getChildAt(i);
            if(dd!=null) {
                EditText l = (EditText) dd.getChildAt(1);
                if(l!=null) {
                    l.clearFocus();
                }
            }
        }

    }
    /**
     * A stored kind wins over the intent's: afterBackResult "" (length 0) falls back to result,
     * while "video" (length 5) opens the video picker. Any value other than "photo" leads to the
     * video picker.
     */
    private void chooseAction(){
        if(afterBackResult.length()>2) {
            if(afterBackResult.equals("photo")) {
                startImagePicker();
            }else {
                startVideoPicker();
            }
        }else {
            if(result.equals("photo")) {
                startImagePicker();
            }else {
                startVideoPicker();
            }
        }
    }
    /**
     * When an earlier selection exists, the message and id lists are emptied and the previous
     * positions and ids are passed so the gallery reopens with them; the result returns under
     * GALLERY_KITKAT_INTENT_CALLED.
     */
    private void startImagePicker() {

        Intent intent = new Intent(this, GalleryMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        if (selectedImagePosition.size()>0) {
            zangiMessageFileArrayList.clear();
            idArrayList.clear();
            idArrayListTumb.clear();
            intent.putIntegerArrayListExtra("SELECTED_IMAGE_POS", selectedImagePosition);
            intent.putStringArrayListExtra("SELECTED_IMAGE_ID", selectedImageId);
        }
        startActivityForResult(intent, GALLERY_KITKAT_INTENT_CALLED);
    }

    private void startVideoPicker() {

        // Below API 19 the content chooser returns under RESULT_LOAD_IMAGE and is read through the
        // cursor branch; from 19 the document picker returns under the gallery code, where result
        // "video" leads to ActivityResultTypeVideo.
        if (Build.VERSION.SDK_INT < 19) {
            Intent intent = new Intent();
            intent.setType("video/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivityForResult(Intent.createChooser(intent, "select_video"), RESULT_LOAD_IMAGE);
        } else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("video/*");
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivityForResult(intent, GALLERY_KITKAT_INTENT_CALLED);
        }

    }

    /**
     * Frees the video thumbnail and the cards, then acts by mode: while the preview's bottom bar
     * is shown, it reopens the picker for the stored kind; otherwise it resets the kind, reopens
     * the gallery and finishes through super.
     */
    @Override
    public void onBackPressed() {
        if(bmp!=null) {
            bmp.recycle();
            bmp = null;
        }
        horizontalScrollViewPager.removeAllViews();
        // The message list is emptied here, so a reopened picker starts from an empty list.
        if(zangiMessageFileArrayList.size()>0){
            zangiMessageFileArrayList.clear();
        }
        if(layoutBottom.isShown()){
            if(tmp!=null) {
                tmp.recycle();
                tmp = null;
            }
            chooseAction();

        }else {
            afterBackResult = "";

            // Same launch as startImagePicker, followed by super.onBackPressed, which finishes
            // this activity.
            Intent intent = new Intent(this, GalleryMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            if (selectedImagePosition.size()>0) {
                zangiMessageFileArrayList.clear();
                idArrayList.clear();
                idArrayListTumb.clear();
                intent.putIntegerArrayListExtra("SELECTED_IMAGE_POS", selectedImagePosition);
                intent.putStringArrayListExtra("SELECTED_IMAGE_ID", selectedImageId);
            }
            startActivityForResult(intent, GALLERY_KITKAT_INTENT_CALLED);
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops whenever the activity leaves the foreground.
        pause();
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        // The gallery result must carry a non-null data URI to enter here, even though its file
        // URIs are read from the URL_DATA extra.
        if ((reqCode == GALLERY_KITKAT_INTENT_CALLED) && (resultCode == Activity.RESULT_OK) && (null != data)&&(null != data.getData())) {
            if(result.equals("photo")){
                videoConteiner.setVisibility(View.GONE);
                viddeoDescInput.setVisibility(View.GONE);
                scrollViewPager.setVisibility(View.VISIBLE);
                thumbnailsGridView.setVisibility(View.VISIBLE);
                layoutTop.setVisibility(View.VISIBLE);
                layoutBottom.setVisibility(View.VISIBLE);
                // The selection arrays from the gallery replace the stored ones, so the next
                // gallery launch restores this selection.
                ArrayList<String> selectedItemsList = data.getStringArrayListExtra("URL_DATA");
                selectedImagePosition = data.getIntegerArrayListExtra("SELECTED_IMAGE_POSITION_ARRAY");
                selectedImageId = data.getStringArrayListExtra("SELECTED_IMAGE_ID_ARRAY");
                String filePath = null;
                if (selectedItemsList != null) {
                    for(int i=0; i<selectedItemsList.size(); i++) {
                        filePath = MediaUtils.getPath(getApplicationContext(), Uri.parse(selectedItemsList.get(i)));
                        fileMessage = new ZangiMessageFile();
                        fileMessage.setFilePath(filePath);
                        // Adding i keeps ids unique within one batch: three photos picked at 1000
                        // ms get times 1000, 1001 and 1002 and ids "msgId1000" to "msgId1002".
                        long currentTime = System.currentTimeMillis() + i;
                        fileMessage.setTime(currentTime);
                        fileMessage.setMsgId("msgId" + String.valueOf(currentTime));
                        // A null result falls back to the stored kind before the comparison below.
                        if(result==null){
                            result = afterBackResult;
                        }
                        if (result.equals("photo")) {
                            fileMessage.setMsgTypeByInt(1);
                            afterBackResult = "photo";
                        }
                        // The card gets i as its view id and is added to the pager at the same
                        // index as its message in the list.
                        LinearLayout layoutTumb2 = createNewLayoutTumb(fileMessage, i);
                        horizontalScrollViewPager.addView(layoutTumb2);
                        zangiMessageFileArrayList.add(fileMessage);
                    }
                    ArrayList<ZangiMessageFile> fl = zangiMessageFileArrayList;
                    // The grid adapter is built over the same list, so grid cells and cards share
                    // indexes.
                    tumbnailGridAdapter =
                            new TumbnailGridAdapter(FilePickerActivity.this,fl);
                    thumbnailsGridView.setAdapter(tumbnailGridAdapter);
                }
            }else if(result.equals("video")){
                ActivityResultTypeVideo(data);
            }
            // After either branch, thumbnails are created only for the last message assigned to
            // fileMessage.
            fileMessage.createThumbnails(ZangiMainApplication.getContext());
        }else if ((reqCode == RESULT_LOAD_IMAGE) && (resultCode == Activity.RESULT_OK) && (null != data)&&(null != data.getData())) {
            Uri selectedImage = data.getData();
            Cursor cursor;
            String[] filePathColumn;

            // Above API 15 the query also asks for width and height; only the DATA column is read
            // below.
            if(Build.VERSION.SDK_INT > 15) {
                filePathColumn = new String[]{MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media.SIZE, MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT };
            } else {
                filePathColumn = new String[]{MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media.SIZE};
            }

            cursor = getContentResolver().query(selectedImage, filePathColumn,
                    null, null, null);

            // No matching row means nothing usable was picked: the cursor is closed, the kind
            // reset and the activity finished.
            if (cursor == null || cursor.getCount() == 0) {
                if (cursor != null) {
                    cursor.close();
                }
                horizontalScrollViewPager.removeAllViews();
                afterBackResult = "";
                finish();
                return;
            }
            if (cursor.moveToFirst()) {
                fileMessage = new ZangiMessageFile();
                // The path from the DATA column is stored both as the file path and as the extra.
                fileMessage.setFilePath(cursor.getString(cursor.getColumnIndex(filePathColumn[0])));
                fileMessage.setExtra(cursor.getString(cursor.getColumnIndex(filePathColumn[0])));
                long currentTime = System.currentTimeMillis();
                fileMessage.setTime(currentTime);
                fileMessage.setMsgId("msgId" + String.valueOf(currentTime));
                if(result==null){
                    result = afterBackResult;
                }
                if (result.equals("photo")) {
                    fileMessage.setMsgTypeByInt(1);
                    try {
                        // Photos are rescaled to the display height capped at 1636: a 1920-pixel
                        // display gives 1636, a 1280-pixel one gives 1280. The saved copy's path
                        // replaces the original; if this throws, the error is logged and the
                        // original path is kept.
                        tmp = MediaUtils.decodeScaledBitmap(fileMessage.getFilePath(), Math.min(getDisplayHeight(), 1636));
                        String pt = MediaUtils.saveBitmap(tmp, fileMessage.getFileName(), false);
                        fileMessage.setFilePath(pt);
                    } catch (Exception e) {
                        Logger.error("FilePicker",e.getMessage());
                    }
                    afterBackResult = "photo";

                }else if(result.equals("video")){
                    setMsgTypeVideo();
                }
                fileMessage.createThumbnails(ZangiMainApplication.getContext());
                cursor.close();
                layoutTop.setVisibility(View.VISIBLE);
                layoutBottom.setVisibility(View.VISIBLE);
                zangiMessageFileArrayList.add(fileMessage);
            }
        } else {
            afterBackResult = "";
            horizontalScrollViewPager.removeAllViews();
            finish();
        }
        // The title is plural only when more than one file is listed.
        if(zangiMessageFileArrayList.size()>1){
            title.setText(R.string.selected_files);
        }else {
            title.setText(R.string.selected_file);
        }
    }

    @Override
    protected void onDestroy() {
        if(sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
        if (isPlaying()) {
            pause();
        }
        if (player != null) {
            // The controller is detached before the player is released, so it stops referring to
            // the released player.
            controller.setMediaPlayer(null);
            player.release();
            player = null;
        }
        // Also closes the gallery activity if one is still registered.
        if (GalleryMainActivity.sInstance!=null){
         GalleryMainActivity.sInstance.finish();
        }
        if(bmp!=null) {
            bmp.recycle();
            bmp = null;
        }
        Logger.debug(TAG, "!!!!!!! on destroy file piker");
        if(tmp!=null) {
            tmp.recycle();
            tmp = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is sent to onBackPressed; returning false leaves the event unconsumed here.
        if (keyCode == event.KEYCODE_BACK) {
            onBackPressed();
        }
        return false;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.debug(TAG,"!!!!!!!!TRIM ON LOW MEMORY!!!!!!!!");
        // Empties the shared image cache on low memory.
        if (ImageWorker.getImageCache() != null) {
            ImageWorker.getImageCache().clearCache();
        }
    }

    /**
     * Builds one card: a RelativeLayout with the full-size thumbnail and a 32 dp delete icon at
     * top-left with a 5 dp margin, then a description EditText as wide as the screen minus 16 dp.
     * The index i becomes the card's view id and is recorded in idArrayListTumb.
     */
    private LinearLayout createNewLayoutTumb(final ZangiMessageFile fl,  int i) {
        final LinearLayout l = new LinearLayout(this);
        RelativeLayout rl = new RelativeLayout(this);
        l.setId(i);
        l.setOrientation(LinearLayout.VERTICAL);
        idArrayListTumb.add(i);
        l.setClickable(true);
        ImageView image = new ImageView(this);
        ImageView deleteTumbImage = new ImageView(this);
        EditText descriptionEdittext = new EditText(this);

        LinearLayout.LayoutParams lLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT,1);
        lLayoutParams.gravity = Gravity.CENTER;

        lLayoutParams.setMargins(BitmapUtils.dpToPx(3), 0, BitmapUtils.dpToPx(3), 0);
        int resolution = BitmapUtils.getScreenSize(this)[0];

        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        deleteTumbImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // View ids keep their original index while positions shift after deletes, so the
                // card's current index r is found by matching its id. The item at r is removed
                // from the pager, messages, selection positions and ids together, so those lists
                // must stay aligned; addPosition is the previous index, or 0 for the first card.
                for (int r = 0; r<idArrayListTumb.size(); r++) {
                    if (idArrayListTumb.get(r)==l.getId()) {
                        int addPosition = 0;
                        if(r==0){
                            addPosition = r;
                        }else {
                            addPosition = r-1;
                        }
                     horizontalScrollViewPager.removeView(horizontalScrollViewPager.getChildAt(r));
                        zangiMessageFileArrayList.remove(r);
                        selectedImagePosition.remove(r);
                        selectedImageId.remove(r);
                        tumbnailGridAdapter.updateItem(addPosition);//update gride view
                        cleareFocusFromEdittexts();//clear all edittext focus
                        scrollViewPager.setCenter(addPosition==0?addPosition-1:addPosition);
                        // When exactly 10 ids are still recorded before removal the adapter is
                        // rebuilt; otherwise it only gets a data-change notice.
                        if(idArrayListTumb.size()==10){
                            tumbnailGridAdapter.updateAdapter();
                        }else {
                            tumbnailGridAdapter.notifyDataSetChanged();
                        }
                        idArrayListTumb.remove(r);
                        // Removing the last card resets the stored kind and leaves as if back were
                        // pressed.
                        if (idArrayListTumb.size()==0){
                            afterBackResult="";
                            horizontalScrollViewPager.removeAllViews();
                            onBackPressed();
                        }
                    }
                }
            }
        });

        RelativeLayout.LayoutParams layoutParamsDeleteImage = new RelativeLayout.LayoutParams(
                BitmapUtils.dpToPx(32),
                BitmapUtils.dpToPx(32));
        layoutParamsDeleteImage.setMargins(BitmapUtils.dpToPx(5), BitmapUtils.dpToPx(5), 0, 0);
        deleteTumbImage.setBackgroundResource(R.drawable.delete_tumbnail);

        deleteTumbImage.setLayoutParams(layoutParamsDeleteImage);
        rl.setLayoutParams(lLayoutParams);

        LinearLayout.LayoutParams lLayoutParamsDescription = new LinearLayout.LayoutParams(
                resolution - BitmapUtils.dpToPx(16),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        descriptionEdittext.setHint(getResources().getString(R.string.file_picker_desc));
        descriptionEdittext.setHintTextColor(Color.parseColor("#CCCCCC"));
        descriptionEdittext.setTextColor(Color.parseColor("#D9000000"));
        descriptionEdittext.setLayoutParams(lLayoutParamsDescription);
        // Touch-mode focusability is set after this, so the field takes focus when touched.
        descriptionEdittext.setFocusable(false);
        descriptionEdittext.setFocusableInTouchMode(true);
        descriptionEdittext.setMaxLines(2);
        // Descriptions are limited to 140 characters and two lines.
        int maxLength = 140;
        descriptionEdittext.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        descriptionEdittext.setBackgroundResource(0);

        image.setBackgroundColor(Color.parseColor("#CCCCCC"));
        image.setImageBitmap(fl.getThumbnail(this));
        image.setLayoutParams(lp2);
        rl.addView(image);
        rl.addView(deleteTumbImage);
        l.addView(rl);
        l.addView(descriptionEdittext);
        l.setLayoutParams(lLayoutParams);

        return l;
    }


    //Video part

    public void setOnViewClickListener(SurfaceView v) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.show();
            }
        });

    }

    /**
     * Resolves the picked URI to a path, builds one video message, keeps a full-screen thumbnail
     * in bmp, then switches to the video preview by hiding the photo grid and pager before wiring
     * the play button.
     */
    private void ActivityResultTypeVideo(Intent data) {
        String resultVideo = null;
        resultVideo = MediaUtils.getPath(getApplicationContext(), data.getData());
        fileMessage = new ZangiMessageFile();
        fileMessage.setFilePath(resultVideo);
        long currentTime = System.currentTimeMillis();
        fileMessage.setTime(currentTime);
        fileMessage.setMsgId("msgId" + String.valueOf(currentTime));
        setMsgTypeVideo();
        bmp =ThumbnailUtils.createVideoThumbnail(fileMessage.getFilePath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
        zangiMessageFileArrayList.add(fileMessage);
        videoConteiner.setVisibility(View.VISIBLE);
        viddeoDescInput.setVisibility(View.VISIBLE);
        layoutTop.setVisibility(View.VISIBLE);
        layoutBottom.setVisibility(View.VISIBLE);
        scrollViewPager.setVisibility(View.GONE);
        thumbnailsGridView.setVisibility(View.GONE);
        instantiateItemTypeVideo(resultVideo);

    }
    /**
     * Marks the current message as type 2 and stores "video" so later picks reopen the video
     * picker.
     */
    private void setMsgTypeVideo(){
        fileMessage.setMsgTypeByInt(2);
        afterBackResult = "video";
    }

    /**
     * Shows a mini thumbnail while the surface stays hidden; the play button then sizes the
     * surface to the thumbnail's displayed size and creates a new player for this path.
     */
    private void instantiateItemTypeVideo(final String resultVideo) {
        videoThumbnail.setVisibility(View.VISIBLE);
        videoSurface.setVisibility(View.GONE);
        videoThumbnail.setImageBitmap(ThumbnailUtils.createVideoThumbnail(resultVideo, MediaStore.Video.Thumbnails.MINI_KIND));
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The displayed size is the drawable's bounds times the matrix scales at index 0
                // (x) and 4 (y): a 320x240 bitmap drawn at scale 2.0 gives a 640x480 surface,
                // centered in its parent.
                Rect imageBounds = videoThumbnail.getDrawable().getBounds();
                float[] values = new float[10];
                videoThumbnail.getImageMatrix().getValues(values);
                int calculatedWidth = (int) (values[0] * imageBounds.width());
                int calculatedHeigth = (int) (values[4] * imageBounds.height());
                RelativeLayout.LayoutParams videoView = new RelativeLayout.LayoutParams(calculatedWidth, calculatedHeigth);
                videoView.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                videoSurface.setLayoutParams(videoView);
                // Releasing the old player first means repeated presses keep only one player.
                if (player != null) {
                    player.release();
                }
                player = new VideoPlayer();
                try {
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    player.setDataSource(resultVideo);
                    player.setOnPreparedListener(FilePickerActivity.this);
                    // Without a data source the thumbnail stays and nothing plays.
                    videoSurface.setVisibility(View.VISIBLE);
                    videoThumbnail.setVisibility(View.GONE);
                    setOnViewClickListener(videoSurface);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Returns the default display's height in pixels, used as the photo scaling limit.
     */
    private int getDisplayHeight() {
        WindowManager wm = (WindowManager) ZangiMainApplication.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return display.getHeight();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Logger.log(TAG,"onWindowFocusChanged()");
        // Pins the thumbnail to its measured size each time window focus changes.
        videoThumbnail.setLayoutParams(new RelativeLayout.LayoutParams(videoThumbnail.getMeasuredWidth(), videoThumbnail.getMeasuredHeight()));

    }

    /**
     * Runs once preparation finishes: attaches this activity as the controller's player, shows the
     * controller and starts playback.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        controller.setMediaPlayer(this);
        controller.setAnchorView(frameLayout);
        controller.show();
        start();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Any throwable here, including when no player has been created yet, is logged and
        // playback does not start.
        try {
            player.setDisplay(surfaceHolder);
            player.prepareAsync();
        } catch (Throwable th) {
            Logger.error(TAG, "Can't play video!!!!!");
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }

    @Override
    public void start() {
        // Also refreshes the controller's play/pause button to the new state.
        player.start();
        controller.updatePausePlay();
    }

    @Override
    public void pause() {
        // Guarded because onPause calls this even when no video was ever played.
        if (player != null) {
            player.pause();
        }
    }

    @Override
    public int getDuration() {
        // These controller callbacks use the player directly; the controller receives this
        // activity only in onPrepared, after the player exists.
        return player.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public void seekTo(int pos) {
        player.seekTo(pos);
    }

    @Override
    public boolean isPlaying() {
        // Null-safe, since onDestroy checks it whether or not a player exists.
        return (player != null && player.isPlaying());
    }

    @Override
    public int getBufferPercentage() {
        // Always reports 0.
        return 0;
    }

    @Override
    public boolean canPause() {
        // The controller may always pause and seek in both directions.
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

    /**
     * Full screen is never reported, and toggling it does nothing.
     */
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public void toggleFullScreen() {

    }
}
