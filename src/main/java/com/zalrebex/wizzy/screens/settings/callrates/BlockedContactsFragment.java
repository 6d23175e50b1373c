/*
 * Shows the server's block list in a ListView and lets the user unblock one number or all of them.
 * loadBlockedContacts fetches the list on a background AsyncTask. On the UI thread it then copies
 * the reply into the core service's blocked numbers and into blockedContacts, which backs the
 * adapter. The unblock dialog and the delete-all button each send a remove request, and on an OK
 * reply they clear blockedContacts and call loadBlockedContacts again, so the screen shows the
 * server's list after each change. onCreateView binds the views and listeners before the first
 * load, because onPostExecute uses progressBar, blockedContactList and deleteAllButton.
 */
package com.zalrebex.wizzy.screens.settings.callrates;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.ZangiMainApplication;
import com.zalrebex.wizzy.adapter.BlockContactsListAdapter;
import com.zalrebex.wizzy.model.LinkInfo;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.wizzy.screens.contactinfo.MultiSelectContactsFragment;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.services.MessageStore;
import com.zalrebex.zangi.core.services.Preferences;
import com.zalrebex.zangi.core.services.StickerService;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.PhoneNumberUtils;
import com.zalrebex.zangi.core.connection.keepalive.HttpApiClient;
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.wizzy.text.BitmapUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BlockedContactsFragment extends BaseCallFragment {
    private static final String TAG = SettingsFragment.class.getCanonicalName();
    private final Preferences settings;
    private ListView blockedContactList;
    private View footerView;
    private FrameLayout progressBar;
    private BlockContactsListAdapter adapter;
    private ImageButton deleteAllButton;
    /**
     * Rows shown by the adapter. loadBlockedContacts only appends to this list, so callers clear
     * it first; otherwise each number would be listed twice.
     */
    private List<LinkInfo> blockedContacts = new ArrayList<LinkInfo>();
    private final MessageStore preferences;
    private final StickerService userStore;
    /**
     * Delete-all passes a one-entry list holding a fixed value to removeAllBlockedContacts, not
     * the numbers shown on screen.
     */
    private View.OnClickListener deleteAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            List<String> numbers = new ArrayList<>();
            numbers.add("66666666");
            removeAllBlockedContacts(numbers);
        }
    };

    /**
     * All three services are fetched from NotificationEngine once, at construction, which is why
     * they can be final fields.
     */
    public BlockedContactsFragment() {
        setPendingNumber(TAG);
        this.setCurrentScreen(ScreenType.MORE_T);
        this.settings = NotificationEngine.getInstance2().getPreferences();
        this.preferences = NotificationEngine.getInstance2().getMessageStore();
        this.userStore = NotificationEngine.getInstance2().getStickerService();
    }

    /**
     * Shows the loader, asks the server with the "get" action, and rebuilds both the rows and the
     * core service's blocked set from the reply.
     */
    private void loadBlockedContacts() {
        progressBar.setVisibility(View.VISIBLE);
        new AsyncTask<Void, Void, ServiceResult<List<String>>>() {
            @Override
            protected ServiceResult<List<String>> doInBackground(Void... voids) {
                // result stays null when the request throws IOException, and onPostExecute handles
                // that like a failed reply.
                ServiceResult<List<String>> result = null;
                List<String> numbers = new ArrayList<>();
                numbers.add("66666666");
                try {
                    result = HttpApiClient.getInstance().updateBlockedContacts(numbers, "get", true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(ServiceResult<List<String>> result) {
                super.onPostExecute(result);
                // Runs on the UI thread, so views can be touched here. The loader is hidden
                // whatever the outcome.
                progressBar.setVisibility(View.GONE);
                if (result != null) {
                    if (result.getBody() != null) {
                        // The core service's blocked set is wiped before refilling, so afterwards
                        // it holds exactly the numbers in this reply.
                        getAppInstance().getCoreService().clearBlockedNumbers();
                        for (int i = 0; i < result.getBody().size(); i++) {
                            LinkInfo item = new LinkInfo();
                            ZangiBlockNumber blockNumber = new ZangiBlockNumber();
                            // A number with no matching contact keeps a null title, and the item
                            // click then shows its number instead. For a reply of three numbers
                            // where one is a saved contact, three rows are built: one titled with
                            // the contact name, and two with no title and a mobile subtitle.
                            ZangiContact contact = getCallService().getContactByNumber(result.getBody().get(i));
                            item.setUrl(result.getBody().get(i));
                            // The id is the number normalised with the zip code stored in
                            // settings, or with an empty string when none is stored.
                            blockNumber.setId(PhoneNumberUtils.normalizeNumber(result.getBody().get(i), settings.getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "")));
                            blockNumber.setBlockedExField("");
                            if (contact != null) {
                                getContactService().updateContact(contact, false);
                                item.setTitle(contact.getName());
                                blockNumber.setBlockedNumber(result.getBody().get(i));
                                // The label is taken from the contact's first number, which is not
                                // necessarily the blocked one.
                                item.setSubtitle("(" + BitmapUtils.getNumberLabel(contact.getNumbers().get(0).getLabel(), getActivity()) + ")");
                            } else {
                                item.setUrl(result.getBody().get(i));
                                item.setSubtitle("(" + getString(R.string.title_mobile)+")");
                            }
                            // blockedNumber is filled only for known contacts. Unknown numbers are
                            // added with just the id and an empty ex field.
                            getAppInstance().getCoreService().addBlockedNumber(blockNumber);
                            blockedContacts.add(item);
                        }
                        // Each load creates a new adapter over the same list instance.
                        adapter = new BlockContactsListAdapter(blockedContacts, ZangiMainApplication.getContext());
                        blockedContactList.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        // Delete-all is hidden with INVISIBLE rather than GONE, so it keeps its
                        // space in the layout when the list is empty.
                        if (blockedContacts.size() > 0) {
                            deleteAllButton.setVisibility(View.VISIBLE);
                        } else {
                            deleteAllButton.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        // A missing body and a missing result are handled the same way: show the
                        // server error and leave this screen.
                        showToastResource(R.string.not_connected_server_error);
                        loadContacts().goBack();
                    }
                } else {
                    showToastResource(R.string.not_connected_server_error);
                    loadContacts().goBack();
                }
            }
        }.execute();
    }

    /**
     * The footer and its title both open the contacts picker with select mode set to false.
     */
    private View.OnClickListener footerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.putExtra(AppConstants.IS_SELECT_MODE_EXTRA, false);
            loadContacts().openScreenWithIntent(MultiSelectContactsFragment.class, intent, null, false);
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Falls back to the number when the row has no contact name.
            String title = blockedContacts.get(position).getTitle() != null ? blockedContacts.get(position).getTitle() : blockedContacts.get(position).getUrl();
            showUnblockDialog(title, blockedContacts.get(position).getUrl());
        }
    };

    /**
     * fromNumber becomes the dialog title (a name or a number), and number is the value actually
     * unblocked.
     */
    private void showUnblockDialog(String fromNumber, final String number) {
        AlertDialog.Builder alertDialog = ZangiApplication.getAlertDialog(getActivity());
        alertDialog.setTitle(fromNumber);
        alertDialog.setMessage(R.string.unblock_contact_text);
        alertDialog.setCancelable(true);
        alertDialog.setPositiveButton(R.string.unbloc_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                List<String> numbers = new ArrayList<>();
                numbers.add(number);
                // The unblock request always carries a single number.
                removeBlockedContact(numbers, settings.getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", ""));
            }
        });

        alertDialog.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });

        AlertDialog alert = alertDialog.create();
        alert.show();
        // The dialog is registered with ZangiApplication as the current dialog after it is shown.
        ZangiApplication.setCurrentDialog(alert);
    }

    /**
     * Sends the "removeall" action. Only an OK reply clears and reloads the list; a null or non-OK
     * reply leaves the screen unchanged and shows no message.
     */
    private void removeAllBlockedContacts(final List<String> contactRes) {
        new AsyncTask<Void, Void, ServiceResult<Boolean>>() {
            @Override
            protected ServiceResult<Boolean> doInBackground(Void... voids) {
                ServiceResult<Boolean> result = null;
                try {
                    result = HttpApiClient.getInstance().blockContacts(contactRes, "removeall", true);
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
                        blockedContacts.clear();
                        loadBlockedContacts();
                    }
                }
            }
        }.execute();
    }

    /**
     * Sends the "remove" action for the given numbers. On OK the list is cleared and reloaded from
     * the server, a null reply shows a short connection error, and a non-OK reply changes nothing.
     */
    private void removeBlockedContact(final List<String> contactRes, final String zipCode) {
        new AsyncTask<Void, Void, ServiceResult<Boolean>>() {
            @Override
            protected ServiceResult<Boolean> doInBackground(Void... voids) {
                ServiceResult<Boolean> result = null;
                try {
                    result = HttpApiClient.getInstance().blockContacts(contactRes, "remove", true);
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
                        blockedContacts.clear();
                        loadBlockedContacts();
                    }
                } else {
                    showShortToastResource(R.string.not_connected_server_error);
                }
            }
        }.execute();
    }

    /**
     * Inflates the footer layout with no parent. The caller looks up its title view.
     */
    View createFooterView(String text) {
        return getActivity().getLayoutInflater().inflate(R.layout.block_contact_list_footer, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.block_contact_list_fragment, container, false);
        blockedContactList = (ListView) view.findViewById(R.id.blocked_contact_list);
        progressBar = (FrameLayout) view.findViewById(R.id.loader_progress_bar);
        deleteAllButton = (ImageButton) view.findViewById(R.id.delete_all_block_contacts);
        footerView = createFooterView("FOOTER TEXT");
        TextView footerText = (TextView) footerView.findViewById(R.id.tvTitle);
        // The footer is added before any adapter is set, which older ListView versions require.
        // The adapter only arrives later, in onPostExecute.
        blockedContactList.addFooterView(footerView);
        footerView.setOnClickListener(footerClickListener);
        footerText.setOnClickListener(footerClickListener);
        blockedContactList.setOnItemClickListener(itemClickListener);
        deleteAllButton.setOnClickListener(deleteAllClickListener);
        // Loading starts only after every view and listener is bound, since the reply handler uses
        // them.
        loadBlockedContacts();
        return view;
    }

}
