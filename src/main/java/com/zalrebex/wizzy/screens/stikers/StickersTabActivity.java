/*
 * Shows the sticker market: a pager of sticker tabs built from a server list, with a rotating
 * banner strip above it. onCreate starts an AsyncTask that fetches the package list for the chosen
 * language. Its result fills mStickersTabInfo and bannersList; loadBaners then fills the
 * ViewFlipper from cached files or requests downloads, and setUpTabHost rebuilds the tabs and the
 * pager adapter. A finished banner download arrives as a broadcast that adds the image to the
 * flipper. An incoming message containing "payment" triggers a fresh fetch. Receivers exist from
 * onResume to onPause, and onPause also cancels an unfinished fetch, which onResume restarts.
 */
package com.zalrebex.wizzy.screens.stikers;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.zalrebex.wizzy.MainZangiActivity;
import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.StickerMarketActivity;
import com.zalrebex.wizzy.ZangiMainApplication;
import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.billing.util.BillingHelper;
import com.zalrebex.wizzy.extended.dragndrop.DragNDropListActivity;
import com.zalrebex.wizzy.screens.sms.ChatSubActivity;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.connection.keepalive.HttpApiClient;
import com.zalrebex.zangi.core.services.StickerService;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.MediaUtils;
import com.zalrebex.zangi.core.utils.PhoneNumberUtils;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.StickersServiceResultItem;
import com.zalrebex.zangi.core.model.http.StickersTabInfoItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StickersTabActivity extends ChatSubActivity {
    /**
     * A fling changes banners only when the horizontal travel exceeds this distance and the
     * horizontal speed exceeds SWIPE_THRESHOLD_VELOCITY; for example, a move from x=400 to x=250
     * at velocityX -800 passes both (150 > 120, 800 > 200).
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    /**
     * Created when the activity object is constructed; the flipper's touch listener feeds it every
     * event.
     */
    private final GestureDetector detector = new GestureDetector(new SwipeGestureListener());
    public TabHost stickerTabHost;
    ViewPager mViewPager;
    StickersPagerAdapter mAppSectionsPagerAdapter;
    public TabWidget stickerTabtabWidget;
    private Context mContext;
    ArrayList<StickersTabInfoItem> mStickersTabInfo = new ArrayList<StickersTabInfoItem>();
    ArrayList<Integer> bannersList = new ArrayList<Integer>();
    private ViewFlipper mViewFlipper;
    private LinearLayout progressLayout;
    private RelativeLayout backLayout;
    private BroadcastReceiver incomingSmsListener;
    private ImageButton settingsButton;


    /**
     * Empties the tab strip and the pager and drops the adapter so setUpTabHost can rebuild them
     * from scratch.
     */
    private void cleanTabHost() {
        stickerTabtabWidget.removeAllViews();
        mViewPager.removeAllViews();
        mAppSectionsPagerAdapter = null;
    }

    private BroadcastReceiver banersDownloadeListener;

    /**
     * Wraps the decoded image in a full-size RelativeLayout whose view id is the banner id.
     * onSingleTapUp reads that id back as the selected banner. The long index is cast to int, so
     * only values that fit an int keep their meaning.
     */
    private View createView(String s, long index) {
        ImageView img = new ImageView(this);
        RelativeLayout re = new RelativeLayout(this);
        re.setId((int) index);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        re.setLayoutParams(params1);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setImageBitmap(BitmapFactory.decodeFile(s));
        img.setLayoutParams(params);
        re.addView(img);
        return re;
    }

    private void downloadList() {
        // The stored language wins; "default" means the device locale, converted through
        // PhoneNumberUtils into the code the server request uses.
        String language = NotificationEngine.getInstance().getAudioEngine().getString(AppConstants.SELECTED_LANGUAGE, "default");
        if (language.equals("default")) {
            language = PhoneNumberUtils.getLanguageCode(Locale.getDefault().getLanguage());
        }
        final String lang = language;

        // The task is kept in a field so onPause can cancel it and onResume can detect the
        // cancellation and start a new fetch.
        downloadMarketList = new AsyncTask() {
            protected ServiceResult<StickersServiceResultItem> fetchStickers(Void... params) {
                ServiceResult<StickersServiceResultItem> result = HttpApiClient.getInstance().getPackageByLanguage(lang, "android", false);
                return result;
            }

            // Runs on the UI thread through onPostExecute. A null result shows an error and
            // returns before hiding the progress layout, so the spinner stays visible. A body or
            // tab list that is null closes the activity. Otherwise the lists are replaced in
            // place, banners load, and the tabs are rebuilt.
            protected void showStickers(ServiceResult<StickersServiceResultItem> result) {
                super.onPostExecute(result);

                if (result == null) {
                    showAlertWithMessage(R.string.not_connected_system_error);
                    return;
                }
                progressLayout.setVisibility(View.GONE);
                stickerTabHost.setVisibility(View.VISIBLE);
                if (result.getBody() == null || result.getBody().getTabInfo() == null) {
                    finish();
                } else {
                    List<StickersTabInfoItem> tabInfoArr = result.getBody().getTabInfo();
                    mStickersTabInfo.clear();
                    mStickersTabInfo.addAll(tabInfoArr);
                    bannersList.clear();
                    bannersList.addAll(result.getBody().getBanners());
                    loadBaners(bannersList);
                    // setUpTabHost creates the adapter that the next line attaches, so the order
                    // of these calls matters.
                    setUpTabHost();

                    mViewPager.setAdapter(mAppSectionsPagerAdapter);

                    // touch every page once so that all of them get created
                    for (int i = 0; i < mAppSectionsPagerAdapter.getCount(); i++) {
                        mAppSectionsPagerAdapter.getItem(i);
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                progressLayout.setVisibility(View.VISIBLE);
                stickerTabHost.setVisibility(View.INVISIBLE);
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return fetchStickers((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                showStickers((ServiceResult<StickersServiceResultItem>) result);
            }

        }.execute(new Void[0]);
    }

    /**
     * Both receivers are created and registered on every onResume and unregistered in onPause.
     */
    private void initBroadcastReceiver() {
        banersDownloadeListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast must carry fileName, file_path and a numeric bucket_id. Only files
                // named baner.png become flipper pages, each with the bucket id as its view id.
                boolean isSort = intent.getBooleanExtra("download_complite", false);

                if (isSort) {
                    String fileName = intent.getStringExtra("fileName");
                    if (fileName.equals("baner.png")) {
                        mViewFlipper.addView(createView(intent.getStringExtra("file_path"), Long.parseLong(intent.getStringExtra("bucket_id"))));
                    }
                }
            }
        };
        registerReceiver(banersDownloadeListener, new IntentFilter(AppConstants.DOWNLOAD_FILE_ACTION));

        incomingSmsListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String body = intent.getStringExtra("com.zalrebex.wizzy.generic_sms_text");

                // The match ignores case, so any message containing "Payment" or "PAYMENT" also
                // starts a new fetch of the package list.
                if (body != null && body.toLowerCase().contains("payment"))
                    downloadList();
            }
        };
        registerReceiver(incomingSmsListener, new IntentFilter("com.zalrebex.wizzy.generic_sms_receiver"));
    }

    /**
     * Returns early when the flipper already has exactly as many pages as the bannersList field
     * has entries; only the counts are compared, not the ids. Otherwise the pages are rebuilt. For
     * example, with banners [7, 9] where only 7 is cached, one page is added now and a download is
     * requested for 9. Its page is added later by the download broadcast.
     */
    private void loadBaners(List<Integer> bannersList) {
        if (mViewFlipper.getChildCount() == this.bannersList.size()) {
            return;
        }
        if (mViewFlipper.getChildCount() > 0) {
            mViewFlipper.removeAllViews();
        }

        for (int i = 0; i < bannersList.size(); i++) {
            File file = new File(zangiStickerService.getBannerPath("" + bannersList.get(i)));
            if (file.exists()) {
                mViewFlipper.addView(createView(file.getAbsolutePath(), bannersList.get(i)));
            } else {
                // The download path is the banner id, then "/baners", then the screen-density
                // suffix; the file name baner.png is what the download receiver filters on.
                String dir = bannersList.get(i) + "/baners" + MediaUtils.getDensitySuffix(ZangiMainApplication.getContext());
                zangiStickerService.downloadFile(dir, "baner.png", "");
            }
        }
    }

    private void setUpTabHost() {

        cleanTabHost();

        int len = mStickersTabInfo.size();

        stickerTabHost.setup();

        // A fresh adapter is bound to the same tab host and pager, replacing the one onResume
        // created.
        mAppSectionsPagerAdapter = new StickersPagerAdapter(getSupportFragmentManager(), mStickersTabInfo, this, stickerTabHost, mViewPager);

        for (int i = 0; i < len; i++) {
            // Each tab's tag is its index as a string ("0", "1", ...), and onTabChanged passes
            // that tag to the adapter.
            TabHost.TabSpec spec = stickerTabHost.newTabSpec(i + "");

            RelativeLayout relatLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.tab_indikator_sticker_view, null);
            TextView tab_text_view = (TextView) relatLayout.findViewById(R.id.indicator_text);
            tab_text_view.setText(mStickersTabInfo.get(i).getValue());
            spec.setIndicator(relatLayout);
            // Each tab is registered with the fragment class that the adapter returns for that
            // position.
            mAppSectionsPagerAdapter.addTab(spec, mAppSectionsPagerAdapter.getItem(i).getClass(), null);


        }

        stickerTabHost.setCurrentTab(0);

        stickerTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                mAppSectionsPagerAdapter.onTabChanged(tabId);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stickers_tab_activity);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        stickerTabHost = (TabHost) findViewById(R.id.tabhost);
        backLayout = (RelativeLayout) findViewById(R.id.contact_info_back_button_layout);
        stickerTabtabWidget = (TabWidget) findViewById(android.R.id.tabs);
        progressLayout = (LinearLayout) findViewById(R.id.progress_layout);
        settingsButton = (ImageButton) findViewById(R.id.settings_button);

        backLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                StickersTabActivity.this.finish();
            }
        });

        mContext = this;
        // The fetch starts before mViewFlipper is assigned below. This is valid because
        // onPostExecute, which uses the flipper, runs on the UI thread only after onCreate has
        // returned.
        downloadList();

        mViewFlipper = (ViewFlipper) this.findViewById(R.id.view_flipper);

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StickersTabActivity.this, DragNDropListActivity.class);
                StickersTabActivity.this.startActivity(intent);
            }
        });

        mViewFlipper.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch, so the detector receives the whole gesture;
                // taps are handled in SwipeGestureListener.onSingleTapUp.
                detector.onTouchEvent(event);
                return true;

            }

        });


        mViewFlipper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(StickersTabActivity.this, "hhhhhhhhhhhhhhhhhh", Toast.LENGTH_SHORT).show();
            }
        });

        mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.left_in));
        mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.left_out));
        // Banners advance every 4000 ms with the left animations; a later fling can replace those
        // animations, and automatic flips then use whichever pair was set last.
        mViewFlipper.setAutoStart(true);
        mViewFlipper.setFlipInterval(4000);
        mViewFlipper.startFlipping();

        mAnimationListener = new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
            }
        };
    }

    BillingHelper mHelper;
    static final String SKU_GAS = "gas";
    boolean mIsPremium = false;
    boolean mSubscribedToInfiniteGas = false;
    static final int TANK_MAX = 4;

    int mTank;
    static final String TAG = "TrivialDrive";
    static final String SKU_INFINITE_GAS = "infinite_gas";
    static final String SKU_PREMIUM = "premium";
    static final int RC_REQUEST = 10001;

    private Animation.AnimationListener mAnimationListener;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    AsyncTask downloadMarketList;
    /**
     * Initialized when the activity object is constructed; loadBaners uses it to resolve cached
     * banner paths and to request downloads.
     */
    private StickerService zangiStickerService = NotificationEngine.getInstance().getNotificationService();

    @Override
    protected void onPause() {
        super.onPause();
        // These unregister the receivers that initBroadcastReceiver registered in the matching
        // onResume.
        unregisterReceiver(banersDownloadeListener);
        unregisterReceiver(incomingSmsListener);
        // The task exists because onCreate always calls downloadList; an unfinished fetch is
        // cancelled here and restarted by onResume.
        if (downloadMarketList.getStatus() != AsyncTask.Status.FINISHED) {
            downloadMarketList.cancel(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This adapter is replaced when setUpTabHost runs after a successful fetch.
        mAppSectionsPagerAdapter = new StickersPagerAdapter(getSupportFragmentManager(), mStickersTabInfo, this, stickerTabHost, mViewPager);

        initBroadcastReceiver();

        // Restarts the fetch only if onPause cancelled it; a finished task is not run again.
        if (downloadMarketList != null && downloadMarketList.isCancelled()) {
            downloadList();
        }
    }

    /**
     * Shows a dialog that cannot be dismissed by back or outside taps; its OK button does nothing
     * beyond closing it. The dialog is registered with ZangiApplication as the current one.
     */
    protected void showAlertWithMessage(int resId) {
        AlertDialog.Builder alertDialog = ZangiApplication.getAlertDialog(this);
        alertDialog.setTitle(R.string.titel_zangi);
        alertDialog.setMessage(resId);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog dialog = alertDialog.create();
        dialog.show();
        ZangiApplication.setCurrentDialog(dialog);
    }

    class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Any exception during fling handling is printed and the fling is reported as not
            // handled.
            try {

                // right to left swipe
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.left_in));
                    mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.left_out));
                    mViewFlipper.getInAnimation().setAnimationListener(mAnimationListener);
                    mViewFlipper.showNext();
                    return true;
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.right_in));
                    mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.right_out));
                    mViewFlipper.getInAnimation().setAnimationListener(mAnimationListener);
                    mViewFlipper.showPrevious();
                    return true;
                } else return false;

            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }


        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // The current page's view id is the banner id set in createView. It is stored as the
            // selected banner, and the market screen is opened in bucket-preview state.
            if (mViewFlipper.getCurrentView() != null) {
                int id = mViewFlipper.getCurrentView().getId();
                NotificationEngine.getInstance().getAudioEngine().putInt(AppConstants.SELECTED_BANNER_ID, mViewFlipper.getCurrentView().getId());
                MainZangiActivity.getArguments().putInt("com.zalrebex.wizzy.STICKERS_SCREEN_STATE", StickerMarketActivity.STATE_STICKERS_BUCKET_PREVIEW);
                Intent intent = new Intent(StickersTabActivity.this, StickerMarketActivity.class);
                StickersTabActivity.this.startActivity(intent);
            }

            return super.onSingleTapUp(e);
        }
    }
}
