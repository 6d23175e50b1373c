/*
 * Forwards one message, taken from the hosting activity's intent, to a chat the user picks from
 * recent conversations or from contacts. Two tabs swap which child list is visible, and the search
 * text watcher is attached only while the contacts tab is active, so typing runs contact searches
 * only there. Picking a target first checks that its number is not blocked. forwardMessage then
 * sends a fresh outgoing copy, and the screen routes to a running ConversationActivity, to an
 * active video call by broadcast, or to a new chat before finishing the activity.
 */
package com.zalrebex.wizzy.screens.sms;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.ZangiMainApplication;
import com.zalrebex.wizzy.adapter.AledtDialogAdapter;
import com.zalrebex.wizzy.extended.EditTextBack;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.wizzy.screens.CallingFragmentActivity;
import com.zalrebex.wizzy.screens.ConversationActivity;
import com.zalrebex.wizzy.screens.call.VideoCallScreen;
import com.zalrebex.wizzy.screens.contactinfo.ContactListFragment;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.ContactUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PhoneNumberUtils;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.sms.ChatSession;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;

import java.util.List;

public class ForwardMessageFragment extends BaseCallFragment {
    private static String TAG = ForwardMessageFragment.class.getCanonicalName();
    private TextView recentTab;
    private TextView contactsTab;
    /**
     * Read from the activity's intent in each onCreateView and sent unchanged to whichever target
     * is chosen.
     */
    private ZangiMessage message;
    /**
     * Filled on each contact click and read later by the number dialog's callback. Null numbers
     * are skipped, so unused slots stay null at the end: A, null, B gives [A, B, null].
     */
    private String[] numbers;

    private RelativeLayout historyHolder;
    private RelativeLayout contactsHolder;
    /**
     * Each onCreateView sets it to the newly inflated view.
     */
    private EditTextBack searchField;
    private ImageButton searchButton;
    private RelativeLayout searchLayout;
    /**
     * Created anew in each onCreateView, like the other views and the contacts list.
     */
    private ForwardHistoryFragment historyFragment;
    private ContactListFragment contactsFragment;
    private TextView titleView;
    private ImageView deleteSearchKey;

