/*
 * Shows the user's chat sessions through a child ConversationHistoryFragment and keeps them
 * current. reloadConversations reads the sessions from storage on a background task and passes
 * them to the child's adapter on the UI thread. It runs on every resume, after each delete, and
 * whenever one of the registered broadcasts arrives. The four receivers are registered in onResume
 * and unregistered in onPause, so updates arrive only while the fragment is resumed, and the two
 * receivers built in onCreateView must exist before onResume runs. A tap opens a chat and a long
 * tap offers to delete that conversation, while the header buttons start a new chat, delete
 * everything or open settings.
 */
package com.zalrebex.wizzy.screens.sms;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.adapter.ConversationHistoryAdapter;
import com.zalrebex.wizzy.extended.FloatingActionButton;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PhoneNumberUtils;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.ChatSession;

import java.util.List;

public class ConversationListFragment extends BaseCallFragment {
    private static final String TAG = ConversationListFragment.class.getCanonicalName();
    /**
     * A new instance is created on each onCreateView. Its list adapter may still be null when a
     * reload or broadcast lands, which is why the background paths check getListAdapter() before
     * using it.
     */
    private ConversationHistoryFragment historyFragment;
    private FloatingActionButton newChatButton;
    private ImageButton settingsButton;
    private ImageButton deleteHistoryButton;
    /**
     * Package-private and rebuilt on every onResume, so the instance unregistered in onPause is
     * the one that the preceding resume registered.
     */
    BroadcastReceiver unreadReceiver;
    BroadcastReceiver contactChangeReceiver;
    /**
     * Built once per view in onCreateView and registered again on each resume; both of these just
     * trigger a reload.
     */
    private BroadcastReceiver seenReceiver;
    private BroadcastReceiver messagesUpdateReceiver;

    /**
     * The fragment's canonical class name serves as its pending number, and its screen type is
     * TAB_SMS_T.
     */
    public ConversationListFragment() {
        setPendingNumber(TAG);
        setCurrentScreen(ScreenType.TAB_SMS_T);
    }

    private void reloadConversations() {
        // Storage is read off the main thread; onPostExecute then runs on the UI thread, where the
        // adapter and buttons may be touched.
        new AsyncTask<Void, Void, List<ChatSession>>() {
            @Override
            protected List<ChatSession> doInBackground(Void... params) {
                return getStorageService().getChatSessions();
            }

            @Override
            protected void onPostExecute(List<ChatSession> chatSessions) {
                super.onPostExecute(chatSessions);
                // If the child has not set an adapter yet, the fetched list is dropped and the
                // delete button keeps its previous state until the next reload.
                if (historyFragment.getListAdapter() != null) {
                    ((ConversationHistoryAdapter) historyFragment.getListAdapter()).update(chatSessions);
                    // The count is read after update, so the button follows the new list: 0
                    // sessions disables delete-all, 3 sessions enable it.
                    if (historyFragment.getListAdapter().getCount() == 0) {
                        deleteHistoryButton.setEnabled(false);
                    } else {
                        deleteHistoryButton.setEnabled(true);
                    }
                }
            }
        }.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.screen_sms, container, false);
        newChatButton = (FloatingActionButton) v.findViewById(R.id.float_action_button);
        deleteHistoryButton = (ImageButton) v.findViewById(R.id.delete_history_list);
        settingsButton = (ImageButton) v.findViewById(R.id.settings_button);

        historyFragment = new ConversationHistoryFragment();

        // commitAllowingStateLoss lets the child attach even after the activity has saved its
        // state. The listeners are set on the same instance the transaction holds.
        getChildFragmentManager().beginTransaction().replace(R.id.msg_history_list_holder, historyFragment).commitAllowingStateLoss();
        historyFragment.setOnItemClickListener2(conversationClickListener);
        historyFragment.setOnItemLongClickListener2(conversationLongClickListener);

        newChatButton.setOnClickListener(newChatListener);
        deleteHistoryButton.setOnClickListener(deleteAllListener);
        settingsButton.setOnClickListener(settingsListener);

