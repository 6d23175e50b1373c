/*
 * Shows one sticker pack's avatar and up to two expandable option sections, each shown only when
 * its navigator flag is 1. Tapping a section header closes whichever drop-down is open and then
 * shows that section's menu. The buttons inside the menus either open the share activity for the
 * current pack or open the sticker market. packId is read from the navigator in onCreateView,
 * before loadAvatar runs and before any listener can fire, and the click listeners read it when
 * they are tapped.
 */
package com.zalrebex.wizzy.screens.stikers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.StickerMarketActivity;
import com.zalrebex.wizzy.ZangiMainApplication;
import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.zangi.core.services.StickerService;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.MediaUtils;

import java.io.File;

public class FreeStickersFragment extends BaseCallFragment {

	/**
	 * Also handed to setPendingNumber in the constructor, so the base fragment receives this
	 * class's canonical name there.
	 */
	private static String TAG = FreeStickersFragment.class.getCanonicalName();
	private Button shareButton, inviteButton;
	private RelativeLayout shareFacebookLayout, inviteLayout, backLayout;
	private RelativeLayout shareDropDownMenu, inviteDropDownMenu;
	private ImageButton backButton;
	private ImageView shareArrow;
	private ImageView inviteArrow;
	private ImageView avatarView;
	/**
	 * Holds the field default 0 until onCreateView reads CURRENT_STICKER_PACK_ID, which defaults
	 * to 0 when the key is absent.
	 */
	private int packId;
	private String userNumber;

	/**
	 * Fetched once in the constructor, then used by loadAvatar to build avatar paths and to
	 * request downloads.
	 */
	private StickerService stickerStorage;


	/**
	 * Runs before any view exists, so only state that does not depend on views is set here.
	 */
	public FreeStickersFragment() {
		super();
		setCurrentScreen(ScreenType.STICKER_SHARE);
		setPendingNumber(TAG);
		userNumber = MediaUtils.getDensitySuffix(ZangiMainApplication
				.getContext());
		stickerStorage = NotificationEngine
				.getInstance2().getStickerService();
	}

	private View.OnClickListener shareClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The pack id is sent as a String extra, e.g. pack 12 becomes "12". The receiving
			// activity must read it as a String, not as an int.
			Intent intent = new Intent(getActivity(),
					ShareGetFreeStickerPakActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(AppConstants.SHARE_STICKER_PACK_ID, String.valueOf(packId));
			getActivity().startActivity(intent);
		}
	};

	private View.OnClickListener inviteClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), StickerMarketActivity.class);
			Bundle bundle = getSharedArgs();
			bundle.putInt("com.zalrebex.wizzy.STICKERS_SCREEN_STATE", 5);
			getActivity().startActivity(intent);
		}
	};

	private View.OnClickListener shareToggleListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The arrow is flipped before collapseDropDowns runs. collapseDropDowns resets the
			// arrow of whichever menu it finds open.
			shareArrow
					.setBackgroundResource(R.drawable.dropdown_arrow_grey_flip);
			collapseDropDowns();
			showView(shareDropDownMenu);
		}
	};

	private View.OnClickListener inviteToggleListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			inviteArrow
					.setBackgroundResource(R.drawable.dropdown_arrow_grey_flip);
			// Opening this menu first closes the share menu if it is visible, so the two menus
			// take turns rather than stacking.
			collapseDropDowns();
			showView(inviteDropDownMenu);
		}
	};

	/**
	 * An installed pack, meaning getBucket is non-null, takes its avatar from the bucket path. Any
	 * other pack uses the market path. When the market file does not exist yet, a download is
	 * requested and the view keeps its current image for this call. A bucket avatar file that is
	 * missing is not downloaded.
	 */
	private void loadAvatar() {
		File f;
		if(NotificationEngine.getInstance2().getStickerService().getBucket(packId)!=null)
		{
			f = new File(stickerStorage.getBucketAvatarPath("" + packId));
			if (f.exists()) {
				Bitmap myBitmap = BitmapFactory
						.decodeFile(f.getAbsolutePath());
				avatarView.setImageBitmap(myBitmap);
			}
		}else{
			f = new File(stickerStorage.getMarketAvatarPath(packId + ""));
			if (f.exists()) {

				Bitmap myBitmap = BitmapFactory
						.decodeFile(f.getAbsolutePath());
				avatarView.setImageBitmap(myBitmap);

			} else {
				// The download name is the pack id joined directly to the density suffix, so pack
				// 12 gives "12" followed by the suffix, with "avatar.png" as the file name.
				stickerStorage.downloadFile(packId + MediaUtils.getDensitySuffix(getActivity()),
						"avatar.png", "");
			}
		}
		
	
	}

	/**
	 * The checks are else-if, so at most one menu is hidden per call, and the share menu is
	 * checked first.
	 */
	private void collapseDropDowns() {
		if (shareDropDownMenu.getVisibility() == View.VISIBLE) {
			shareArrow.setBackgroundResource(R.drawable.dropdown_arrow_grey);
			hideView(shareDropDownMenu);
		} else if (inviteDropDownMenu.getVisibility() == View.VISIBLE) {
			inviteArrow.setBackgroundResource(R.drawable.dropdown_arrow_grey);
			hideView(inviteDropDownMenu);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View convertView = inflater.inflate(
				R.layout.share_and_invite_to_get_free_stickers, container,
				false);
		shareFacebookLayout = (RelativeLayout) convertView
				.findViewById(R.id.share_facefook_sticker);
		inviteLayout = (RelativeLayout) convertView
				.findViewById(R.id.send_invite_get_free);
		backLayout = (RelativeLayout) convertView
				.findViewById(R.id.back_layout);
		shareDropDownMenu = (RelativeLayout) convertView
				.findViewById(R.id.share_facefook_drop_down_menu);
		inviteDropDownMenu = (RelativeLayout) convertView
				.findViewById(R.id.send_invite_drop_down_menu);
		shareArrow = (ImageView) convertView
				.findViewById(R.id.share_facefook_item_image);
		inviteArrow = (ImageView) convertView
				.findViewById(R.id.send_invite_item_image);
		backButton = (ImageButton) convertView.findViewById(R.id.back_button_id);
		avatarView = (ImageView) convertView
				.findViewById(R.id.bucket_avatar_image_view);
		shareButton = (Button) convertView.findViewById(R.id.share_facefook_btn);
		inviteButton = (Button) convertView.findViewById(R.id.send_invite_btn);
		// Only a stored value of exactly 1 shows the section. Any other value, or a missing key
		// (default 0), removes it from layout with GONE.
		if (getNavigator().getInt(AppConstants.SHARE_FACEBOOK_ENABLED, 0) == 1) {
			shareFacebookLayout.setVisibility(View.VISIBLE);
		} else {
			shareFacebookLayout.setVisibility(View.GONE);

		}
		if (getNavigator().getInt(AppConstants.SEND_INVITE_ENABLED, 0) == 1) {
			inviteLayout.setVisibility(View.VISIBLE);
		} else {
			inviteLayout.setVisibility(View.GONE);
		}
		shareButton.setOnClickListener(shareClickListener);
		inviteButton.setOnClickListener(inviteClickListener);
		shareFacebookLayout.setOnClickListener(shareToggleListener);
		inviteLayout.setOnClickListener(inviteToggleListener);
		// Must be read before loadAvatar, because loadAvatar builds its paths and download name
		// from packId.
		packId = getNavigator().getInt(AppConstants.CURRENT_STICKER_PACK_ID, 0);
		loadAvatar();
		// The back button and the back layout below both hand off to the activity's normal back
		// handling.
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
		return convertView;
	}


}
