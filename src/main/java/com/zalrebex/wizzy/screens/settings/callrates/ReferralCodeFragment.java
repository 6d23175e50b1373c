/*
 * Lets the user set or clear a referral code. onCreateView picks one of two states from the code
 * saved under AppConstants.REFERRAL_CODE_KEY. With a saved code, the field is read-only and the
 * delete button shows; without one, the field is editable and the done button shows. Done sends
 * the typed code through HttpApiClient.addReseller and saves it on success, while delete sends an
 * empty code and on success returns the screen to the editable state.
 */
package com.zalrebex.wizzy.screens.settings.callrates;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.connection.keepalive.HttpApiClient;
import com.zalrebex.zangi.core.model.http.ServiceResult;

import java.io.IOException;

public class ReferralCodeFragment extends BaseCallFragment {
    private static final String TAG = RatesFragment.class.getCanonicalName();
    private EditText codeEditText;
    private ImageView doneButton;
    private ImageView deleteButton;
    private TextView referralCodeTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.refferal_code_fragment, container, false);

        codeEditText = (EditText) view.findViewById(R.id.code_place_holder);
        doneButton = (ImageView) view.findViewById(R.id.done_button);
        deleteButton = (ImageView) view.findViewById(R.id.delete_button);
        referralCodeTextView  = (TextView) view.findViewById(R.id.referral_code_text_view);

        // The saved code alone decides the state; the read-only state appears only when this view
        // is created.
        if (getContactService().loadString(AppConstants.REFERRAL_CODE_KEY, "").length() > 0) {
            codeEditText.setText(getContactService().loadString(AppConstants.REFERRAL_CODE_KEY, ""));
            codeEditText.setEnabled(false);
            doneButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
            referralCodeTextView.setText(R.string.settings_referral_code_delete_text);
        } else {
            codeEditText.setEnabled(true);
            deleteButton.setVisibility(View.GONE);
            doneButton.setVisibility(View.VISIBLE);
            // The editable state shows the code-rule text as its hint line.
            referralCodeTextView.setText(R.string.settings_referral_incorrect_alert_text);
        }

        doneButton.setOnClickListener(doneClickListener);

        deleteButton.setOnClickListener(deleteClickListener);

        return view;
    }

    private View.OnClickListener doneClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String code = codeEditText.getText().toString();
            submitReferralCode(code);
        }
    };

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            deleteReferralCode();
        }
    };

    /**
     * Checks the connection first, then the length. A code of five characters or fewer is rejected
     * with no request, so "ABCDE" gets the incorrect-code toast while "ABCDEF" is sent.
     */
    private void submitReferralCode(final String code) {
        if (NotificationEngine.getInstance2().getMessagingService().isConnected()) {
            if (code.length() > 5) {
                // The request runs on a background thread, and onPostExecute updates storage and
                // toasts on the UI thread.
                new AsyncTask<Void, Void, ServiceResult<String>>() {

                    @Override
                    protected ServiceResult<String> doInBackground(Void... params) {
                        ServiceResult<String> ServiceResult = null;
                        try {
                            ServiceResult = HttpApiClient.getInstance().addReseller(code, true);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return ServiceResult;
                    }

                    @Override
                    protected void onPostExecute(ServiceResult<String> ServiceResult) {
                        super.onPostExecute(ServiceResult);
                        if (ServiceResult != null) {
                            if (ServiceResult.isOk()) {
                                // The code is stored only after the server accepts it. The field
                                // and buttons keep their current state here.
                                getContactService().saveString(AppConstants.REFERRAL_CODE_KEY, code);

                                loadContacts().refresh();

                                // The success text embeds the server's response body through the
                                // resource's format placeholder.
                                String complexToast = String.format(ZangiApplication.getContext().getString(R.string.settings_referral_success_alert_text), ServiceResult.getBody());

                                showToastMessage(complexToast);
                            } else {
                                // A rejected request and a failed request (null result) show the
                                // same server-error text.
                                showToastResource(R.string.settings_referral_incorrect_server_alert_text);
                            }
                        } else {
                            showToastResource(R.string.settings_referral_incorrect_server_alert_text);
                        }
                    }
                }.execute();

            } else {
                showToastResource(R.string.settings_referral_incorrect_alert_text);
            }
        } else {
            showToastResource(R.string.settings_referral_nointernet_alert_text);
        }
    }

    /**
     * Clears the code by sending an empty string to addReseller. The local key and the views
     * change only after the server accepts, so a failed request keeps the saved code and the
     * read-only state.
     */
    private void deleteReferralCode() {
        if (NotificationEngine.getInstance2().getMessagingService().isConnected()) {
            new AsyncTask<Void, Void, ServiceResult<String>>() {

                @Override
                protected ServiceResult<String> doInBackground(Void... params) {
                    ServiceResult<String> ServiceResult = null;
                    try {
                        ServiceResult = HttpApiClient.getInstance().addReseller("", true);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return ServiceResult;
                }

                @Override
                protected void onPostExecute(ServiceResult<String> ServiceResult) {
                    super.onPostExecute(ServiceResult);
                    if (ServiceResult != null) {
                        if (ServiceResult.isOk()) {
                            // Emptying the key makes the next onCreateView open in the editable
                            // state.
                            getContactService().saveString(AppConstants.REFERRAL_CODE_KEY, "");
                            codeEditText.setEnabled(true);
                            codeEditText.setText("");
                            deleteButton.setVisibility(View.GONE);
                            doneButton.setVisibility(View.VISIBLE);
                            referralCodeTextView.setText(R.string.settings_referral_incorrect_alert_text);
                            showToastResource(R.string.settings_referral_success_alert_title);
                        } else {
                            // A rejected delete shows the no-connection title, while a null result
                            // shows the server-error text.
                            showToastResource(R.string.settings_referral_nointernet_alert_title);
                        }
                    } else {
                        showToastResource(R.string.settings_referral_incorrect_server_alert_text);
                    }
                }
            }.execute();
        } else {
            showToastResource(R.string.settings_referral_nointernet_alert_text);
        }
    }

}
