/*
 * Shows call rates for a phone number taken from the hosting activity's intent extras.
 * onCreateView binds the views and wires the close, call-out and callback buttons, then calls
 * loadPriceInfo with the formatted number. An AsyncTask fetches the price from the HTTP client off
 * the UI thread, and onPostExecute hides the loader and fills in the flag, country line and
 * per-minute prices, or shows a server error toast. Call-out checks the number and the connection
 * before placing a call. Callback shows a progress overlay and hides it again when makeCallback
 * reports failure.
 */
package com.zalrebex.wizzy.screens.settings;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.PhoneNumberUtils;
import com.zalrebex.zangi.core.connection.keepalive.HttpApiClient;
import com.zalrebex.zangi.core.model.country.CountryCodeResolver;
import com.zalrebex.zangi.core.model.http.CallBackCallOutPriceName;
import com.zalrebex.zangi.core.model.http.ServiceResult;

import java.io.IOException;
import java.io.InputStream;

public class CallRateInfoFragment extends BaseCallFragment {

	private static String logTag = CallRateInfoFragment.class.getCanonicalName();
	private View rootView;
	private ImageView closeButton;
	private TextView phoneNumberView;
	private ImageView flagImageView;
	private TextView countryNameView;
	private TextView callOutPriceView;
	private TextView callBackPriceView;
	
	private LinearLayout callOutButton;
	private LinearLayout callBackButton;

	private FrameLayout loaderView;
	
	private RelativeLayout progressLayout;
	private ProgressBar progressBar;
	
	/**
	 * Opens the asset "flags/<code in lower case>.png" and decodes it, so flagCode must not be
	 * null. If opening fails, the stack trace is printed and decoding still runs with a null
	 * stream. Any decoding exception is swallowed, so callers can get a null bitmap.
	 */
	private Bitmap loadFlagBitmap(String flagCode) {
		AssetManager assets = ZangiMainApplication.getContext().getAssets();
		InputStream istr = null;
		Bitmap bitmap = null;


		try {
			istr = assets.open("flags/" + flagCode.toLowerCase() + ".png");
		} catch (IOException e) {
			e.printStackTrace();
		}
	 
		try {
			bitmap = BitmapFactory.decodeStream(istr);
		}catch (Exception ex) {
		} finally {
			// The stream is closed in finally, so it is released even when decoding throws; errors
			// on close are ignored.
			if (istr != null) {
				try {
					istr.close();
				} catch (IOException e) {
				}
			}
		}

		return bitmap;
	}

