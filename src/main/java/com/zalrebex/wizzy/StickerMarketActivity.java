/*
 * Sticker market screen that picks one sticker fragment from an integer state kept in the shared
 * MainZangiActivity arguments bundle. The choice is made on creation and again on every new
 * intent, and each choice replaces whatever fragment occupies the container. The state is not read
 * from the intent, so callers must write it into the shared arguments before launching or
 * re-delivering this activity.
 */
package com.zalrebex.wizzy;

import android.content.Intent;
import android.os.Bundle;

import com.zalrebex.wizzy.screens.sms.ChatSubActivity;
import com.zalrebex.wizzy.screens.stikers.FreeStickersFragment;
import com.zalrebex.wizzy.screens.stikers.InviteContactsFragment;
import com.zalrebex.wizzy.screens.stikers.StickerListFragment;
import com.zalrebex.wizzy.screens.stikers.StickerPreviewFragment;
import com.zalrebex.wizzy.screens.stikers.StickerSettingsFragment;
import com.zalrebex.zangi.core.utils.Logger;

public class StickerMarketActivity extends ChatSubActivity {

    private static String TAG = StickerMarketActivity.class.getCanonicalName();

    /**
     * These values are read from the com.zalrebex.wizzy.STICKERS_SCREEN_STATE argument.
     * DEFAULT_STATE and STATE_STICKERS_BUCKET_PREVIEW both show StickerPreviewFragment.
     */
    public static final int DEFAULT_STATE = 0;
    public static final int STATE_STICKERS_LIST = 1;
    public static final int STATE_STICKERS_SETTINGS = 2;
    public static final int STATE_STICKERS_BUCKET_PREVIEW = 3;
    public static final int STATE_STICKERS_FREE_GET_PREVIEW = 4;
    public static final int STATE_STICKERS_INVITE_FRAGMENT = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "!!!!!onCreate");
        setContentView(R.layout.sticker_market_activity);
        replaceFragment();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is not inspected; the fragment is chosen again from the shared arguments
        // as they stand at this moment.
        replaceFragment();
    }

    public void replaceFragment() {
        // A missing key reads as 0 and shows the preview. A value outside 0 to 5 matches no case
        // and leaves the current fragment in place.
        int argument = MainZangiActivity.getArguments().getInt("com.zalrebex.wizzy.STICKERS_SCREEN_STATE", 0);
        switch (argument) {
            case DEFAULT_STATE:
                StickerPreviewFragment stickerPreviewFragment = new StickerPreviewFragment();
                // Every case replaces the fragment in the same container under the same TAG, so a
                // lookup by TAG always finds the fragment currently shown.
                getSupportFragmentManager().beginTransaction().replace(R.id.sticker_market_activity_layout, stickerPreviewFragment, TAG).commit();
                break;

            case STATE_STICKERS_LIST:
                StickerListFragment stickerListFragment = new StickerListFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.sticker_market_activity_layout, stickerListFragment, TAG).commit();
                break;

            case STATE_STICKERS_SETTINGS:
                StickerSettingsFragment stickersSettingsEntity = new StickerSettingsFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.sticker_market_activity_layout, stickersSettingsEntity, TAG).commit();
                break;

            case STATE_STICKERS_BUCKET_PREVIEW:
                StickerPreviewFragment fragment = new StickerPreviewFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.sticker_market_activity_layout, fragment, TAG).commit();
                break;

            case STATE_STICKERS_FREE_GET_PREVIEW:
                FreeStickersFragment freeStickersFragment = new FreeStickersFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.sticker_market_activity_layout, freeStickersFragment, TAG).commit();
                break;

            case STATE_STICKERS_INVITE_FRAGMENT:
                InviteContactsFragment contactsFragment = new InviteContactsFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.sticker_market_activity_layout, contactsFragment, TAG).commit();
                break;
        }
    }
}
