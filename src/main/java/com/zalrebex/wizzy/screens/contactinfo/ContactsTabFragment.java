/*
 * Shows a contacts screen with three tabs (all contacts, the `zangi` list and favorites), an
 * inline search, an invite prompt and a pick mode that hands a chosen number back to the caller.
 * `contactsTab` (0, 1 or 2) records the selected tab and `currentFilter` records what the list
 * shows; `filterForTab` maps the tab back to a filter whenever search closes. The contact list is
 * a child `ContactListFragment` placed in `contactListHolder`. That holder shrinks by the stored
 * keyboard height while search is open and returns to full height below the divider when search or
 * the keyboard closes. Receivers built in `onViewCreated` reload the list for the current filter.
 * On the `zangi` tab, `scheduleCheck` runs `reloadContactCount`, which shows the invite layout
 * when the phone contact list comes back empty.
 */
package com.zalrebex.wizzy.screens.contactinfo;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.adapter.FavoriteContactAdapter;
import com.zalrebex.wizzy.extended.EditTextBack;
import com.zalrebex.wizzy.extended.FloatingActionButton;
import com.zalrebex.wizzy.extended.SoftKeyboardHandledLinearLayout;
import com.zalrebex.wizzy.screens.BaseCallFragment;
import com.zalrebex.wizzy.screens.HomeActivity;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.services.ContactService;
import com.zalrebex.zangi.core.connection.keepalive.HttpApiClient;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.ContactUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NamedTimer;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiFavoriteNumber;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;

import java.io.IOException;
import java.util.List;
import java.util.TimerTask;

public class ContactsTabFragment extends BaseCallFragment {
    /**
     * Holds the canonical class name. It is used as the log tag and is also passed to
     * `setPendingNumber` in the constructor.
     */
    private static String TAG = ContactsTabFragment.class.getCanonicalName();

    /**
     * The values `all`, `zangi` and `favorite` match tabs 0, 1 and 2. `search` is set only when a
     * search result arrives while the search layout is visible. The receivers' switches have no
     * `search` case, so in that state they skip the reload.
     */
    enum ContactFilter {
        all,
        zangi,
        favorite,
        search
    }

    /**
     * Uses 0 for all, 1 for `zangi` and 2 for favorites. It starts at 1 to agree with
     * `currentFilter`, and it is passed to `searchContacts` so a search is scoped to the open tab.
     */
    private int contactsTab = 1;
    private ContactFilter currentFilter = ContactFilter.zangi;
    private ListView favoritesListView;
    private FavoriteContactAdapter favoriteAdapter;
    private LinearLayout loaderBar;
    /**
     * All five receivers are created in `onViewCreated`. `updateContactReceiver` is registered
     * there and unregistered in `onDestroy`; the other four are registered in `onResume` and
     * unregistered in `onPause`, so those pairs must stay balanced.
     */
    BroadcastReceiver updateContactReceiver;
    BroadcastReceiver favoriteAddReceiver;
    BroadcastReceiver contactLoaderReceiver;
    BroadcastReceiver loadFailedReceiver;
    BroadcastReceiver tabChangeReceiver;
    private ContactListFragment contactsListFragment;
    private LinearLayout inviteLayout;
    private Button inviteButton;
    private AlertDialog dialog;
    private FloatingActionButton floatingActionButton;
    /**
     * Holds the pending delayed contact-count check, or null when none is pending. It is replaced
     * by `scheduleCheck`, cleared by the all and favorites tab clicks, and cleared by its own task
     * once that task has run.
     */
    private NamedTimer checkingTimer;
    private ImageButton searchButton;
    private RelativeLayout searchLayout;
    private ImageView deleteSearchKeyButton;
    private LinearLayout favoritesLayout;
    private RelativeLayout settingsLayout;
    private EditTextBack searchInput;
    private RelativeLayout contactListHolder;
    /**
     * Both flags are read from the activity's intent in `onViewCreated` and again in `onResume`.
     */
    private boolean pickMode;
    private boolean pickAsNumberFlag;
    /**
     * Read from preferences in `onCreateView`, with 300 as the default, and subtracted from the
     * holder height when search opens.
     */
    private int keyboardHeight;
    private SoftKeyboardHandledLinearLayout rootLayout;
    /**
     * Computed when search opens and reused by the search field's click listener to shrink the
     * holder again after it was reset.
     */
    int searchLayoutHeight;