	/**
	 * The loader is shown before the task starts, and onPostExecute hides it on every outcome.
	 */
	private void loadPriceInfo(final String number) {
		loaderView.setVisibility(View.VISIBLE);
		new AsyncTask<Void, Void, ServiceResult<CallBackCallOutPriceName>>() {

			// An IOException leaves the result null, which onPostExecute reports as a server
			// error.
			protected ServiceResult<CallBackCallOutPriceName> doInBackground(Void... params) {
				ServiceResult<CallBackCallOutPriceName> serviceResult = null;
				try {
					HttpApiClient http = HttpApiClient.getInstance();
					serviceResult = http.getCallPrice(number,true);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return serviceResult;
			}

			@Override
			protected void onPostExecute(ServiceResult<CallBackCallOutPriceName> ServiceResult) {
				super.onPostExecute(ServiceResult);
				loaderView.setVisibility(View.GONE);
				// A null result and a result with a null body both lead to the same error toast.
				if (ServiceResult != null) {
					if (ServiceResult.getBody() != null) {
						
						// The country name from the response is resolved to a country code, which
						// is then lowercased into the flag asset path.
						String countryCode = CountryCodeResolver.getInstance().getCountryCode(ServiceResult.getBody().getCountryName());
						
						flagImageView.setImageBitmap(loadFlagBitmap(countryCode));
						// The country line is only replaced when the phone code is non-empty. For
						// example, the name "France" with the code "33" shows as "France   +33",
						// with three spaces.
						if(ServiceResult.getBody().getPhoneCode().length() >0){
							countryNameView.setText(ServiceResult.getBody().getCountryName() + "   +" + ServiceResult.getBody().getPhoneCode());
						}
						if(callOutPriceView != null && callBackPriceView!=null){
							// Each price shows as the amount, a line break, then the currency code
							// followed by the per-minute string resource.
							callOutPriceView.setText(ServiceResult.getBody().getOutCall().getPrice() + "\n" + ServiceResult.getBody().getCurrencyCode() + ZangiMainApplication.getContext().getString(R.string.value_minute));
							callBackPriceView.setText(ServiceResult.getBody().getCallBack().getPrice() + "\n" + ServiceResult.getBody().getCurrencyCode() + ZangiMainApplication.getContext().getString(R.string.value_minute));
						}
					}
					else{
						showToastResource(R.string.not_connected_server_error);          
					}
				}
				else {
					showToastResource(R.string.not_connected_server_error);          
				}
			}

		}.execute();
	}
	
	/**
	 * formatNumber returning null marks the number as invalid and stops here. The raw number is
	 * passed to startCall together with its formatted form, and the navigator stores it only when
	 * startCall returns non-null.
	 */
	public void startCallOut(String numner) {
		String resultNumber = PhoneNumberUtils.formatNumber(numner, initAdapter());
		if(resultNumber == null){
			showToastResource(R.string.invalid_number);
			return;
		}
		
		if(!getConnectionService().isConnected()){
			showToastResource(R.string.not_connected_system_error);
			return;
		}
		
		// The flag is written before startCall, so it is set even if the call does not start.
		NotificationEngine.getInstance().getConfigurationService().putBoolean("CALL_OUT_ACTION",true);
		
		if(startCall(numner,PhoneNumberUtils.formatNumber(numner, initAdapter()),true) != null){
			getNavigator().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", numner, true);
		}		
	}

	/**
	 * The overlay is shown first so it is visible while makeCallback runs. On a false result it is
	 * hidden here; on success it stays visible.
	 */
	public void startCallBack(String numner) {
		showCallBackProgress(progressLayout, rootView, progressBar);
		boolean callResult = makeCallback(numner,progressLayout,rootView);
		if(!callResult){
			hideProgress();
		}
		
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.rate_layout_info_call, container, false);
		
		closeButton = (ImageView) rootView.findViewById(R.id.close_rate_screen);
		phoneNumberView = (TextView) rootView.findViewById(R.id.contact_phone_number);
		flagImageView = (ImageView) rootView.findViewById(R.id.flage_image_view);
		countryNameView = (TextView) rootView.findViewById(R.id.country_name_code);
		callOutPriceView = (TextView) rootView.findViewById(R.id.call_out_price);
		callBackPriceView = (TextView) rootView.findViewById(R.id.call_back_price);
		callOutButton = (LinearLayout) rootView.findViewById(R.id.call_out_button);	
		callBackButton = (LinearLayout) rootView.findViewById(R.id.callback_button);
		loaderView = (FrameLayout) rootView.findViewById(R.id.pogress_loader);
		progressLayout = (RelativeLayout) rootView.findViewById(R.id.progress_layout);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
		// Resets the callback progress bar each time the view is created.
		progressBar.setProgress(0);
		
		// get phone number from intent extras
		Bundle extras = getActivity().getIntent().getExtras();
		// The raw number is displayed and used by both call buttons; only the price lookup uses
		// the formatted form.
		final String phoneNumber = extras.getString(AppConstants.PHONE_NUMBER_EXTRA);
		
		phoneNumberView.setText(phoneNumber);
	
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
            public void onClick(View v) {
				getActivity().finish();
            }
		});
		
		callOutButton.setOnClickListener(new OnClickListener(){
			@Override
            public void onClick(View v) {
				startCallOut(phoneNumber);
            }			
		});
		callBackButton.setOnClickListener(new OnClickListener(){
			@Override
            public void onClick(View v) {
				startCallBack(phoneNumber);
            }	
		});

		// The price lookup starts once all views are bound, because onPostExecute writes into
		// them.
		loadPriceInfo(PhoneNumberUtils.formatNumber(phoneNumber, initAdapter()));
		return rootView;
	}
	
	/**
	 * Hides only the callback overlay; the price loader is hidden separately in onPostExecute.
	 */
	protected void hideProgress() {
		progressLayout.setVisibility(View.GONE);
	}
}