        // Only created here. Registration happens in onResume, which the lifecycle calls after
        // onCreateView.
        seenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reloadConversations();
            }
        };

        messagesUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reloadConversations();
            }
        };

        return v;
    }

    @Override
    public void onPause() {
        Logger.d(TAG, "!!! onPause");
        super.onPause();
        // Each of these four was registered in onResume. Unregistering them here keeps the
        // activity from holding receivers that belong to a paused fragment.
        getActivity().unregisterReceiver(unreadReceiver);
        getActivity().unregisterReceiver(contactChangeReceiver);
        getActivity().unregisterReceiver(seenReceiver);
        getActivity().unregisterReceiver(messagesUpdateReceiver);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so deletions or messages that happened while paused show up.
        reloadConversations();
        // One filter collects three actions, and each of them is answered with a full reload.
        IntentFilter unreadMessageFilter = new IntentFilter();
        unreadMessageFilter.addAction("com.zalrebex.wizzy.XMPP_NOTIFICATION_UNREAD_MSG");
        unreadMessageFilter.addAction("com.zalrebex.wizzy.XMPP_MESSAGES_RECEIVED");
        unreadMessageFilter.addAction("com.zalrebex.wizzy.ScreenTabSms.badge");
        // A fresh receiver is built on each resume; the previous one was already unregistered in
        // onPause.
        unreadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reloadConversations();
                Logger.d(TAG, "!!!!!Recive "+intent.getAction());
            }
        };
        getActivity().registerReceiver(unreadReceiver, unreadMessageFilter);
        contactChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.d(TAG, "contct change recent update");
                // A contact change only refreshes the names in the existing adapter; the session
                // list itself is not fetched again.
                if (historyFragment.getListAdapter() != null) {
                    ConversationHistoryAdapter adapter = (ConversationHistoryAdapter) historyFragment.getListAdapter();
                    if (adapter != null) {
                        adapter.updateContactNames();
                    }
                }
            }
        };
        getActivity().registerReceiver(contactChangeReceiver, new IntentFilter("com.zalrebex.wizzy.updateImageCache"));
        getActivity().registerReceiver(seenReceiver, new IntentFilter("com.zalrebex.wizzy.INST_SEEN"));
        getActivity().registerReceiver(messagesUpdateReceiver, new IntentFilter("com.zalrebex.wizzy.XMPP_MESSAGES_UPDATE"));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    // Listeners

    private View.OnClickListener deleteAllListener = new View.OnClickListener() {
        // Asks for confirmation first. Cancel passes a null listener, which just closes the
        // dialog.
        @Override
        public void onClick(View v) {
            AlertDialog.Builder alertDialog = ZangiApplication.getAlertDialog(getActivity());
            alertDialog.setTitle(R.string.delete_all)
                    .setMessage(R.string.delete_all_conversations)
                    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getStorageService().deleteAllConversations();
                            // This action is also in the unread filter, so while resumed it
                            // triggers a second reload besides the direct one below.
                            getActivity().sendBroadcast(new Intent("com.zalrebex.wizzy.ScreenTabSms.badge"));
                            reloadConversations();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
    };

    private AdapterView.OnItemLongClickListener conversationLongClickListener = new AdapterView.OnItemLongClickListener() {
        // The title uses the best name available: the contact's name, else its display number,
        // else the session's raw number when no contact matches the number normalized with
        // initAdapter().
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {
            final ChatSession session = (ChatSession) historyFragment.getListAdapter().getItem(pos);
            ZangiContact contact = getCallService().getContactByNumber(PhoneNumberUtils.normalizeNumber(session.getNumber(), initAdapter()));
            String dialogTitle;
            if (contact != null) {
                if (contact.getName() != null) {
                    dialogTitle = contact.getName();
                } else {
                    dialogTitle = contact.getDisplayNumber();
                }
            } else {
                dialogTitle = session.getNumber();
            }
            AlertDialog.Builder alertDialog = ZangiApplication.getAlertDialog(getActivity());
            alertDialog.setTitle(dialogTitle)
                    .setMessage(R.string.delete_conversation)
                    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The conversation is deleted by the jid of the session, captured as
                            // final when the long click happened.
                            getStorageService().deleteConversation(session.getJid());
                            getActivity().sendBroadcast(new Intent("com.zalrebex.wizzy.ScreenTabSms.badge"));
                            reloadConversations();
                            ((ConversationHistoryAdapter) historyFragment.getListAdapter()).notifyDataSetChanged();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();

            // Returning true consumes the long click, so the list does not also fire the item
            // click that would open the chat.
            return true;
        }
    };

    private AdapterView.OnItemClickListener conversationClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
            // The unread count and read flag are changed on the adapter's session object before
            // the chat opens.
            ChatSession session = (ChatSession) historyFragment.getListAdapter().getItem(pos);
            if (session.getUnreadCount() > 0) {
                session.setUnreadCount(0);
            }
            session.setRead(true);
            openSmsChat(session);
        }
    };

    private View.OnClickListener newChatListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The cast makes a null argument select the ChatSession overload of openSmsChat,
            // meaning there is no existing session.
            openSmsChat((ChatSession) null);
        }
    };

    private View.OnClickListener settingsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Navigation goes through the object that loadContacts() returns.
            loadContacts().navigateTo(SmsSettingsFragment.class);
        }
    };
}
