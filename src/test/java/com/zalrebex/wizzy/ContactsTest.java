/*
 * Drives the app through its contacts, invite and recents screens under Robolectric, with a fake
 * phone-book provider and a test server. Each test starts from homeWithContacts. In that setup Bob
 * is in the phone book before sign-in, and Ani becomes an app user and is added after the first
 * sync. Tests then switch tabs, click views and wait on list contents read by the names and
 * recentNumbers helpers. They check the contact store, the recent-call service and the server
 * state. recentList needs the recents field set to the current RecentFragment before it is read.
 */
package com.zalrebex.wizzy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalrebex.standin.server.ServerState;
import com.zalrebex.wizzy.screens.CallingFragmentActivity;
import com.zalrebex.wizzy.screens.HomeTabsFragment;
import com.zalrebex.wizzy.screens.contactinfo.ContactInfoFragment;
import com.zalrebex.wizzy.screens.recent.RecentFragment;
import com.zalrebex.wizzy.screens.recent.RecentInfoScreen;
import com.zalrebex.wizzy.screens.contactinfo.ContactsTabFragment;
import com.zalrebex.wizzy.screens.contactinfo.MultiSelectContactsFragment;
import com.zalrebex.wizzy.screens.sms.ConversationFragment;
import com.zalrebex.zangi.EngineTest;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.recent.RecentCallType;
import com.zalrebex.zangi.core.model.recent.ZangiRecent;
import com.zalrebex.zangi.core.model.recent.ZangiRecentItem;
import com.zalrebex.zangi.core.services.impl.RecentCallService;
import com.zalrebex.zangi.core.services.MessageStore;
import com.zalrebex.zangi.core.utils.AppConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The contacts and recents jobs, from the app's start with a phone book and some of its numbers on the server. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    private AppDriver app;
    private EngineTest.PhoneContacts phone;

    @Before
    public void start() throws Exception {
        // The fake contacts provider is registered under the contacts authority before the driver
        // is built, so the app's first import reads from it.
        phone = Robolectric.setupContentProvider(EngineTest.PhoneContacts.class, ContactsContract.AUTHORITY);
        app = new AppDriver();
    }

    @After
    public void stop() {
        app.stop();
    }

    /**
     * The store the assertions read contacts from by external id: 1 is Ani and 2 is Bob.
     */
    private static MessageStore store() {
        return NotificationEngine.getInstance2().getRegistrationService();
    }

    /** Bob (no app user) is in the phone book at the first sign-in and is imported; then Ani (an app user) comes in and the sync stores her. */
    private String homeWithContacts(String local, String aniLocal, String bobLocal) throws Exception {
        // Bob must be in the phone book before sign-in so that the first import takes him; the
        // method returns the signed-in user's own number from SignedIn.home.
        phone.addContact(2, "Bob", "+" + SignedIn.ZIP + bobLocal);
        String me = SignedIn.home(app, local);
        app.waitFor("first import", () -> store().getContactByExtId(2L) != null);
        // Registering Ani's number on the server makes her an app user, which a later sync marks
        // on her stored number.
        app.existingUser(SignedIn.ZIP + aniLocal, "secret");
        // the sync the sign-in started (changes seen while it runs wait for the next one)
        app.waitFor("first sync", () -> !NotificationEngine.getInstance2().getPreferences()
                .getBoolean(AppConstants.CONTACTS_SYNC_IN_PROGRESS, false));
        // Ani is added only after the first sync has ended, so the next sync sees her.
        phone.addContact(1, "Ani", "+" + SignedIn.ZIP + aniLocal);
        // The wait passes once Ani's first number is flagged as an app user and Bob is still in
        // the store.
        app.waitFor("contacts synced", () -> {
            ZangiContact ani = store().getContactByExtId(1L);
            return ani != null && ani.getNumbers().get(0).isZangi() && store().getContactByExtId(2L) != null;
        });
        return me;
    }

    private ListView contactList() {
        ViewGroup holder = app.view(R.id.contact_list_holder);
        return (ListView) holder.findViewById(android.R.id.list);
    }

    /**
     * Reads display names in adapter order; with no adapter yet it returns an empty list, so a
     * waitFor just checks again. Every item must be a contact, or the cast fails.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(((ZangiContact) adapter.getItem(i)).getName());
        }
        return names;
    }

    @Test
    public void contactsTabListsThePhoneBookItsAppUsersAndFavourites() throws Exception {
        // Local numbers 77100101, 77100102 and 77100103 are the user, Ani and Bob.
        homeWithContacts("77100101", "77100102", "77100103");
        SignedIn.tab(app, 2);
        app.waitForScreen(ContactsTabFragment.class);
        // The tab opens on app users only, so Bob, who is not one, is left out.
        app.waitFor("app users", () -> names(contactList()).equals(Arrays.asList("Ani")));

        app.click(R.id.all_contacts);
        app.waitFor("phone book", () -> names(contactList()).equals(Arrays.asList("Ani", "Bob")));
        app.click(R.id.zangi_contacts);
        app.waitFor("app users again", () -> names(contactList()).equals(Arrays.asList("Ani")));

        // Marking Ani's number as a favourite in the store is what puts her in the favourites
        // list.
        ZangiContact ani = store().getContactByExtId(1L);
        ani.getNumbers().get(0).setFavorite(true);
        store().updateContact(ani, false);
        app.click(R.id.favorite_contacts);
        ListView favourites = app.view(R.id.screen_favoritecontacts_listView);
        assertTrue(favourites.isShown());
        assertEquals(1, favourites.getAdapter().getCount());
    }

    @Test
    public void searchNarrowsByNameOrNumberAndShowsNothingWithoutAMatch() throws Exception {
        homeWithContacts("77100111", "77100112", "77100113");
        SignedIn.tab(app, 2);
        app.waitForScreen(ContactsTabFragment.class);
        app.click(R.id.all_contacts);
        app.waitFor("phone book", () -> names(contactList()).equals(Arrays.asList("Ani", "Bob")));

        app.click(R.id.search_button);
        app.type(R.id.contacts_search_et, "Bo");
        app.waitFor("by name", () -> names(contactList()).equals(Arrays.asList("Bob")));
        // "100112" is part of Ani's number (77100112) and not of Bob's (77100113), so only Ani is
        // left.
        app.type(R.id.contacts_search_et, "100112");
        app.waitFor("by number", () -> names(contactList()).equals(Arrays.asList("Ani")));
        app.type(R.id.contacts_search_et, "Zoe");
        // A term matching no name or number leaves an empty adapter in place, since getCount is
        // called on it directly.
        app.waitFor("no match", () -> contactList().getAdapter().getCount() == 0);
    }

    @Test
    public void contactInfoShowsNumbersAndStartsChatCallFavouriteAndBlock() throws Exception {
        String me = homeWithContacts("77100121", "77100122", "77100123");
        // Ani's full number without the plus, the form the server's block list and the chat id
        // use.
        String ani = SignedIn.ZIP + "77100122";
        SignedIn.tab(app, 2);
        app.waitForScreen(ContactsTabFragment.class);
        app.waitFor("app users", () -> names(contactList()).equals(Arrays.asList("Ani")));
        ListView list = contactList();
        // A click on the first row, Ani, opens her info screen.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ContactInfoFragment info = app.waitForScreen(ContactInfoFragment.class);
        assertEquals("Ani", app.text(R.id.contact_name));
        ListView numbers = app.view(R.id.contact_numbers_list_info);
        assertEquals(1, numbers.getAdapter().getCount());
        assertTrue(((ZangiNumber) numbers.getAdapter().getItem(0)).isZangi());

        app.click(R.id.add_to_favorite);
        // The favourite flag is checked straight after the click, with no wait, so the store must
        // already hold it.
        assertTrue(store().getContactByExtId(1L).getNumbers().get(0).isFavorite());

        app.click(R.id.block_contact_text);
        // The positive button confirms the block; the server then lists Ani among the user's
        // blocked numbers, and the button text turns to unblock.
        app.answer(app.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(ServerState.blocked(app.server, me).contains(ani));
        assertEquals(app.string(R.string.unblock_contact), app.text(R.id.block_contact_text));
        app.click(R.id.block_contact_text);
        app.answer(app.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(ServerState.blocked(app.server, me).contains(ani));

        // a long press on the number opens the copy menu and is used up, so its release places no call
        View row = numbers.getAdapter().getView(0, null, numbers);
        new FrameLayout(app.top()).addView(row); // a parent, as the list row has, for the framework's fallback menu
        assertTrue(row.performLongClick());
        app.dialog().dismiss();

        // Since the long press was used up, only this click starts the call.
        app.click(R.id.call_button_layout_id);
        app.waitFor("call screen", () -> app.top() instanceof CallingFragmentActivity);

        // The message button is reached through the info fragment's own view, because the call
        // screen is now on top.
        info.getView().findViewById(R.id.message_button_layout_id).performClick();
        app.waitForScreen(ConversationFragment.class);
        assertTrue(NotificationEngine.getInstance2().getConfigService().getCurrentChat().getJid().startsWith(ani));
    }

    @Test
    public void inviteSendsTheSmsToTheChosenContacts() throws Exception {
        homeWithContacts("77100131", "77100132", "77100133");
        // Cid is added after the sync and is not an app user; the test expects three rows in the
        // order Ani, Bob, Cid.
        phone.addContact(3, "Cid", "+" + SignedIn.ZIP + "77100134");
        SignedIn.tab(app, 4);
        app.click(R.id.invite_to_zangi);
        // The first choice in the invite dialog opens the multi-select contact picker.
        shadowOf(app.dialog()).clickOnItem(0);
        app.waitForScreen(MultiSelectContactsFragment.class);
        ListView list = app.view(R.id.listview);
        app.waitFor("phone book rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // In invite mode the picker's block button stays hidden.
        assertFalse(app.view(R.id.block_button).isShown());
        // Rows 1 and 2 pick Bob (77100133) and Cid (77100134). Ani in row 0 is left out, which the
        // check on 77100132 confirms.
        for (int row = 1; row <= 2; row++) {
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        }
        // Clearing earlier started activities makes the next one read the intent started by the
        // invite button.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        app.view(R.id.invite_button).performClick();
        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The recipients are decoded from the URI's scheme-specific part, so an encoded plus sign
        // or separator compares as plain text.
        String to = Uri.decode(sms.getData().getSchemeSpecificPart());
        assertTrue(to, to.contains("+" + SignedIn.ZIP + "77100133") && to.contains("+" + SignedIn.ZIP + "77100134"));
        assertFalse(to, to.contains("77100132"));
        assertNotNull(sms.getStringExtra("sms_body"));
    }

    /**
     * Stores one call straight into the recent-call service; a missed call here has end time 0.
     */
    private static void call(String number, RecentCallType type, long start, long end) {
        ZangiRecentItem call = new ZangiRecentItem();
        call.setNumber(number);
        call.setCallType(type);
        call.setStartTime(start);
        call.setEndTime(end);
        RecentCallService.getInstance().addRecentCall(call, true);
    }

    /**
     * Set by each recents test from waitForScreen before recentList or recentNumbers is used.
     */
    private RecentFragment recents;

    private ListView recentList() {
        ViewGroup holder = (ViewGroup) recents.getView().findViewById(R.id.recent_list_holder);
        return (ListView) holder.findViewById(android.R.id.list);
    }

    /**
     * Numbers in list order, or an empty list while no adapter is set.
     */
    private List<String> recentNumbers() {
        List<String> numbers = new ArrayList<>();
        ListAdapter adapter = recentList().getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            numbers.add(((ZangiRecent) adapter.getItem(i)).getNumber());
        }
        return numbers;
    }

    @Test
    public void recentsListAllAndMissedCallsShowDetailsDeleteClearAndCallBack() throws Exception {
        homeWithContacts("77100141", "77100142", "77100143");
        String ani = "+" + SignedIn.ZIP + "77100142";
        String bob = "+" + SignedIn.ZIP + "77100143";
        long now = System.currentTimeMillis();
        // Ani's outgoing call ran from two hours ago (7200000 ms) to 7140000 ms ago, one minute
        // long. Bob's missed call was one hour ago, so the list is expected as Bob, then Ani.
        call(ani, RecentCallType.OUTGOING, now - 7200000, now - 7140000);
        call(bob, RecentCallType.MISSED, now - 3600000, 0);
        SignedIn.tab(app, 1);
        recents = app.waitForScreen(RecentFragment.class);
        app.waitFor("all calls", () -> recentNumbers().equals(Arrays.asList(bob, ani)));
        app.click(R.id.missed_calls);
        app.waitFor("missed calls", () -> recentNumbers().equals(Arrays.asList(bob)));
        app.click(R.id.all_recent);
        // Back on all calls, only the count is checked.
        app.waitFor("all calls again", () -> recentNumbers().size() == 2);

        ListView list = recentList();
        // Row 1 is Ani's call; her details list holds her single outgoing call.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        app.waitForScreen(RecentInfoScreen.class);
        app.waitFor("details", () -> "Ani".equals(app.text(R.id.recent_contact_name)));
        ListView calls = app.view(R.id.recent_outgoing_calls_list);
        assertEquals(1, calls.getAdapter().getCount());

        // A long press on row 0, Bob's missed call, asks to delete it; settling lets the dialog
        // appear before it is answered.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        app.settle(100);
        app.answer(app.dialog(), DialogInterface.BUTTON_POSITIVE);
        app.waitFor("one deleted", () -> recentNumbers().equals(Arrays.asList(ani)));
        // Clearing empties both the list and the service's stored recents, which getRecents(false)
        // confirms.
        recents.getView().findViewById(R.id.clear_calls).performClick();
        app.settle(100);
        app.answer(app.dialog(), DialogInterface.BUTTON_POSITIVE);
        app.waitFor("cleared", () -> recentNumbers().isEmpty());
        assertTrue(RecentCallService.getInstance().getRecents(false).isEmpty());

        // A new missed call from Bob shows up in the open list with no tab change.
        call(bob, RecentCallType.MISSED, now, 0);
        app.waitFor("new call", () -> recentNumbers().equals(Arrays.asList(bob)));
        // The info view on the row places a call back, as the call screen check shows, rather than
        // opening details.
        list.getAdapter().getView(0, null, list).findViewById(R.id.recent_info).performClick();
        app.waitFor("call screen", () -> app.top() instanceof CallingFragmentActivity);
    }

    @Test
    public void missedCallsFromTheServerComeIntoRecentsWithTheBadge() throws Exception {
        String me = homeWithContacts("77100151", "77100152", "77100153");
        String bob = SignedIn.ZIP + "77100153";
        // The server holds a missed call from Bob to the user; closing and relaunching the app is
        // what brings it in.
        ServerState.missedCall(app.server, me, bob);
        app.closeAll();
        app.launch();
        app.waitForScreen(HomeTabsFragment.class);
        // The unseen missed-call count in preferences reaches 1 for that single call.
        app.waitFor("badge count", () -> NotificationEngine.getInstance2().getPreferences()
                .getInt(AppConstants.UNSEEN_MISSED_CALLS, 0) == 1);
        SignedIn.tab(app, 1);
        recents = app.waitForScreen(RecentFragment.class);
        // The stored number carries a leading plus, though the server was given it without one,
        // and its type is MISSED.
        app.waitFor("missed call listed", () -> recentNumbers().equals(Arrays.asList("+" + bob)));
        assertEquals(RecentCallType.MISSED, RecentCallService.getInstance().getRecents(true).get(0).getCallType());
    }
}
