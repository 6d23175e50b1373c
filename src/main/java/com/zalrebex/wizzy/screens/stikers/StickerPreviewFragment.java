/*
 * Shows one sticker package, chosen by the id the navigator holds, and lets the user buy or
 * download it. onCreateView fetches the package details in a background task and shows the cached
 * preview and avatar images or requests their download. showStickerDetails then picks the buy
 * button, the download button or neither from the free, purchased and downloaded flags. Buying
 * first fetches the location to choose between two confirmation dialogs, then calls the buy API;
 * on success it broadcasts the purchase and starts the package download. Four receivers are
 * registered in onResume and unregistered in onPause, which also cancels any running task.
 */
package com.zalrebex.wizzy.screens.stikers;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.ZangiMainApplication;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.services.StickerService;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.MediaUtils;
import com.zalrebex.zangi.core.utils.PhoneNumberUtils;
import com.zalrebex.zangi.core.connection.keepalive.HttpApiClient;
import com.zalrebex.zangi.core.connection.keepalive.StoragePaths;
import com.zalrebex.zangi.core.model.country.Country;
import com.zalrebex.zangi.core.model.sticker.ConversationItem;
import com.zalrebex.zangi.core.model.sticker.DownloadedStickerInfo;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ServiceResultEnum;
import com.zalrebex.zangi.core.model.http.StickerListItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class StickerPreviewFragment extends BaseCallFragment {

	private static String canonicalName = StickerPreviewFragment.class.getCanonicalName();
	/**
	 * Chosen once in onCreateView and reused by the reloads that the refresh and SMS receivers
	 * start.
	 */
	private String language;
	/**
	 * Holds the value of MediaUtils.getDensitySuffix. It is appended to the package id to build
	 * the remote folder and local paths, e.g. package 12 gives folder "12" + userId.
	 */
	private String userId;
	private FrameLayout buyButton;
	private FrameLayout downloadButton;
	private RelativeLayout backButtonLayout;
	private ImageView previewImage;
	private TextView nameText;
	private ImageView avatarImage;
	private TextView descriptionText;
	private TextView priceText;
	private TextView stateText;
	private LinearLayout progressLayout;
	private ProgressBar progressBar;
	private BroadcastReceiver downloadReceiver;
	private BroadcastReceiver refreshReceiver;
	private BroadcastReceiver purchaseReceiver;
	private BroadcastReceiver smsReceiver;
	/**
	 * Set in the constructor, so it is usable before the view exists.
	 */
	private StickerService stickerStorage;
	private int stickerPackageId;
	/**
	 * Stays null until the first successful load. The purchase receiver checks for null, while the
	 * buy and download paths are reachable only through listeners that showStickerDetails attaches
	 * after this is set.
	 */
	private StickerListItem stickerItem;
	/**
	 * The three task fields are kept so onPause can cancel them.
	 */
	private AsyncTask buyTask;
	private AsyncTask loadStickerTask;
	private AsyncTask countryCheckTask;

	public StickerPreviewFragment() {
		setCurrentScreen(ScreenType.STICKERS_PREVIEW);
		setPendingNumber(canonicalName);
		userId = MediaUtils.getDensitySuffix(ZangiMainApplication.getContext());
		stickerStorage =  NotificationEngine.getInstance2().getStickerService();
	}

	/**
	 * Looks for this package id in the download queue. If it is found, the download button is
	 * disabled and the progress shown so a second download can't be started; an empty queue or no
	 * match changes nothing and does not re-enable the button.
	 */
	private void checkDownloaded() {
		ArrayList<DownloadedStickerInfo> fileList1 = loadSearchResults().getDownloadQueue();
		if (fileList1.size() > 0) {
			for (int i = 0; i < fileList1.size(); i++) {
				if (fileList1.get(i).getBucketId() == stickerPackageId) {
					downloadButton.setEnabled(false);
					progressLayout.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Called from onResume. It creates fresh receiver objects each time, so the unregister calls
	 * in onPause always match the current registrations.
	 */
	private void registerReceivers() {
		downloadReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				boolean fileDownloaded = intent.getBooleanExtra("download_complite", false);
				// Reacts only to a completed download of preview.jpg, then decodes it from the
				// same path onCreateView checks.
				if (fileDownloaded && intent.getStringExtra("fileName").equals("preview.jpg")) {

					File file = new File(StoragePaths.e+stickerPackageId+userId+"/preview.jpg");
					if (file.exists()) {
						Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
						progressBar.setVisibility(View.GONE);
						previewImage.setImageBitmap(bitmap);
					}
				}
			}
		};
		getActivity().registerReceiver(downloadReceiver, new IntentFilter(AppConstants.STICKER_FILE_DOWNLOADED_ACTION));

		refreshReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Reloads the details only when the update broadcast reports success, using the
				// stored package id and language.
				boolean success = intent.getBooleanExtra(AppConstants.STICKERS_UPDATED_EXTRA, false);
				if (success) {
					loadStickerItem(String.valueOf(stickerPackageId), language);
				}
			}
		};
		getActivity().registerReceiver(refreshReceiver, new IntentFilter(AppConstants.STICKERS_UPDATED_ACTION));

		purchaseReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (stickerItem != null) {
					// Listens for stopped downloads. A missing package id extra reads as 0, and
					// only a match with the shown package hides the progress and shows the
					// download button again.
					int packageId = intent.getIntExtra(AppConstants.STICKER_DOWNLOAD_STOPPED_PACKAGE_ID, 0);
					if (packageId == stickerItem.getStickerPackageId()) {
						progressLayout.setVisibility(View.GONE);
						showDownloadButton();
					}
				}
			}
		};
		getActivity().registerReceiver(purchaseReceiver, new IntentFilter(AppConstants.STICKER_DOWNLOAD_STOPPED_ACTION));

		smsReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// A null text is ignored. Otherwise the text is lowercased, so "Payment" also
				// matches, and any text containing "payment" reloads the package so a new purchase
				// state appears.
				String smsText = intent.getStringExtra("com.zalrebex.wizzy.generic_sms_text");
				if (smsText != null) {
					String text = smsText.toLowerCase();
					if (text.contains("payment")) {
						loadStickerItem(String.valueOf(stickerPackageId), language);
					}
				}
			}
		};
		getActivity().registerReceiver(smsReceiver, new IntentFilter("com.zalrebex.wizzy.generic_sms_receiver"));
	}

	/**
	 * StickerListFragment listens for STICKER_PURCHASED_ACTION and reloads its list; the extra
	 * carries the bought package id.
	 */
	private void sendPurchaseBroadcast() {
		Intent intent = new Intent(AppConstants.STICKER_PURCHASED_ACTION);
		intent.putExtra(AppConstants.STICKER_PURCHASED_PACKAGE_ID, stickerItem.getStickerPackageId());
		ZangiApplication.getContext().sendBroadcast(intent);
	}

	/**
	 * Records the package as a bucket that is downloading, not downloaded and inactive. It reuses
	 * an existing bucket or adds a new one, then requests the zip. Path example: id 12 gives 12 +
	 * userId + 12; the remote folder is 12 + userId and the file "12.zip".
	 */
	private void downloadPackage() {
		if (stickerStorage.getBucket(stickerPackageId) !=null) {
			ConversationItem item = stickerStorage.getBucket(stickerPackageId);
			item.setDownloaded(false);
			item.setActive(false);
			item.setBucketId(stickerPackageId);
			item.setDownloading(true);
			item.setName(stickerItem.getName());
			item.setPath(stickerPackageId+userId+stickerPackageId);
			stickerStorage.updateBucket(item);
		} else {
			ConversationItem item = new ConversationItem();
			item.setDownloaded(false);
			item.setActive(false);
			item.setBucketId(stickerPackageId);
			item.setDownloading(true);
			item.setName(stickerItem.getName());
			item.setPath(stickerPackageId+userId+stickerPackageId);
			stickerStorage.addBucket(item);
		}
		// The button is disabled and progress shown before the download is requested, so repeated
		// taps can't queue it twice.
		downloadButton.setEnabled(false);
		progressLayout.setVisibility(View.VISIBLE);
		stickerStorage.downloadStickers(stickerPackageId+userId, stickerPackageId+".zip", "", stickerPackageId, getActivity());
	}

	/**
	 * After any of these three helpers at most one of the two buttons is visible; hideButtons is
	 * used once the package is already downloaded.
	 */
	private void showDownloadButton() {
		buyButton.setVisibility(View.GONE);
		downloadButton.setVisibility(View.VISIBLE);
	}

	private void showBuyButton() {
		buyButton.setVisibility(View.VISIBLE);
		downloadButton.setVisibility(View.GONE);
	}

	private void hideButtons() {
		buyButton.setVisibility(View.GONE);
		downloadButton.setVisibility(View.GONE);
	}

	/**
	 * Runs when the buy button is tapped, which has already shown the progress. An IOException
	 * leaves the result null, which leads to the same error toast as a failed status, and the
	 * progress is hidden at the end either way.
	 */
	private void fetchCountryAndCheckPrice() {
		countryCheckTask = new AsyncTask() {

			@SuppressWarnings("unchecked")
			protected ServiceResult<Map<String, String>> runInBackground(Void... params) {
				ServiceResult<Map<String, String>> result = null;
				try {
					result = HttpApiClient.getInstance().getLocation(false);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return result;
			}

			protected void handleResult(ServiceResult<Map<String, String>> result) {
				super.onPostExecute(result);
				if (result!=null && result.getStatus() == ServiceResultEnum.SUCCESS) {
					String code = result.getBody().get("countryCode");
					// A successful response without countryCode opens no dialog and shows no
					// toast; only the progress is hidden.
					if (code != null) {
						Country country = ZangiApplication.getInstance().getZangiCommonStorageService().getCountryByIso(code);
						String zipCode = getNavigator().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", null);
						// The SMS-balance dialog is chosen only when the country's numeric code is
						// 374 and the stored value under that navigator key is also "374". Any
						// other combination gets the plain balance dialog.
						if (country.getCode() == 374 && "374".equals(zipCode)) {
							showSmsBalanceDialog();
						} else {
							showBuyDialog();
						}
					}
				} else {
					showShortToastResource(R.string.not_connected_system_error);
					
				}
				progressLayout.setVisibility(View.GONE);
			}

			@Override
			protected Object doInBackground(Object[] uri) {
				return runInBackground((Void[])uri);
			}

			@Override
			protected void onPostExecute(Object result) {
				handleResult((ServiceResult<Map<String, String>>)result);
			}
		}.execute(new Void[0]);
	}

	/**
	 * Free packs show the free label and get the download button unless the bucket exists and is
	 * downloaded. Paid packs show their price and get the buy button until purchased, then the
	 * download button until downloaded. A bucket that is still downloading counts as not
	 * downloaded.
	 */
	private void showStickerDetails(StickerListItem item) {
		nameText.setText(item.getName());
		descriptionText.setText(item.getDesc());
		progressLayout.setVisibility(View.GONE);
		
		if (item.getFree()) {
			priceText.setText(R.string.free_title);
			ConversationItem downloadedItem = stickerStorage.getBucket(item.getStickerPackageId());
			if (downloadedItem != null && downloadedItem.isDownloaded()) {
				hideButtons();
				stateText.setText(R.string.downloaded_title);
			}
			else {
				showDownloadButton();
			}
		}
		else {
			priceText.setText(item.getPrice());
			if (item.getPurchased()) {
				ConversationItem downloadedItem = stickerStorage.getBucket(item.getStickerPackageId());
				if (downloadedItem != null && downloadedItem.isDownloaded()) {
					stateText.setText(R.string.downloaded_title);
					hideButtons();
				}
				else {
					stateText.setText(R.string.purchased_title);
					showDownloadButton();
				}
			}
			else {
				showBuyButton();
			}
		}
		
		// Listeners are set on every call and replace those from an earlier reload.
		buyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				progressLayout.setVisibility(View.VISIBLE);
				fetchCountryAndCheckPrice();
			}
		});
		
		downloadButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				downloadPackage();
			}
		});
	}

	/**
	 * The parameters shadow the int field stickerPackageId and the language field. onPreExecute
	 * shows the progress and checks the queue, then showStickerDetails hides the progress again.
	 * checkDownloaded runs after it to restore the progress and disable the button when this
	 * package is already queued.
	 */
	private void loadStickerItem(final String stickerPackageId, final String language) {
		loadStickerTask = new AsyncTask() {

			@SuppressWarnings("unchecked")
			protected ServiceResult<StickerListItem> runInBackground(Void... params) {
				return HttpApiClient.getInstance().getStickerPackage(stickerPackageId, language, false, "android");
			}

			protected void handleResult(ServiceResult<StickerListItem> result) {
				super.onPostExecute(result);
				if (result != null && result.getBody() != null) {

					stickerItem = result.getBody();
					showStickerDetails(stickerItem);
					checkDownloaded();
				}
				else {
					// On failure the toast and back navigation happen only while the fragment is
					// still attached to an activity.
					if (getActivity() != null) {
						showShortToastResource(R.string.not_connected_system_error);
						getActivity().onBackPressed();
					}
				}
			}

			@Override
			protected Object doInBackground(Object[] uri) {
				return runInBackground((Void[])uri);
			}

			@Override
			protected void onPostExecute(Object result) {
				handleResult((ServiceResult<StickerListItem>)result);
			}
			
			@Override
			protected void onPreExecute() {
				progressLayout.setVisibility(View.VISIBLE);
				checkDownloaded();
			}
			
		}.execute(new Void[0]);
	}

	/**
	 * On a successful status with a true body the purchase is broadcast and the download started.
	 * The early return keeps the progress visible for that download. A false body opens the credit
	 * error dialog, any other outcome shows a toast, and both hide the progress.
	 */
	private void buyStickerPackage(final String stickerPackageId) {
		buyTask = new AsyncTask() {

			@SuppressWarnings("unchecked")
			protected ServiceResult<Boolean> runInBackground(Void... params) {
				return HttpApiClient.getInstance().buyStickerPackage(stickerPackageId, false);
			}

			protected void handleResult(ServiceResult<Boolean> result) {
				super.onPostExecute(result);
				if (result != null && result.getStatus() == ServiceResultEnum.SUCCESS) {

					Boolean success = (Boolean)result.getBody();
					if (success) {
						sendPurchaseBroadcast();
						downloadPackage();
						return;
					}
					else {
						showErrorDialog(R.string.not_enought_credit_for_buy_sticker);
					}
				}
				else {
					showShortToastResource(R.string.not_connected_system_error);
				}
				progressLayout.setVisibility(View.GONE);
			}

			@Override
			protected Object doInBackground(Object[] uri) {
				return runInBackground((Void[])uri);
			}

			@Override
			protected void onPostExecute(Object result) {
				handleResult((ServiceResult<Boolean>)result);
			}
		}.execute(new Void[0]);
	}

	/**
	 * The dialog can't be cancelled, so the user must press one of its buttons. Each of them
	 * re-enables the buy button that the purchase dialogs disabled; "learn how" also opens the
	 * buy-credit screen.
	 */
	protected void showErrorDialog(final int strId) {
		if (getActivity()!=null) {
			AlertDialog.Builder alertDialog = ZangiApplication.getAlertDialog(getActivity());
			alertDialog.setTitle(R.string.titel_zangi);
			alertDialog.setMessage(strId);
			alertDialog.setCancelable(false);
			alertDialog.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					buyButton.setEnabled(true);
				}
			});
			alertDialog.setNegativeButton(R.string.learn_how, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					openBuyCredit();
					buyButton.setEnabled(true);
				}
			});
			AlertDialog dlg = alertDialog.create();
			dlg.show();
			ZangiApplication.setCurrentDialog(dlg);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.stickers_bucket_preview_fragment, container, false);
		buyButton = (FrameLayout) v.findViewById(R.id.buy_stickers_button);
		downloadButton = (FrameLayout) v.findViewById(R.id.download_stickers_button);
		backButtonLayout = (RelativeLayout) v.findViewById(R.id.contact_info_back_button_layout);
		previewImage = (ImageView) v.findViewById(R.id.buc_prew_image);
		nameText = (TextView) v.findViewById(R.id.bucet_name);
		avatarImage = (ImageView) v.findViewById(R.id.bucket_avatar_id);
		descriptionText = (TextView) v.findViewById(R.id.buc_description);
		priceText = (TextView) v.findViewById(R.id.bucet_price);
		stateText = (TextView) v.findViewById(R.id.bucket_purchased_state);
		progressLayout = (LinearLayout) v.findViewById(R.id.progress_layout);
		progressBar = (ProgressBar) v.findViewById(R.id.loading_progress_id);
		// Falls back to 0 when no package id was stored.
		stickerPackageId = getNavigator().getInt(AppConstants.SELECTED_STICKER_PACKAGE_ID, 0);

		
		// Same language rule as the list: a stored value other than "default" wins, otherwise the
		// device locale is used.
		String storedLanguage = getNavigator().getString(AppConstants.STICKER_LANGUAGE, "default");
		if (!storedLanguage.equals("default")) {
			language = storedLanguage;
		}
		else {
			language = PhoneNumberUtils.getLanguageCode(Locale.getDefault().getLanguage());
		}
		
		loadStickerItem(String.valueOf(stickerPackageId), language);
		
		backButtonLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		// A cached preview is shown at once. Otherwise its download is requested and
		// downloadReceiver shows it once preview.jpg completes.
		File file = new File(StoragePaths.e+stickerPackageId+userId+"/preview.jpg");
		if (file.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			previewImage.setImageBitmap(bitmap);
		}
		else {
			stickerStorage.downloadFile(stickerPackageId+userId, "preview.jpg", "");
		}

		// For a package already stored as a bucket, the bucket avatar is shown only if its file
		// exists and nothing is downloaded. Otherwise the market avatar is used and downloaded
		// when missing.
		if (NotificationEngine.getInstance2().getStickerService().getBucket(stickerPackageId) !=null) {
			File fAvatar = new File(stickerStorage.getBucketAvatarPath(""+stickerPackageId));
			if (fAvatar.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(fAvatar.getAbsolutePath());
				avatarImage.setImageBitmap(bitmap);
			}
		} else {
			File fAvatar = new File(stickerStorage.getMarketAvatarPath(""+stickerPackageId));
			if (fAvatar.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(fAvatar.getAbsolutePath());
				avatarImage.setImageBitmap(bitmap);
			} else {
				stickerStorage.downloadFile(stickerPackageId+MediaUtils.getDensitySuffix(getActivity()), "avatar.png", "");
			}
		}

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Undoes the four registrations from onResume. cancel(true) on each started task keeps
	 * AsyncTask from calling onPostExecute, so no result handling touches the UI after pausing.
	 */
	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(downloadReceiver);
		getActivity().unregisterReceiver(refreshReceiver);
		getActivity().unregisterReceiver(purchaseReceiver);
		getActivity().unregisterReceiver(smsReceiver);
		if (countryCheckTask != null) {
			countryCheckTask.cancel(true);
		}
		if (buyTask != null) {
			buyTask.cancel(true);
		}
		if (loadStickerTask != null) {
			loadStickerTask.cancel(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		registerReceivers();
	}

	/**
	 * The message is the buy text plus a space and the price. Cancel does nothing, while OK shows
	 * the progress, disables the buy button and starts the purchase.
	 */
	protected void showBuyDialog() {
		if (getActivity()!=null) {
			String name = getActivity().getString(R.string.sticker_buy_text);
			String msg = name + " " + stickerItem.getPrice();
			AlertDialog.Builder alertDialog = ZangiApplication.getAlertDialog(getActivity());
			alertDialog.setTitle(R.string.sticker_buy_title_only_balance);
			alertDialog.setMessage(msg);
			alertDialog.setCancelable(false);
			alertDialog.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alertDialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					progressLayout.setVisibility(View.VISIBLE);
					buyButton.setEnabled(false);
					buyStickerPackage(String.valueOf(stickerPackageId));
				}
			});
			AlertDialog dlg = alertDialog.create();
			dlg.show();
			ZangiApplication.setCurrentDialog(dlg);
		}
	}

	protected void showSmsBalanceDialog() {
		if (getActivity()!=null) {
			String name = getActivity().getString(R.string.sticker_buy_text_sms_balance);
			// The price is inserted into the resource string with String.format, so the template
			// must hold a format specifier for it.
			String msg = String.format(name, stickerItem.getPrice());
			AlertDialog.Builder alertDialog = ZangiApplication.getAlertDialog(getActivity());
			alertDialog.setTitle(R.string.sticker_buy_title_sms_balance);
			alertDialog.setMessage(msg);
			alertDialog.setCancelable(false);
			alertDialog.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alertDialog.setNegativeButton(R.string.sticker_buy_btn_balance, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					progressLayout.setVisibility(View.VISIBLE);
					buyButton.setEnabled(false);
					buyStickerPackage(String.valueOf(stickerPackageId));
				}
			});
			AlertDialog dlg = alertDialog.create();
			dlg.show();
			ZangiApplication.setCurrentDialog(dlg);
		}
	}
}
