/*
 * Promo code screen. The done button reads the typed code and, if the messaging service reports
 * online and the code passes a length check, redeems it with chargeCard on a background task. An
 * OK reply goes back and shows success, a non-OK reply shows the incorrect-code text, and a null
 * reply (the request threw IOException) shows the no-internet text. Offline taps and short codes
 * are rejected before any request is made.
 */
package com.zalrebex.wizzy.screens.settings.callrates;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.zangi.core.connection.keepalive.HttpApiClient;
import com.zalrebex.zangi.core.model.http.ServiceResult;

import java.io.IOException;

public class PromoCodeFragment extends BaseCallFragment {

    private static final String TAG = PromoCodeFragment.class.getCanonicalName();

    private ImageView doneButton;
    private EditText codeEditText;

    private View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The code is read once and captured as final, so the background task uses the value
            // from the moment of the tap.
            final String code = codeEditText.getText().toString();
            // The online check comes first, so an offline tap shows the no-internet text even for
            // a short code.
            if (NotificationEngine.getInstance2().getMessagingService().isOnline()) {
                // Requires at least six characters. For example, "ABC12" (5) is rejected locally
                // with the incorrect-code toast, while "ABC123" is sent to the server.
                if (code.length() > 5) {
                    new AsyncTask<Void, Void, ServiceResult<Boolean>>() {
                        @Override
                        protected ServiceResult<Boolean> doInBackground(Void... params) {
                            ServiceResult<Boolean> result = null;
                            try {
                                // result stays null if the call throws IOException, which
                                // onPostExecute reports as no internet.
                                result = HttpApiClient.getInstance().chargeCard(code, true);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            return result;
                        }

                        @Override
                        protected void onPostExecute(ServiceResult<Boolean> result) {
                            super.onPostExecute(result);
                            if (result != null) {
                                if (result.isOk()) {
                                    // Navigates back first, then shows the success toast.
                                    loadContacts().goBack();
                                    showToastResource(R.string.settings_promo_code_success_alert_title);
                                } else {
                                    showToastResource(R.string.settings_promo_code_incorrect_server_alert_text);
                                }
                            } else {
                                showToastResource(R.string.settings_referral_nointernet_alert_text);
                            }
                        }
                    }.execute();
                } else {
                    showToastResource(R.string.settings_promo_code_incorrect_server_alert_text);
                }
            } else {
                showToastResource(R.string.settings_referral_nointernet_alert_text);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.promo_code_fragment, container, false);
        codeEditText = (EditText) view.findViewById(R.id.code_place_holder);
        // The done control is an ImageView given a click listener rather than a button widget.
        doneButton = (ImageView) view.findViewById(R.id.done_button);
        doneButton.setOnClickListener(doneClickListener);
        return view;
    }
}