    /**
     * Passed to every contact search; nothing in this class changes it from 0.
     */
    private int searchMode = 0;

    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Shows the search row and opens the keyboard on the field. The watcher itself is
            // attached by the contacts tab, not here.
            searchLayout.setVisibility(View.VISIBLE);
            showKeyboard(searchField);
        }
    };
    private View.OnClickListener clearSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The text is cleared while the watcher is still attached, so one last search with an
            // empty query starts before the watcher is removed below.
            searchField.setText("");
            hideKeyboard(searchField);
            searchLayout.setVisibility(View.GONE);
            // Puts the full cached list back in place of the search results.
            contactsFragment.loadCachedContacts();
            // After this, typing does not search again until the contacts tab is tapped, because
            // only that listener attaches the watcher.
            searchField.removeTextChangedListener(searchTextWatcher);
        }
    };

    public ForwardMessageFragment() {
        setCurrentScreen(ScreenType.ABOUT_T);
        setPendingNumber(TAG);
    }

    private void refreshHistory() {
        historyFragment.refresh();
    }

    /**
     * Sends a new outgoing copy of msg to jid, chosen by the type ordinal; an ordinal other than 0
     * to 5 sends nothing. Every branch makes jid the current chat before handing the message to the
     * store.
     */
    private void forwardMessage(String jid, ZangiMessage msg) {
        // Ordinals 1 and 2 carry a file: resend it as a new outgoing file message
        if (msg.getMsgTypeOrdinal() == 2 || msg.getMsgTypeOrdinal() == 1) {
            ZangiMessageFile message = new ZangiMessageFile();
            // One timestamp sets both the time and the id, so time 1234 gives the id "msgId1234".
            long times = System.currentTimeMillis();
            message.setTime(times);
            message.setMsgId("msgId" + String.valueOf(times));
            message.setTo(jid);
            message.setChat(jid);
            message.setFileDescription(msg.getMsg());
            message.setFrom(getUsername());
            // The cast throws ClassCastException unless msg really is a ZangiMessageFile. The new
            // message points at the same file path.
            message.setFilePath(((ZangiMessageFile) msg).getFilePath());
            // The type ordinal is copied, so a type-1 file stays type 1 and a type-2 file stays
            // type 2.
            message.setMsgTypeByInt(msg.getMsgTypeOrdinal());
            message.setIncoming(false);
            message.setGroup(false);
            NotificationEngine.getInstance().getConfigService().setCurrentJid(jid);
            NotificationEngine.getInstance().getConfigService().sendFile(message);
        } else if (msg.getMsgTypeOrdinal() == 4) {
            // Unlike the file branch above, this one also copies the body and msgInfo and goes
            // through sendAudioFile instead of sendFile. It casts the same way, so it has
            // the same precondition.
            ZangiMessageFile message = new ZangiMessageFile();
            long time = System.currentTimeMillis();
            message.setTime(time);
            message.setMsgId("msgId" + String.valueOf(time));
            message.setTo(jid);
            message.setChat(jid);
            message.setMsg(msg.getMsg());
            message.setMsgInfo(msg.getMsgInfo());

            message.setFileDescription(msg.getMsg());
            message.setFrom(getUsername());
            message.setFilePath(((ZangiMessageFile) msg).getFilePath());
            message.setMsgTypeByInt(msg.getMsgTypeOrdinal());
            message.setIncoming(false);
            message.setGroup(false);
            NotificationEngine.getInstance().getConfigService().setCurrentJid(jid);
            NotificationEngine.getInstance().getConfigService().sendAudioFile(message);
        } else if (msg.getMsgTypeOrdinal() == 0) {
            NotificationEngine.getInstance().getConfigService().setCurrentJid(jid);
            // Ordinal 0 is resent as plain text built from the body.
            NotificationEngine.getInstance().getConfigService().sendMessage(NotificationEngine.getInstance().getConfigService().createTextMessage(jid, msg.getMsg(), false));
        } else if (msg.getMsgTypeOrdinal() == 5) {
            NotificationEngine.getInstance().getConfigService().setCurrentJid(jid);
            // Ordinal 5 is rebuilt from msgInfo, not from the body.
            NotificationEngine.getInstance().getConfigService().sendMessage(NotificationEngine.getInstance().getConfigService().createStickerMessage(jid, msg.getMsgInfo(), false));
        } else if (msg.getMsgTypeOrdinal() == 3) {
            NotificationEngine.getInstance().getConfigService().setCurrentJid(jid);
            // Ordinal 3 is also rebuilt from msgInfo, through createMessageWithInfo.
            NotificationEngine.getInstance().getConfigService().sendMessage(NotificationEngine.getInstance().getConfigService().createMessageWithInfo(jid, msg.getMsgInfo(), false, ""));
        }
    }

    private View.OnClickListener contactsTabListener = new View.OnClickListener() {
        // Highlights the contacts tab, dims the recent tab, shows the contacts list and the search
        // button, and starts listening to the search field.
        @Override
        public void onClick(View v) {
            contactsTab.setBackgroundColor(getResources().getColor(R.color.app_main_color));
            contactsTab.setTextColor(getResources().getColor(R.color.color_white));
            recentTab.setBackgroundColor(getResources().getColor(R.color.background_color));
            recentTab.setTextColor(getResources().getColor(R.color.color_black_text_color));
            contactsHolder.setVisibility(View.VISIBLE);
            searchButton.setVisibility(View.VISIBLE);
            searchField.addTextChangedListener(searchTextWatcher);
            historyHolder.setVisibility(View.GONE);
        }
    };

    /**
     * Each text change starts its own background search. The query is captured before the task
     * starts so that later keystrokes cannot alter it. Each task passes its own results to its
     * onPostExecute.
     */
    private TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            final String query = searchField.getText().toString();
            new AsyncTask<Void, Void, List<ZangiContact>>() {
                @Override
                protected List<ZangiContact> doInBackground(Void... params) {
                    return getCallService().searchContacts(query, searchMode, false);
                }

                @Override
                protected void onPostExecute(List<ZangiContact> result) {
                    super.onPostExecute(result);
                    // Tasks can finish in any order; each call hands over the query that produced
                    // its results.
                    contactsFragment.updateContacts(result, query);
                }
            }.execute();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private AdapterView.OnItemClickListener contactItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
            // The clicked row only supplies the external id. The full contact, with all its
            // numbers, is loaded again from storage.
            Long extId = ((ZangiContact) contactsFragment.getListAdapter().getItem(pos)).getExtId();
            ZangiContact contact = getStorageService().getContactByExtId(extId);
            numbers = new String[contact.getNumbers().size()];
            int i = 0;
            for (ZangiNumber number : contact.getNumbers()) {
                if (number.getNumber() != null) {
                    numbers[i] = number.getNumber();
                    i++;
                }
            }
            // The count decides the flow. Two or more numbers open a picker and one is used
            // directly. Zero leaves numbers empty, so the number below is null and an
            // invalid-number toast shows.
            if (contact.getNumbers().size() > 1) {
                AlertDialog.Builder alertDialog = ZangiApplication.getAlertDialog(getActivity());
                alertDialog.setTitle(R.string.indicator_messages);
                alertDialog.setAdapter(new AledtDialogAdapter(getActivity(), contact, AledtDialogAdapter.DialogContactType.ALL),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the position of the tapped row and indexes numbers; the
                                // raw entry is normalized before any check.
                                String number = PhoneNumberUtils.normalizeNumber(numbers[which], initAdapter());
                                // The string stored under this key is compared with the chosen
                                // number, so a message is not forwarded to the user's own number.
                                String myNumber = getNavigator().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
                                // Here the block check runs before the self and null checks; the
                                // single-number path below checks those first.
                                if (isNewContact(number)) {
                                    if (number != null && number.equals(myNumber)) {
                                        showToastResource(R.string.send_message_same_number);
                                    } else if (number != null) {
                                        // The chat jid is the normalized number followed by the
                                        // fixed suffix.
                                        String to = number + "@msg.chat.example";
                                        forwardMessage(to, message);
                                        // The message has already been sent. What follows only
                                        // decides where the chat shows: reuse a running
                                        // ConversationActivity, tell an active video call by
                                        // broadcast, or start a new conversation.
                                        if (ConversationActivity.sInstance != null) {
                                            Intent intent = new Intent();
                                            intent.putExtra("com.zalrebex.wizzy.user_jid", to);
                                            ConversationActivity.sInstance.initChatDataFromIntent(intent);
                                        } else {
                                            if (CallingFragmentActivity.sInstance != null && VideoCallScreen.isActive) {
                                                ZangiMainApplication.getContext().sendBroadcast(new Intent(AppConstants.SHOW_CHAT_ACTION).putExtra("com.zalrebex.wizzy.user_jid", to).putExtra("show", true));
                                                Logger.d("SHOW_CHAT_IN_VIDEO_CALL  ", "FORVARDtrue");
                                            } else {
                                                // startConversation gets the raw entry from numbers,
                                                // not the normalized one.
                                                startConversation(numbers[which], contact.getName(), contact, false);
                                            }
                                        }
                                        // The activity finishes after every forward in this path,
                                        // whichever route was taken.
                                        getActivity().finish();
                                    } else {
                                        showToastResource(R.string.invalid_number);
                                    }
                                }
                            }
                        }
                );
                alertDialog.create().show();
            } else {
                // Guards the zero-number case, so numbers[0] is never read from an empty array.
                String number = numbers.length > 0 ? PhoneNumberUtils.normalizeNumber(numbers[0], initAdapter()) : null;
                String myNumber = getNavigator().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
                if (number != null && number.equals(myNumber)) {
                    showToastResource(R.string.send_message_same_number);
                } else if (number != null) {
                    if (isNewContact(number)) {
                        String to = number + "@msg.chat.example";
                        forwardMessage(to, message);
                        if (ConversationActivity.sInstance != null) {
                            Intent intent = new Intent();
                            intent.putExtra("com.zalrebex.wizzy.user_jid", to);
                            ConversationActivity.sInstance.initChatDataFromIntent(intent);
                        } else {
                            if (CallingFragmentActivity.sInstance != null && VideoCallScreen.isActive) {
                                ZangiMainApplication.getContext().sendBroadcast(new Intent(AppConstants.SHOW_CHAT_ACTION).putExtra("com.zalrebex.wizzy.user_jid", to).putExtra("show", true));
                                Logger.d("SHOW_CHAT_IN_VIDEO_CALL  ", "FORVARD_instrue");
                            } else {
                                startConversation(numbers[0], contact.getName(), contact, false);
                            }
                        }
                        // Finishes only when the number was not blocked. A blocked number leaves
                        // the screen open with the unblock prompt.
                        getActivity().finish();
                    }
                } else {
                    // Reached only when the number is null, as with a contact that has no numbers.
                    showToastResource(R.string.invalid_number);
                }
            }
        }
    };

    private AdapterView.OnItemClickListener historyItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
            // A recent conversation already has a jid, so it is used directly, with no
            // normalization or self check.
            ChatSession session = (ChatSession) historyFragment.getListAdapter().getItem(pos);

            // The block check uses the session's number, while the message goes to the session's
            // jid.
            if (isNewContact(session.getNumber())) {
                // Unlike the contacts path, the chat is routed here before the message is sent.
                if (ConversationActivity.sInstance != null) {
                    Intent intent = new Intent();
                    intent.putExtra("com.zalrebex.wizzy.user_jid", session.getJid());
                    ConversationActivity.sInstance.initChatDataFromIntent(intent);
                } else {
                    if (CallingFragmentActivity.sInstance != null && VideoCallScreen.isActive) {
                        ZangiMainApplication.getContext().sendBroadcast(new Intent(AppConstants.SHOW_CHAT_ACTION).putExtra("com.zalrebex.wizzy.user_jid", session.getJid()).putExtra("show", true));
                        Logger.d("SHOW_CHAT_IN_VIDEO_CALL  ", "FORVARD_rtom videotrue");
                    } else {
                        // Marked read before openSmsChat shows it.
                        session.setRead(true);
                        openSmsChat(session);
                    }
                }
                forwardMessage(session.getJid(), message);
                getActivity().finish();
            }
        }
    };

    private View.OnClickListener recentTabListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reverses the contacts tab: it hides the keyboard, the search row and the search
            // button, and detaches the watcher so typing no longer searches.
            hideKeyboard(searchField);
            recentTab.setBackgroundColor(getResources().getColor(R.color.app_main_color));
            recentTab.setTextColor(getResources().getColor(R.color.color_white));
            contactsTab.setBackgroundColor(getResources().getColor(R.color.background_color));
            contactsTab.setTextColor(getResources().getColor(R.color.color_black_text_color));
            historyHolder.setVisibility(View.VISIBLE);
            contactsHolder.setVisibility(View.GONE);
            searchField.removeTextChangedListener(searchTextWatcher);
            searchButton.setVisibility(View.GONE);
            searchLayout.setVisibility(View.GONE);
        }
    };

    // Returns false and shows the unblock prompt when the number is blocked
    private boolean isNewContact(String num) {
        // Callers forward only on true, so this screen never sends to a blocked number; the
        // prompt is the only feedback.
        boolean result = true;

        if (NotificationEngine.getInstance2().getCoreService().getBlockNumber(num) != null) {
            result = false;
            showUnblockPrompt(num);
        }

        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.message_forward_fragment, container, false);
        // getSerializableExtra returns null when the extra is absent.
        message = (ZangiMessage) getActivity().getIntent().getSerializableExtra(AppConstants.EXTRA_MESSAGE);
        titleView = (TextView) v.findViewById(R.id.title);
        // The title comes from a string resource id in the intent, with forward_title as the
        // default.
        titleView.setText(getActivity().getIntent().getIntExtra(AppConstants.EXTRA_TITLE_RES, R.string.forward_title));
        searchButton = (ImageButton) v.findViewById(R.id.search_button);
        searchField = (EditTextBack) v.findViewById(R.id.contacts_search_et);
        contactsTab = (TextView) v.findViewById(R.id.contacts_list);
        recentTab = (TextView) v.findViewById(R.id.all_recent);
        historyHolder = (RelativeLayout) v.findViewById(R.id.msg_history_list_holder);
        contactsHolder = (RelativeLayout) v.findViewById(R.id.contacts_list_holder);
        searchLayout = (RelativeLayout) v.findViewById(R.id.search_layout);
        deleteSearchKey = (ImageView) v.findViewById(R.id.delete_search_key);

        historyFragment = new ForwardHistoryFragment();
        contactsFragment = new ContactListFragment();

        // These are two separate transactions, each allowed to commit after state is saved; the
        // listeners are then set on the same child instances.
        getChildFragmentManager().beginTransaction().replace(R.id.msg_history_list_holder, historyFragment).commitAllowingStateLoss();
        getChildFragmentManager().beginTransaction().replace(R.id.contacts_list_holder, contactsFragment).commitAllowingStateLoss();
        historyFragment.setOnItemClickListener3(historyItemClickListener);
        contactsFragment.setItemClickListener(contactItemClickListener);
        contactsTab.setOnClickListener(contactsTabListener);
        recentTab.setOnClickListener(recentTabListener);
        deleteSearchKey.setOnClickListener(clearSearchListener);
        searchButton.setOnClickListener(searchClickListener);
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard so it does not stay open once the screen is left.
        hideKeyboard(searchField);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both lists are refreshed on every resume, and the contacts list is refilled from its
        // cache.
        refreshHistory();
        contactsFragment.loadCachedContacts();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
