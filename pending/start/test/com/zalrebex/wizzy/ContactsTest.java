package com.zalrebex.wizzy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalrebex.wizzy.screens.contactinfo.ContactsTabFragment;
import com.zalrebex.zangi.EngineTest;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.services.MessageStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        phone = Robolectric.setupContentProvider(EngineTest.PhoneContacts.class, ContactsContract.AUTHORITY);
        app = new AppDriver();
    }

    @After
    public void stop() {
        app.stop();
    }

    private static MessageStore store() {
        return NotificationEngine.getInstance2().getRegistrationService();
    }

    /** Signs in, then Ani (an app user) and Bob (not one) come into the phone book and the sync stores them. */
    private String homeWithContacts(String local, String aniLocal, String bobLocal) throws Exception {
        String me = SignedIn.home(app, local);
        app.waitFor("connected", () -> NotificationEngine.getInstance2().getMessagingService().isConnected());
        app.existingUser(SignedIn.ZIP + aniLocal, "secret");
        phone.addContact(1, "Ani", "+" + SignedIn.ZIP + aniLocal);
        phone.addContact(2, "Bob", "+" + SignedIn.ZIP + bobLocal);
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
        homeWithContacts("77100101", "77100102", "77100103");
        SignedIn.tab(app, 2);
        app.waitForScreen(ContactsTabFragment.class);
        app.waitFor("app users", () -> names(contactList()).equals(Arrays.asList("Ani")));

        app.click(R.id.all_contacts);
        app.waitFor("phone book", () -> names(contactList()).equals(Arrays.asList("Ani", "Bob")));
        app.click(R.id.zangi_contacts);
        app.waitFor("app users again", () -> names(contactList()).equals(Arrays.asList("Ani")));

        ZangiContact ani = store().getContactByExtId(1L);
        ani.getNumbers().get(0).setFavorite(true);
        store().updateContact(ani, false);
        app.click(R.id.favorite_contacts);
        ListView favourites = app.view(R.id.screen_favoritecontacts_listView);
        assertTrue(favourites.isShown());
        assertEquals(1, favourites.getAdapter().getCount());
    }
}
