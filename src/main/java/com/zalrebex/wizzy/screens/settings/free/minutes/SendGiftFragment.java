/*
 * Lets the user search contacts and send one of them an SMS invitation carrying an encrypted
 * token. onCreateView embeds a RecentContactsFragment and wires the search field; the watcher
 * reruns the contact search on each change and pushes the results into that child list. onResume
 * reloads the list and attaches the item listener. A tap picks the contact's number, asking
 * through a dialog when there are several, and calls sendGiftSms, which builds the token, the
 * message body and an SMS intent.
 */
package com.zalrebex.wizzy.screens.settings.free.minutes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.adapter.AledtDialogAdapter;
import com.zalrebex.wizzy.extended.EditTextBack;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.wizzy.screens.contactinfo.RecentContactsFragment;
import com.zalrebex.wizzy.text.AesCipher;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import java.util.ArrayList;
import java.util.List;

public class SendGiftFragment extends BaseCallFragment {

    private static final String logTag = SendGiftFragment.class.getCanonicalName();

    private RecentContactsFragment contactsListFragment;
    private RelativeLayout deleteSearchKeyLayout;
    private EditTextBack searchEditText;
    private RelativeLayout contactListHolder;
    /**
     * Holds the latest search result; starts as an empty list.
     */
    private List<ZangiContact> contacts;

    public SendGiftFragment() {
        setPendingNumber(logTag);
        setCurrentScreen(ScreenType.USER_PROMOTIONS);
    }

    /**
     * The token is the stored display name, a comma and the E.164 number, AES-encrypted; the body
     * is the formatted gift text with half the gift minutes (integer division) followed by a space
     * and the URL.
     */
    protected void sendGiftSms(String number, String e164Number) {

        String displayNameAndNumber = getNavigator().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "") + "," + e164Number;
        AesCipher.setKey("YOUR_ENCRYPTION_KEY");
        AesCipher.encrypt(displayNameAndNumber);
        // Make the encrypted token safe for use in a URL
        String decrypedDisplayNameAndNumber = AesCipher.getEncrypted().replace("+", "-").replace("/", "_");
        String url = "http://gifts.example/i/" + decrypedDisplayNameAndNumber;
        String bodyString = String.format(getResources().getString(R.string.send_gift_sms_text), (getNavigator().getInt(AppConstants.SEND_GIFT_MINUTES, 0)) / 2)
                + " " + url;
        Logger.d("SEND GIFT FRAGMENT", "ENCRIPT STRING  === " + decrypedDisplayNameAndNumber);
        Intent sendIntent;
        // From API 19 a SENDTO intent with an encoded smsto: URI is used and pinned to the default
        // SMS app when there is one; older versions use a VIEW intent with the SMS mime type and
        // an address extra.
        if (Build.VERSION.SDK_INT >= 19) {
            String myPackageName = Telephony.Sms.getDefaultSmsPackage(getActivity());
            Uri uri = Uri.parse("smsto:" + Uri.encode(number));
            sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
            sendIntent.putExtra("sms_body", bodyString);

            if (myPackageName != null) {
                sendIntent.setPackage(myPackageName);
            }
        } else {
            sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setType("vnd.android-dir/mms-sms");
            sendIntent.putExtra("address", number);
            sendIntent.putExtra("sms_body", bodyString);
        }

                // A failure to start the activity, such as no app handling the intent, is logged
                // and not rethrown.
                try {
                    startActivity(sendIntent);
                } catch (Exception exc) {
                    Logger.error(logTag, exc.getMessage(), exc);
                }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            // With several numbers, the dialog's which index selects from the contact's numbers
            // list; with one it is used directly, and a contact with no numbers does nothing.
            final ZangiContact zangiContact = (ZangiContact) contactsListFragment.adapter.getItem(position);
            final List<ZangiNumber> numbers = zangiContact.getNumbers();
            if (numbers.size() > 1) {
                AlertDialog.Builder builder = ZangiApplication.getAlertDialog(getActivity());
                builder.setTitle(R.string.send_message);
                AledtDialogAdapter adapter = new AledtDialogAdapter(getActivity(), zangiContact, AledtDialogAdapter.DialogContactType.ALL);
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendGiftSms(numbers.get(which).getNumber() , numbers.get(which).getE164Number());
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            } else if (numbers.size() == 1) {
                sendGiftSms(numbers.get(0).getNumber() , numbers.get(0).getE164Number());
            }
        }
    };

    private TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The full field text is read instead of s, and the list is updated only when the
            // search returns a non-null result.
            String searchString = searchEditText.getText().toString();
            contacts = getCallService().searchContacts(searchString, 2, false);
            if (contacts != null && searchString != null) {
                contactsListFragment.updateContacts(contacts, searchString);
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private View.OnClickListener deleteSearchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clearing the text fires the watcher, so the list is refreshed with an empty search.
            searchEditText.setText("");
            hideKeyboard(searchEditText);
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.send_gift_fragment, container, false);
        contactListHolder = (RelativeLayout) layout.findViewById(R.id.contact_list_holder);
        searchEditText = (EditTextBack) layout.findViewById(R.id.contacts_search_et);
        searchEditText.addTextChangedListener(searchTextWatcher);
        deleteSearchKeyLayout = (RelativeLayout) layout.findViewById(R.id.delete_search_key_layout);
        deleteSearchKeyLayout.setOnClickListener(deleteSearchClickListener);
        contacts = new ArrayList<>();
        contactsListFragment = new RecentContactsFragment();
        // commitAllowingStateLoss lets the child be added even after state has been saved, at the
        // cost of that transaction not being restored.
        getChildFragmentManager()
                .beginTransaction()
                .replace(contactListHolder.getId(), contactsListFragment).commitAllowingStateLoss();
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        contactsListFragment.loadSearchResults();
        contactsListFragment.getListView().invalidate();
        if (contactsListFragment.getListView() != null) {
            // The item listener is attached here, once the child fragment has a list view, and
            // again on each resume.
            contactsListFragment.getListView().setOnItemClickListener(itemClickListener);
        }
    }
}