    public ContactsTabFragment() {
        setPendingNumber(TAG);
        setCurrentScreen(ScreenType.TAB_CONTACTS);
    }

    /**
     * Opens the native contact screen through `HomeActivity`, so this fragment must be hosted by
     * that activity.
     */
    private View.OnClickListener fabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ((HomeActivity) getActivity()).startNativeContactActivity(true, "");
        }
    };

    /**
     * Undoes `searchOpenListener`: it brings back the settings bar and search button, gives the
     * holder its full height, hides the search layout and reloads the list for the tab's filter.
     */
    private View.OnClickListener searchClearListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            settingsLayout.setVisibility(View.VISIBLE);
            // The watcher is still attached at this point, so clearing the text starts one search
            // for the empty string; the watcher is detached only at the end of this method.
            searchInput.setText("");
            hideKeyboard(searchInput);
            searchButton.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.BELOW, R.id.divider_line);
            contactListHolder.setLayoutParams(lp);
            searchLayout.setVisibility(View.GONE);

            // Leaves the `search` state for the tab's own filter, so later receivers reload the
            // right list.
            currentFilter = filterForTab();
            // Only all and zangi reload here. Favorites use their own list view.
            switch (currentFilter) {
                case all:
                    contactsListFragment.loadContacts();
                    break;
                case zangi:
                    contactsListFragment.loadCachedContacts();
                    break;
            }
            // Detaching the watcher means later `setText("")` calls, such as those made by tab
            // switches, no longer start searches.
            searchInput.removeTextChangedListener(searchTextWatcher);

        }
    };

    /**
     * Runs when the search field loses focus and closes search the same way the clear button does,
     * but without reloading. The list keeps whatever the last search put into it until the next
     * reload.
     */
    private OnFocusChangeListener searchFocusListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean b) {
            if (!b) {

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                lp.addRule(RelativeLayout.BELOW, R.id.divider_line);
                contactListHolder.setLayoutParams(lp);

                hideKeyboard(searchInput);
                settingsLayout.setVisibility(View.VISIBLE);
                searchLayout.setVisibility(View.GONE);
                searchInput.setText("");
                searchInput.removeTextChangedListener(searchTextWatcher);
                currentFilter = filterForTab();
            }
        }
    };

    private View.OnClickListener searchOpenListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Shrinks the holder so the list ends above the keyboard. For example, a holder 1200
            // px tall with the default keyboard height of 300 becomes 900 px.
            searchLayoutHeight = contactListHolder.getHeight() - keyboardHeight;
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, searchLayoutHeight);
            lp.addRule(RelativeLayout.BELOW, R.id.divider_line);
            contactListHolder.setLayoutParams(lp);
            searchButton.setVisibility(View.GONE);
            settingsLayout.setVisibility(View.GONE);
            deleteSearchKeyButton.setVisibility(View.VISIBLE);
            searchLayout.setVisibility(View.VISIBLE);
            // `onViewCreated` made the field non-focusable, so focus has to be enabled here before
            // `requestFocus` can take it.
            searchInput.setFocusableInTouchMode(true);
            searchInput.setFocusable(true);
            searchInput.requestFocus();
            showKeyboard(searchInput);
            // The watcher is attached only while search is open; the clear button, loss of focus
            // and a tab-change broadcast all remove it.
            searchInput.addTextChangedListener(searchTextWatcher);
        }
    };

    private TextWatcher searchTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the text from the field rather than from `s` and captures it, so the
            // background search and the list update use the same string.
            final String searchText = searchInput.getText().toString();
            // Each text change starts its own `AsyncTask`. The service search runs in
            // `doInBackground` and the list is updated on the UI thread in `onPostExecute`.
            AsyncTask<Void, Void, List<ZangiContact>> asyncCheck = new AsyncTask<Void, Void, List<ZangiContact>>() {
                @Override
                protected List<ZangiContact> doInBackground(Void... params) {
                    return getCallService().searchContacts(searchText, contactsTab, false);
                }

                @Override
                protected void onPostExecute(List<ZangiContact> result) {
                    super.onPostExecute(result);
                    contactsListFragment.updateContacts(result, searchText);
                    // Sets the filter to `search` only if the search layout is still visible when
                    // the result lands; otherwise the tab's filter is kept.
                    currentFilter = searchLayout.getVisibility() == View.VISIBLE ? ContactFilter.search : filterForTab();
                }
            };
            asyncCheck.execute();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Offers two invite routes. Item 0 opens `MultiSelectContactsFragment` with
     * `EXTRA_INVITE_BY_SMS` set, through `loadContacts().openScreen`. Item 1 calls
     * `shareInvitation` with the mail text. The dialog is stored in `dialog` so `onDestroy` can
     * dismiss it.
     */
    private void showInviteDialog() {
        Builder adb = ZangiApplication.getAlertDialog(getActivity());
        adb.setTitle(R.string.send_invitation_more);
        adb.setCancelable(true);
        adb.setItems(new CharSequence[]{getString(R.string.invite_by_SMS), getString(R.string.invite_by_mail)}, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int item) {
                if (item == 0) {
                    Intent intent = new Intent();
                    intent.putExtra(AppConstants.EXTRA_INVITE_BY_SMS, true);
                    loadContacts().openScreen(MultiSelectContactsFragment.class, intent, null, false);
                }
                if (item == 1) {
                    shareInvitation(getString(R.string.send_mail));
                }
            }
        });
        dialog = adb.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * `scheduleCheck` assigns the new timer before calling this method, so the captured `timer` is
     * the one that will run the task.
     */
    private TimerTask createCheckingTimerTask() {
        final NamedTimer timer = checkingTimer;
        return new TimerTask() {
            @Override
            public void run() {
                // After reloading, the task cancels its own timer.
                reloadContactCount();
                if (timer != null) {
                    timer.cancel();
                }
                // The field is cleared only if it still holds this task's timer, so a newer timer
                // scheduled in the meantime is not lost.
                if (checkingTimer == timer) {
                    checkingTimer = null;
                }
            }
        };
    }

    /**
     * Switches to tab 0 and does a full `loadContacts`. No count check is scheduled; the tab click
     * has already cancelled any pending one and hidden the invite layout.
     */
    private void showAllContacts() {
        contactsTab = 0;
        settingsLayout.setVisibility(View.VISIBLE);
        searchInput.setText("");

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.BELOW, R.id.divider_line);
        contactListHolder.setLayoutParams(lp);

        hideKeyboard(searchInput);
        contactsListFragment.getListView().setVisibility(View.VISIBLE);
        favoritesListView.setVisibility(View.GONE);
        favoritesLayout.setVisibility(View.GONE);
        searchButton.setVisibility(View.VISIBLE);
        contactsListFragment.loadContacts();
        currentFilter = ContactFilter.all;
    }

    /**
     * Switches to tab 1, shows the cached contacts at once and schedules the count check for 500
     * ms later; that check decides whether the invite layout appears.
     */
    private void showZangiContacts() {
        contactsTab = 1;
        settingsLayout.setVisibility(View.VISIBLE);
        searchInput.setText("");

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.BELOW, R.id.divider_line);
        contactListHolder.setLayoutParams(lp);

        hideKeyboard(searchInput);
        contactsListFragment.getListView().setVisibility(View.VISIBLE);
        favoritesListView.setVisibility(View.GONE);
        favoritesLayout.setVisibility(View.GONE);
        currentFilter = ContactFilter.zangi;
        searchButton.setVisibility(View.VISIBLE);
        contactsListFragment.loadCachedContacts();
        scheduleCheck(500L);
    }

    /**
     * Switches to tab 2. It hides the search layout and button and swaps the contact list for the
     * favorites list, then refills the adapter from the service so recent changes are shown.
     */
    private void showFavorites() {
        contactsTab = 2;
        searchLayout.setVisibility(View.GONE);
        searchInput.setText("");
        searchButton.setVisibility(View.GONE);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.BELOW, R.id.divider_line);
        contactListHolder.setLayoutParams(lp);

        hideKeyboard(searchInput);
        contactsListFragment.getListView().setVisibility(View.GONE);
        favoritesListView.setVisibility(View.VISIBLE);
        favoritesLayout.setVisibility(View.VISIBLE);
        favoriteAdapter.update(getCallService().getFavoriteNumbers());
        currentFilter = ContactFilter.favorite;
    }

    // Reloads the contact count now, or after the given delay unless the check is skipped
    private void scheduleCheck(long delay) {

        // When `PREF_SKIP_CONTACT_CHECK` is true, the count reloads immediately and no timer is
        // involved. Otherwise any pending timer is cancelled and a fresh one is made, so at most
        // one delayed check is pending: 3000 ms from `onResume` and 500 ms after a tab click or
        // reload.
        if (getNavigator().getBoolean(AppConstants.PREF_SKIP_CONTACT_CHECK, false)) {
            reloadContactCount();
        } else {
            if (checkingTimer != null) {
                checkingTimer.cancel();
            }
            checkingTimer = new NamedTimer("CHECKING TIMER");
            checkingTimer.schedule(createCheckingTimerTask(), delay);
        }
    }

    /**
     * Maps 0 to `all` and 2 to `favorite`; any other value, including 1, maps to `zangi`.
     */
    private ContactFilter filterForTab() {
        switch (contactsTab) {
            case 0:
                return ContactFilter.all;
            case 2:
                return ContactFilter.favorite;
            default:
                return ContactFilter.zangi;
        }
    }

    /**
     * Shows the invite layout only when the count is exactly 0; any other size hides it.
     */
    private void setInviteLayoutVisible(final int contactSize) {
        if (contactSize == 0) {
            inviteLayout.setVisibility(View.VISIBLE);
        } else {
            inviteLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // `contactListHolder` is looked up near the end of this method. The listeners below use it
        // only when they fire, which happens after the view is built.
        rootLayout = (SoftKeyboardHandledLinearLayout)inflater.inflate(R.layout.screen_tab_contacts, container, false);
        loaderBar = (LinearLayout) rootLayout.findViewById(R.id.loader_bar);
        searchButton = (ImageButton) rootLayout.findViewById(R.id.search_button);
        floatingActionButton = (FloatingActionButton) rootLayout.findViewById(R.id.float_action_button);
        searchButton.setOnClickListener(searchOpenListener);

        contactsListFragment = new ContactListFragment();
        contactsListFragment.setShowAll(true);

        favoritesListView = (ListView) rootLayout.findViewById(R.id.screen_favoritecontacts_listView);
        favoritesLayout = (LinearLayout) rootLayout.findViewById(R.id.lienar_id);
        searchLayout = (RelativeLayout) rootLayout.findViewById(R.id.search_layout);
        deleteSearchKeyButton = (ImageView) rootLayout.findViewById(R.id.delete_search_key);
        settingsLayout = (RelativeLayout) rootLayout.findViewById(R.id.settings_layout);

        inviteLayout = (LinearLayout) rootLayout.findViewById(R.id.invite_layout);
        inviteButton = (Button) rootLayout.findViewById(R.id.invite_button_contact_list);
        searchInput = (EditTextBack) rootLayout.findViewById(R.id.contacts_search_et);
        // Tapping the field shrinks the holder again using the height stored on the last search
        // open, since `onKeyboardHidden` may already have reset it to full height.
        searchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, searchLayoutHeight);
                lp.addRule(RelativeLayout.BELOW, R.id.divider_line);
                contactListHolder.setLayoutParams(lp);
                Logger.debug(TAG, "!!!!!contactSearchInput OnClickListener");
            }
        });

        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInviteDialog();
            }
        });

        favoriteAdapter = new FavoriteContactAdapter(getActivity());
        // Filling the adapter now means the favorites list is ready before its tab is first shown.
        favoriteAdapter.update(getCallService().getFavoriteNumbers());
        favoritesListView.setAdapter(favoriteAdapter);
        favoritesListView.setOnItemClickListener(favoriteItemListener);

        // The tab views are final so each click listener can restyle all three of them: the
        // selected tab gets the main color with white text, the others get the background color
        // with black text.
        final TextView allContactsTab = (TextView) rootLayout.findViewById(R.id.all_contacts);
        final TextView zangiContactsTab = (TextView) rootLayout.findViewById(R.id.zangi_contacts);
        final TextView favoriteContactsTab = (TextView) rootLayout.findViewById(R.id.favorite_contacts);

        allContactsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Cancelling the pending check stops a late `reloadContactCount` from showing the
                // invite layout on this tab.
                if (checkingTimer != null) {
                    checkingTimer.cancel();
                    checkingTimer = null;
                }
                if (inviteLayout.getVisibility() == View.VISIBLE)
                    inviteLayout.setVisibility(View.GONE);
                allContactsTab.setBackgroundColor(getResources().getColor(R.color.app_main_color));
                allContactsTab.setTextColor(getResources().getColor(R.color.color_white));
                zangiContactsTab.setBackgroundColor(getResources().getColor(R.color.background_color));
                zangiContactsTab.setTextColor(getResources().getColor(R.color.color_black_text_color));
                favoriteContactsTab.setBackgroundColor(getResources().getColor(R.color.background_color));
                favoriteContactsTab.setTextColor(getResources().getColor(R.color.color_black_text_color));
                showAllContacts();
            }
        });

        // This tab does not cancel the timer itself, because `showZangiContacts` calls
        // `scheduleCheck`, which replaces it.
        zangiContactsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                allContactsTab.setBackgroundColor(getResources().getColor(R.color.background_color));
                allContactsTab.setTextColor(getResources().getColor(R.color.color_black_text_color));
                zangiContactsTab.setBackgroundColor(getResources().getColor(R.color.app_main_color));
                zangiContactsTab.setTextColor(getResources().getColor(R.color.color_white));
                favoriteContactsTab.setBackgroundColor(getResources().getColor(R.color.background_color));
                favoriteContactsTab.setTextColor(getResources().getColor(R.color.color_black_text_color));
                showZangiContacts();
            }
        });

        favoriteContactsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkingTimer != null) {
                    checkingTimer.cancel();
                    checkingTimer = null;
                }
                if (inviteLayout.getVisibility() == View.VISIBLE)
                    inviteLayout.setVisibility(View.GONE);
                allContactsTab.setBackgroundColor(getResources().getColor(R.color.background_color));
                allContactsTab.setTextColor(getResources().getColor(R.color.color_black_text_color));
                favoriteContactsTab.setBackgroundColor(getResources().getColor(R.color.app_main_color));
                favoriteContactsTab.setTextColor(getResources().getColor(R.color.color_white));
                zangiContactsTab.setBackgroundColor(getResources().getColor(R.color.background_color));
                zangiContactsTab.setTextColor(getResources().getColor(R.color.color_black_text_color));
                showFavorites();
            }
        });

        deleteSearchKeyButton.setOnClickListener(searchClearListener);
        contactListHolder = (RelativeLayout) rootLayout.findViewById(R.id.contact_list_holder);
        // The list fragment is created in code and placed into the holder, which is why the search
        // and tab code reach it through `contactsListFragment`.
        getChildFragmentManager().beginTransaction().replace(contactListHolder.getId(), contactsListFragment).commitAllowingStateLoss();

        keyboardHeight = getNavigator().getInt(AppConstants.PREF_KEYBOARD_HEIGHT, 300);
        rootLayout.setOnSoftKeyboardVisibilityChangeListener(new SoftKeyboardHandledLinearLayout.KeyboardVisibilityListener() {
            @Override
            public void onKeyboardShown() {
            }

            // When the keyboard goes away, the holder goes back to full height. `onKeyboardShown`
            // does nothing because opening search already sized it.
            @Override
            public void onKeyboardHidden() {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                lp.addRule(RelativeLayout.BELOW, R.id.divider_line);
                contactListHolder.setLayoutParams(lp);
            }
        });

        floatingActionButton.setOnClickListener(fabClickListener);

        return rootLayout;
    }

    @Override
    public void onDestroy() {
        // Balances the registration made in `onViewCreated`. The last dialog shown by this
        // fragment is dismissed afterwards.
        getActivity().unregisterReceiver(updateContactReceiver);
        super.onDestroy();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.debug(TAG, "!!!!!onDetach end");
    }

    @Override
    public void onPause() {
        Logger.debug(TAG, "!!! onPause");
        // Unregisters exactly the four receivers that `onResume` registers.
        getActivity().unregisterReceiver(favoriteAddReceiver);
        getActivity().unregisterReceiver(loadFailedReceiver);
        getActivity().unregisterReceiver(contactLoaderReceiver);
        getActivity().unregisterReceiver(tabChangeReceiver);
        // If search is open, the keyboard is hidden and the holder restored, so the screen does
        // not come back shrunk. The search layout itself stays visible.
        if (searchLayout.getVisibility() == View.VISIBLE) {
            hideKeyboard(searchInput);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.BELOW, R.id.divider_line);
            contactListHolder.setLayoutParams(lp);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug(TAG, "!!!!!onResume");
        // `onViewCreated` runs before this method, so the receivers registered here already exist.
        getActivity().registerReceiver(favoriteAddReceiver, new IntentFilter("com.zalrebex.wizzy.favoriteAdd"));
        getActivity().registerReceiver(loadFailedReceiver, new IntentFilter("com.zalrebex.wizzy.info_contact_load_failed"));
        getActivity().registerReceiver(contactLoaderReceiver, new IntentFilter("com.zalrebex.wizzy.contact_show_loader"));
        getActivity().registerReceiver(tabChangeReceiver, new IntentFilter(AppConstants.ACTION_TAB_CHANGE));

        pickMode = getActivity().getIntent().getBooleanExtra(AppConstants.EXTRA_PICK_MODE, false);
        pickAsNumberFlag = getActivity().getIntent().getBooleanExtra(AppConstants.EXTRA_PICK_AS_NUMBER, false);

        // In pick mode, tapping a list row selects a number through `pickItemListener` instead of
        // using the list fragment's own click handling.
        if (pickMode) {
            contactsListFragment.getListView().setOnItemClickListener(pickItemListener);
        }
        hideKeyboard(searchInput);
        // The count check starts only on the `zangi` filter, with a 3000 ms delay.
        if (currentFilter == ContactFilter.zangi) {
            scheduleCheck(3000L);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.debug(TAG, "!!!!!onViewCreated");
        pickMode = getActivity().getIntent().getBooleanExtra(AppConstants.EXTRA_PICK_MODE, false);
        pickAsNumberFlag = getActivity().getIntent().getBooleanExtra(AppConstants.EXTRA_PICK_AS_NUMBER, false);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.BELOW, R.id.divider_line);
        contactListHolder.setLayoutParams(lp);
        hideKeyboard(searchInput);
        // The search field stays non-focusable until `searchOpenListener` enables it, so it cannot
        // take focus or bring up the keyboard while search is closed.
        searchInput.setFocusableInTouchMode(false);
        searchInput.setFocusable(false);

        // Reloads the list for the current filter, hides the loader bar and clears the search
        // text. The `search` filter matches no case, so it gets no reload.
        loadFailedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.debug(TAG, "!!!!!INFO_CONTACT_LOAD_FAILED");
                switch (currentFilter) {
                    case all:
                        contactsListFragment.loadContacts();
                        break;
                    case zangi:
                        contactsListFragment.loadCachedContacts();
                        scheduleCheck(500L);
                        break;
                    case favorite:
                        favoriteAdapter.update(getCallService().getFavoriteNumbers());
                        break;
                }
                contactsListFragment.getListView().invalidateViews();
                searchInput.setText("");
                loaderBar.setVisibility(View.GONE);

            }
        };

        // Closes the open search when another tab is selected
        tabChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The tab id is compared as a plain string. Only ids other than "tid3" close an
                // open search; this mirrors the clear button but does not reload the list.
                String value = intent.getStringExtra("tabId");
                if (!"tid3".equals(value)) {
                    if (searchLayout.getVisibility() == View.VISIBLE) {
                        settingsLayout.setVisibility(View.VISIBLE);
                        searchInput.setText("");
                        hideKeyboard(searchInput);
                        searchButton.setVisibility(View.VISIBLE);

                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        lp.addRule(RelativeLayout.BELOW, R.id.divider_line);
                        contactListHolder.setLayoutParams(lp);

                        searchLayout.setVisibility(View.GONE);
                        searchInput.removeTextChangedListener(searchTextWatcher);
                        currentFilter = filterForTab();
                    }
                }
            }
        };

        favoriteAddReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                favoriteAdapter.update(getCallService().getFavoriteNumbers());
            }
        };
        contactLoaderReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loaderBar.setVisibility(View.VISIBLE);
            }
        };

        // If the view is created again, the earlier receiver is unregistered first, so only one
        // instance stays registered.
        if (updateContactReceiver != null) {
            getActivity().unregisterReceiver(updateContactReceiver);
        }
        updateContactReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Defaults to -1 when the extra is missing. Only an id of 0 or more refreshes a
                // single row; the filter reload below runs in every case.
                Long updatedContactExtId = intent.getLongExtra("com.zalrebex.wizzy.updatedcontactextid", -1L);
                Logger.debug(TAG, "!!!!!UPDATE_CONTACT_LIST_UI_KEY " + updatedContactExtId);
                if (updatedContactExtId > -1L) {
                    contactsListFragment.refreshItem(updatedContactExtId);
                }
                switch (currentFilter) {
                    case all:
                        contactsListFragment.loadContacts();
                        break;
                    case zangi:
                        contactsListFragment.loadCachedContacts();
                        scheduleCheck(500L);
                        break;
                    case favorite:
                        favoriteAdapter.update(getCallService().getFavoriteNumbers());
                        break;
                }
                contactsListFragment.getListView().invalidateViews();
                searchInput.setText("");
                loaderBar.setVisibility(View.GONE);
                // After the reload, a toast is shown if the service reports no contacts at all.
                if (!getCallService().hasContacts()) {
                    showShortToastResource(R.string.no_contact);
                }
            }
        };
        getActivity().registerReceiver(updateContactReceiver, new IntentFilter("com.zalrebex.wizzy.updateContactListUI"));
    }

    /**
     * Fetches every phone contact off the UI thread and sizes the invite layout from the count on
     * the UI thread. A null service returns null, and then the layout is left unchanged.
     */
    public void reloadContactCount() {
        new AsyncTask<Void, Void, List<ZangiContact>>() {
            @Override
            protected List<ZangiContact> doInBackground(Void... params) {
                ContactService callService = getCallService();
                if (callService == null) {
                    return null;
                }
                return callService.getAllPhoneContacts();
            }

            @Override
            protected void onPostExecute(List<ZangiContact> result) {
                super.onPostExecute(result);
                if (result != null) {
                    setInviteLayoutVisible(result.size());
                }
            }
        }.execute();
    }

    /**
     * Runs only when `pickMode` is set. It hides the keyboard, restores the holder height and
     * reads the tapped contact from the list adapter by position.
     */
    private final OnItemClickListener pickItemListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.BELOW, R.id.divider_line);
            contactListHolder.setLayoutParams(lp);
            hideKeyboard(searchInput);
            ZangiContact contact = (ZangiContact) contactsListFragment.getListAdapter().getItem(position);
            if (pickMode) {
                // The numbers are loaded only if the contact has none attached yet; the loop below
                // needs the list.
                if (contact.getNumbers() == null) {
                    contact = ContactUtils.loadContactNumbers(ZangiApplication.getContext(), contact);
                }

                final String[] strNumbers = new String[contact.getNumbers().size()];
                for (int i = 0; i < contact.getNumbers().size(); i++) {
                    strNumbers[i] = ((ZangiNumber) contact.getNumbers().get(i)).getE164Number();
                }
                // A contact with no numbers does nothing. One number starts the conversation and
                // finishes the activity at once. Two or more open a chooser, and picking an entry
                // there does the same with that number.
                if (strNumbers.length > 0) {

                    if (strNumbers.length == 1) {
                        startConversation(strNumbers[0], contact.getName(), contact, pickAsNumberFlag);
                        getActivity().finish();
                    } else {
                        final Builder adb = ZangiApplication.getAlertDialog(getActivity());
                        adb.setTitle(R.string.choose_number);
                        final ZangiContact finalContact = contact;
                        adb.setItems(strNumbers, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int item) {
                                startConversation(strNumbers[item], finalContact.getName(), finalContact, pickAsNumberFlag);
                                getActivity().finish();
                            }
                        });
                        dialog = adb.create();
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();
                    }
                }
            }
        }
    };

    /**
     * Offers call, message and remove for the tapped favorite. Calling needs a live connection;
     * otherwise an alert is shown and nothing else happens.
     */
    private final OnItemClickListener favoriteItemListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final ZangiFavoriteNumber favoriteNumber = (ZangiFavoriteNumber) favoriteAdapter.getItem(position);
            final Builder adb = ZangiApplication.getAlertDialog(getActivity());
            adb.setTitle(getString(R.string.favorites));
            adb.setItems(new CharSequence[]{getString(R.string.titel_call), getString(R.string.text_message), getString(R.string.remove_from_favorites)}, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int item) {
                    if (item == 0) {
                        if (!getConnectionService().isConnected()) {
                            showAlertMessage(R.string.not_connected_system_error);
                            return;
                        }
                        setSelectionMode(false);
                        callContact(favoriteNumber.getNumber());
                        // Passes the key string exactly as written, together with the number and
                        // `true`.
                        getNavigator().setCallNumber("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", favoriteNumber.getNumber(), true);
                    }
                    if (item == 1) {
                        startConversation(favoriteNumber.getNumber(), favoriteNumber.getContactName(), null, pickAsNumberFlag);
                    }
                    if (item == 2) {
                        // The favorite is removed locally and the adapter refreshed first. The
                        // server update then runs on a separate thread, because
                        // `addFavorite(contact, false)` does network I/O that must stay off the UI
                        // thread.
                        if (favoriteNumber != null && favoriteNumber.getNumber() != null) {
                            getCallService().unsetFavoriteNumber(favoriteNumber);
                            favoriteAdapter.update(getCallService().getFavoriteNumbers());
                            final ZangiContact contact = getCallService().getContactByExtId(favoriteNumber.getContactExtId());
                            new Thread("ContactFavorite"){
                                @Override
                                public void run() {
                                    try {
                                        ServiceResult<String> addFavoriteRes = HttpApiClient.getInstance().addFavorite(contact,false);
                                        // The success broadcast is sent only for a non-null result
                                        // whose `isOk` is true; an `IOException` is only logged,
                                        // and the local removal stays in place.
                                        if (addFavoriteRes != null && addFavoriteRes.isOk()) {
                                            ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.wizzy.info_contact_delete_favorite_success"));
                                        }
                                    } catch (IOException e) {
                                        Logger.error(TAG, e.getMessage(), e);
                                    }
                                }
                            }.start();
                        }
                    }

                }
            });
            dialog = adb.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    };
}
