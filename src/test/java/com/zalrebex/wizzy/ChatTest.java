/*
 * Exercises the chat screens end to end under Robolectric. Each test first signs a fresh pair of
 * numbers in through the registration and PIN screens, then drives views by id through AppDriver
 * while it plays the other user with HTTP posts to the relay. The peer helpers build ZangiMessage
 * JSON, post it to /relay/send, and poll /relay/events to see what this phone sent. Results are
 * checked both in the views and in the MessageStore the engine hands out. State shared within a
 * test is the AppDriver, the numbers me and peer, and the peer's HTTP client; a static counter
 * keeps numbers apart across tests, and MediaStoreStandIn serves the media rows that the camera,
 * gallery and video tests pick from.
 */
package com.zalrebex.wizzy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TabHost;

import com.zalrebex.wizzy.screens.HomeTabsFragment;
import com.zalrebex.wizzy.screens.sms.ConversationFragment;
import com.zalrebex.wizzy.screens.sms.ConversationListFragment;
import com.zalrebex.wizzy.screens.verify.RegistrationScreen;
import com.zalrebex.wizzy.screens.verify.SignInScreen;
import com.zalrebex.zangi.EngineTest;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;
import com.zalrebex.zangi.core.services.MessageStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The chat jobs from the app's start, signed in, against the stand-in server's relay; the test plays the
 * second user through the relay as another phone would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class ChatTest {
    // Suffix that turns a phone number into a jid. Number plus DOMAIN is the from/to value in
    // messages and the key for every store query of a chat.
    private static final String DOMAIN = "@msg.chat.example";
    private AppDriver app;
    private String me;
    private String peer;
    // Shared by every test in the JVM and bumped before each sign-in. The first test gets local
    // 771000102 and peer 771000103, the next 771000104 and 771000105, so no two tests reuse a
    // number.
    private static int run;
    // The peer's phone as the test plays it. Its CookieManager keeps whatever cookies the relay
    // login returns, so later send and events posts carry them. Each test instance gets its own
    // client.
    private final HttpClient peerHttp = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    @Before
    public void signIn() throws Exception {
        app = new AppDriver();
        app.launch();
        app.waitForScreen(RegistrationScreen.class);
        // The label is filled in after the screen shows. Waiting until it starts with "(+" keeps
        // the substring below from running on text that has no code yet.
        app.waitFor("country code", () -> app.text(R.id.code_place_holder).startsWith("(+"));
        String label = app.text(R.id.code_place_holder);
        // Takes the digits between "(+" and ")". For example, a label "(+1) ..." gives code "1".
        String code = label.substring(2, label.indexOf(')'));
        // Each test signs in with numbers of its own: the core keeps per number what it last read from the relay.
        String local = String.valueOf(771000100 + 2 * ++run);
        me = code + local;
        // The peer is the next local number, so local 771000102 gives peer code+771000103. Both
        // stay nine digits, which the later substring(length - 9) calls rely on.
        peer = code + (Long.parseLong(local) + 1);
        // Both accounts must exist before the number is typed. The password given here for me is
        // what the PIN field receives below.
        app.existingUser(me, "secret21");
        app.existingUser(peer, "secret22");
        // Logs the peer into the relay on peerHttp, so peerSend and peerEvents work without a
        // second app.
        app.post(peerHttp, "/relay/login", "username=" + peer + "&password=secret22");
        app.type(R.id.number_place_holder, local);
        // Only the local part is typed; the country code already sits in the label.
        app.click(R.id.button_continue);
        app.waitForScreen(SignInScreen.class);
        app.type(R.id.pin_code, "secret21");
        app.click(R.id.button_enter_zangi);
        // The home tabs mark a finished sign-in, and services start only after that.
        app.waitForScreen(HomeTabsFragment.class);
        app.startServices();
    }

    @After
    public void stop() {
        // Runs after each test, so the next sign-in begins with a fresh launch.
        app.stop();
    }

    private MessageStore store() {
        // Every store lookup in these tests goes through the MessageStore returned here by the
        // running engine.
        return NotificationEngine.getInstance2().getRegistrationService();
    }

    /** The peer's relay request, as the core on the peer's phone makes it. */
    private String peerSend(String op, String json) throws Exception {
        // Builds a form body. Only the JSON needs URL encoding, since the numbers are plain
        // digits. typing is true only for the "typing" op, so op=seen sends typing=false. Returns
        // the reply body app.post gives.
        return app.post(peerHttp, "/relay/send", "username=" + peer + "&op=" + op + "&json="
                + URLEncoder.encode(json, StandardCharsets.UTF_8) + "&typing=" + "typing".equals(op));
    }

    private String peerEvents() throws Exception {
        // after=0 asks for all of the peer's events so far, not only new ones, so callers just
        // search the whole reply for a message id.
        return app.post(peerHttp, "/relay/events", "username=" + peer + "&after=0");
    }

    /** Whether the relay gave the peer this phone's "seen" of the message. */
    private boolean peerGotSeen(String msgId) {
        try {
            // The reply's body field is an array of events, each with an instType and a json
            // string.
            for (com.fasterxml.jackson.databind.JsonNode event : new com.fasterxml.jackson.databind.ObjectMapper().readTree(peerEvents()).get("body")) {
                // An event counts only if its instType is 19 and its json text contains the
                // message id.
                if (event.get("instType").asInt() == 19 && event.get("json").asText().contains(msgId)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            // Rethrown unchecked, so callers such as waitFor lambdas need no try block.
            throw new AssertionError(e);
        }
    }

    /** A text from the peer to this phone, through the relay. */
    private ZangiMessage peerSendsText(String text) throws Exception {
        // Uses this JVM's clock for the message time.
        return peerSendsText(text, System.currentTimeMillis());
    }

    private ZangiMessage peerSendsText(String text, long time) throws Exception {
        ZangiMessage message = new ZangiMessage();
        message.setFrom(peer + DOMAIN);
        message.setTo(me + DOMAIN);
        message.setMsg(text);
        // Type 0, the same one sendsText uses for plain texts.
        message.setMsgTypeByInt(0);
        message.setTime(time);
        // nanoTime keeps ids distinct even for the 55 texts sent in a tight loop. Tests later look
        // messages up by this id.
        message.setMsgId("msgId" + System.nanoTime());
        // Callers use the returned message's id and time to find what the app stored.
        peerSend("message", message.toJson());
        return message;
    }

    /** Opens the chat tab and from it a new chat with the typed number. */
    private ConversationFragment openNewChat(String localNumber) {
        TabHost tabs = app.view(R.id.tabhost);
        // Tab 0 holds the conversation list. The settle lets the tab switch run before the screen
        // is looked up.
        tabs.setCurrentTab(0);
        app.settle(100);
        ConversationListFragment list = app.waitForScreen(ConversationListFragment.class);
        // The floating action button opens an empty chat screen with a number field.
        list.getView().findViewById(R.id.float_action_button).performClick();
        app.settle(100);
        ConversationFragment chat = app.waitForScreen(ConversationFragment.class);
        // Takes a local number without the code, such as the last nine digits of peer.
        app.type(R.id.sms_number, localNumber);
        // Focus moves to the message input, as a user's tap would, before the caller types the
        // text.
        app.view(R.id.messageInput).requestFocus();
        app.settle(200);
        return chat;
    }

    private ZangiMessage lastMessage(String jid) {
        // Asks getMessages for a single message of the chat. The tests treat that one as the
        // newest.
        List<ZangiMessage> messages = store().getMessages(jid, 1, 0);
        // A null result means the chat has no stored message, which emptyTextIsNotSent and the
        // delete steps check.
        return messages.isEmpty() ? null : messages.get(0);
    }

    @Test
    public void sentTextGoesSentServerReceivedDeliveredSeen() throws Exception {
        // The last nine digits of peer are its local part, so code+771000103 gives 771000103.
        openNewChat(peer.substring(peer.length() - 9));
        app.type(R.id.messageInput, "hello peer");
        app.click(R.id.sendButton);
        String jid = peer + DOMAIN;
        // The message is stored before any receipt arrives, so this first wait only needs a row to
        // exist.
        app.waitFor("message stored", () -> lastMessage(jid) != null);
        ZangiMessage sent = lastMessage(jid);
        assertEquals("hello peer", sent.getMsg());
        // Waits for the server's receipt status; the peer has acknowledged nothing yet.
        app.waitFor("server received", () -> store().getMessage(sent.getMsgId()).getMsgStatus() == ZangiMessage.STATUS_SERVER_DELIVERED);

        // The peer acknowledges only after the relay has shown it the message, so the delivery
        // below refers to a message the peer holds.
        app.waitFor("peer got it", () -> { try { return peerEvents().contains(sent.getMsgId()); } catch (Exception e) { throw new AssertionError(e); } });
        // The delivery names the message id and me as its sender. The status should then move from
        // server receipt to user delivery.
        peerSend("delivery", "{\"msgId\":\"" + sent.getMsgId() + "\",\"from\":\"" + me + DOMAIN + "\"}");
        app.waitFor("delivered", () -> store().getMessage(sent.getMsgId()).getMsgStatus() == ZangiMessage.STATUS_USER_DELIVERED);

        // Seen is tracked apart from the status and is checked through isSeen.
        peerSend("seen", "{\"msgId\":\"" + sent.getMsgId() + "\",\"from\":\"" + me + DOMAIN + "\"}");
        app.waitFor("seen", () -> store().getMessage(sent.getMsgId()).isSeen());
    }

    @Test
    public void emptyTextIsNotSent() throws Exception {
        openNewChat(peer.substring(peer.length() - 9));
        // Only spaces. The send button must leave the store empty for this chat.
        app.type(R.id.messageInput, "   ");
        app.click(R.id.sendButton);
        // There is no event to wait for when nothing is sent, so a fixed settle gives any send
        // time to happen before the check.
        app.settle(300);
        assertNull(lastMessage(peer + DOMAIN));
    }

    /** The chat list on the chat tab, once it shows the given number of conversations. */
    private ListView chatList(int rows) {
        TabHost tabs = app.view(R.id.tabhost);
        tabs.setCurrentTab(0);
        app.settle(100);
        ConversationListFragment list = app.waitForScreen(ConversationListFragment.class);
        // Right after the fragment appears the list view may not exist yet, so the check tests for
        // null before counting. With rows 0 it waits until every conversation is gone.
        app.waitFor(rows + " conversations", () -> list.getView().findViewById(android.R.id.list) != null
                && ((ListView) list.getView().findViewById(android.R.id.list)).getCount() == rows);
        return (ListView) list.getView().findViewById(android.R.id.list);
    }

    private void click(ListView list, int position) {
        // Builds a fresh row view for the position and passes it with the adapter's id, as a tap
        // would. The settle lets the resulting screen change run.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        app.settle(200);
    }

    @Test
    public void conversationListShowsLastMessageUnreadAndDeletes() throws Exception {
        peerSendsText("first");
        peerSendsText("second from peer");
        // Both texts must be received and unread before the row is read; otherwise the badge could
        // still show 1.
        app.waitFor("received", () -> store().getUnreadCount(peer + DOMAIN) == 2);
        ListView list = chatList(1);
        // getView builds the row afresh, so its texts show what the adapter holds now.
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("second from peer", ((android.widget.TextView) row.findViewById(R.id.last_message)).getText().toString());
        // The badge shows the unread count of two.
        assertEquals("2", ((android.widget.TextView) row.findViewById(R.id.conversation_history_item_badge)).getText().toString());
        // The date column is only checked to be non-empty, because its text depends on the clock.
        assertFalse(((android.widget.TextView) row.findViewById(R.id.data_text_id)).getText().toString().isEmpty());

        click(list, 0);
        ConversationFragment chat = app.waitForScreen(ConversationFragment.class);
        ListView messages = (ListView) chat.getView().findViewById(R.id.conversationLinear2).findViewById(android.R.id.list);
        // Waits for at least the two texts; the check allows extra rows.
        app.waitFor("messages shown", () -> messages.getAdapter() != null && messages.getAdapter().getCount() >= 2);
        // Back returns to the home tabs, so chatList can switch tabs again.
        app.top().onBackPressed();
        app.settle(300);

        list = chatList(1);
        // Calls the long-press listener directly on row 0. The positive button of the dialog it
        // raises confirms the deletion.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        app.settle(100);
        app.answer(app.dialog(), android.content.DialogInterface.BUTTON_POSITIVE);
        chatList(0);
        // Deleting the conversation also empties the store for that jid.
        assertNull(lastMessage(peer + DOMAIN));

        peerSendsText("again");
        chatList(1);
        // The delete-history control removes every conversation once its dialog is confirmed.
        app.click(R.id.delete_history_list);
        app.answer(app.dialog(), android.content.DialogInterface.BUTTON_POSITIVE);
        chatList(0);
    }

    @Test
    public void receivedTextShowsInOpenChatAndOtherwiseRaisesBadgeAndNotification() throws Exception {
        peerSendsText("hi");
        android.app.NotificationManager manager = (android.app.NotificationManager) app.top().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Robolectric's shadow records each posted notification, so the wait can see it.
        org.robolectric.shadows.ShadowNotificationManager notifications = org.robolectric.Shadows.shadowOf(manager);
        app.waitFor("notification", () -> !notifications.getAllNotifications().isEmpty());
        android.app.Notification shown = notifications.getAllNotifications().get(0);
        // The ticker joins the sender's number and the text, as in "<peer>: hi", and the title is
        // the number alone.
        assertEquals(peer + ": hi", shown.tickerText.toString());
        assertEquals(peer, shown.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
        ListView list = chatList(1);
        // One unread text gives badge 1.
        assertEquals("1", ((android.widget.TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.conversation_history_item_badge)).getText().toString());

        click(list, 0);
        ConversationFragment chat = app.waitForScreen(ConversationFragment.class);
        ListView messages = (ListView) chat.getView().findViewById(R.id.conversationLinear2).findViewById(android.R.id.list);
        app.waitFor("first shown", () -> messages.getAdapter() != null && messages.getAdapter().getCount() >= 1);
        int before = messages.getAdapter().getCount();
        // Clears the first notification, so the final emptiness check covers only what the
        // open-chat text does.
        manager.cancelAll();
        ZangiMessage second = peerSendsText("are you there?");
        app.waitFor("second shown in the open chat", () -> messages.getAdapter().getCount() > before);
        // A text arriving in the open chat is stored as already read.
        assertFalse(store().getMessage(second.getMsgId()).isUnread());
        // The peer must also receive the seen event for that text.
        app.waitFor("seen sent to the peer", () -> peerGotSeen(second.getMsgId()));
        assertTrue(notifications.getAllNotifications().isEmpty());
        // a message stamped before those shown (the peer's clock is behind) is shown too
        int withSecond = messages.getAdapter().getCount();
        // The stamp is 60000 ms, one minute, before the second text.
        peerSendsText("sent earlier", second.getTime() - 60000);
        // The row count must grow even though the new text sorts before the last one.
        app.waitFor("earlier message shown in the open chat", () -> messages.getAdapter().getCount() > withSecond);
    }

    @Test
    public void typingAndOnlineStatusShowInTheHeader() throws Exception {
        peerSendsText("hello");
        ListView list = chatList(1);
        click(list, 0);
        ConversationFragment chat = app.waitForScreen(ConversationFragment.class);
        // The header shows the localized online string after the chat with the relay-logged-in
        // peer opens.
        app.waitFor("online", () -> app.string(R.string.online).equals(app.text(R.id.status)));
        // The typing op names my jid, and peerSend adds typing=true for it.
        peerSend("typing", "{\"jid\":\"" + me + DOMAIN + "\"}");
        // The typing sign is the incrementing box animation view turning visible.
        app.waitFor("typing shown", () -> app.view(R.id.incrementing_box_animation).getVisibility() == android.view.View.VISIBLE);
    }

    @Test
    public void olderMessagesLoadOnPullDown() throws Exception {
        // Sends 55 texts, more than the chat shows at first, so some stay unloaded until the pull.
        for (int i = 0; i < 55; i++) {
            peerSendsText("message " + i);
        }
        // All 55 must be stored before the chat opens, so the first page and the later load both
        // come from the store.
        app.waitFor("all received", () -> store().getMessages(peer + DOMAIN).size() == 55);
        click(chatList(1), 0);
        ConversationFragment chat = app.waitForScreen(ConversationFragment.class);
        ListView messages = (ListView) chat.getView().findViewById(R.id.conversationLinear2).findViewById(android.R.id.list);
        app.waitFor("first page", () -> messages.getAdapter() != null && messages.getAdapter().getCount() > 0);
        int firstPage = messages.getAdapter().getCount();
        android.view.ViewParent parent = messages.getParent();
        // Walks up the parents from the list to the SwipeRefreshLayout that wraps it.
        while (!(parent instanceof android.support.v4.widget.SwipeRefreshLayout)) {
            parent = parent.getParent();
        }
        android.support.v4.widget.SwipeRefreshLayout pull = (android.support.v4.widget.SwipeRefreshLayout) parent;
        // The refresh listener sits in the private field mListener. Reading it by reflection and
        // calling onRefresh runs what a pull-down gesture would.
        java.lang.reflect.Field listener = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        // The older messages raise the count above the first page.
        app.waitFor("older messages", () -> messages.getAdapter().getCount() > firstPage);
    }

    @Test
    public void sendingToANumberWithoutTheAppOffersThePaidSms() throws Exception {
        // No test here creates an account for 771000029, since the sign-ins start at 771000102 and
        // the third user is higher still.
        openNewChat("771000029");
        app.type(R.id.messageInput, "come join");
        app.click(R.id.sendButton);
        // The dialog must contain the titel_not_zangi_number string.
        app.waitFor("paid sms offered", () -> app.dialog() != null
                && app.dialogText(app.dialog()).contains(app.string(R.string.titel_not_zangi_number)));
        // The negative button takes the paid SMS path here, and the server's answer then raises
        // the not_enough_credit dialog.
        app.answer(app.dialog(), android.content.DialogInterface.BUTTON_NEGATIVE);
        app.waitFor("server refused: no credit", () -> app.dialog() != null
                && app.dialogText(app.dialog()).contains(app.string(R.string.not_enough_credit)));
    }

    /** A text to this phone from another user of the app, through the relay. */
    private ZangiMessage sendsText(String from, HttpClient http, String text) throws Exception {
        ZangiMessage message = new ZangiMessage();
        message.setFrom(from + DOMAIN);
        message.setTo(me + DOMAIN);
        message.setMsg(text);
        message.setMsgTypeByInt(0);
        message.setTime(System.currentTimeMillis());
        message.setMsgId("msgId" + System.nanoTime());
        // Unlike peerSend, this sends no typing flag, and the sender's own client and number go
        // into the form.
        app.post(http, "/relay/send", "username=" + from + "&op=message&json=" + URLEncoder.encode(message.toJson(), StandardCharsets.UTF_8));
        return message;
    }

    /** Long-presses the text row of the message and picks the menu item. */
    private void messageMenu(ListView messages, String text, int item) {
        // Matches rows by message text, so texts must be unique in the chat; the first match wins.
        for (int i = 0; i < messages.getAdapter().getCount(); i++) {
            Object row = messages.getAdapter().getItem(i);
            if (row instanceof ZangiMessage && text.equals(((ZangiMessage) row).getMsg())) {
                // The long press goes to the incoming_message view inside the row, so this helper
                // works for received messages.
                messages.getAdapter().getView(i, null, messages).findViewById(R.id.incoming_message).performLongClick();
                app.settle(100);
                // Picks the menu item by index in the latest alert dialog. The tests use 0 to
                // copy, 1 to delete and 2 to forward.
                org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
                app.settle(200);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void messageIsCopiedForwardedToAnotherChatAndDeleted() throws Exception {
        // Registers PhoneContacts under the contacts authority, so a contact added later reaches
        // the app's sync.
        EngineTest.PhoneContacts phone = org.robolectric.Robolectric.setupContentProvider(EngineTest.PhoneContacts.class, android.provider.ContactsContract.AUTHORITY);
        // The third user is me's local part plus 50000, so 771000102 gives 771050102, well clear
        // of the pairs that run hands out.
        String third = me.substring(0, me.length() - 9) + (Long.parseLong(me.substring(me.length() - 9)) + 50000);
        app.existingUser(third, "secret23");
        HttpClient thirdHttp = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        app.post(thirdHttp, "/relay/login", "username=" + third + "&password=secret23");
        sendsText(third, thirdHttp, "from third");
        ZangiMessage doomed = peerSendsText("delete me");
        peerSendsText("forward me");
        // Two conversations whose order is not fixed, so the peer's row is found by jid prefix.
        ListView list = chatList(2);
        int peerRow = ((com.zalrebex.zangi.core.model.sms.ChatSession) list.getAdapter().getItem(0)).getJid().startsWith(peer) ? 0 : 1;
        click(list, peerRow);
        ConversationFragment chat = app.waitForScreen(ConversationFragment.class);
        ListView messages = (ListView) chat.getView().findViewById(R.id.conversationLinear2).findViewById(android.R.id.list);
        app.waitFor("messages shown", () -> messages.getAdapter() != null && messages.getAdapter().getCount() >= 2);

        messageMenu(messages, "forward me", 0);
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) app.top().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        // Copy puts the text on the system clipboard.
        assertEquals("forward me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        messageMenu(messages, "delete me", 1);
        // Deleting removes the message from the store by id.
        app.waitFor("deleted", () -> store().getMessage(doomed.getMsgId()) == null);

        messageMenu(messages, "forward me", 2);
        com.zalrebex.wizzy.screens.sms.ForwardMessageFragment forward = app.waitForScreen(com.zalrebex.wizzy.screens.sms.ForwardMessageFragment.class);
        ListView chats = (ListView) forward.getView().findViewById(R.id.msg_history_list_holder).findViewById(android.R.id.list);
        // The forward screen lists the two chats, the peer's and the third's.
        app.waitFor("chats to forward to", () -> chats.getAdapter() != null && chats.getAdapter().getCount() == 2);
        int thirdRow = ((com.zalrebex.zangi.core.model.sms.ChatSession) chats.getAdapter().getItem(0)).getJid().startsWith(third) ? 0 : 1;
        click(chats, thirdRow);
        // The forwarded copy is stored as an outgoing message, the newest in the third's chat.
        app.waitFor("forwarded", () -> lastMessage(third + DOMAIN) != null && "forward me".equals(lastMessage(third + DOMAIN).getMsg())
                && !lastMessage(third + DOMAIN).isIncoming());

        // the chat now shows the third's messages; one goes through the contacts tab to the third, a saved contact
        phone.addContact(1, "Third", "+" + third);
        // Waits until the app's sync stores the phone contact with external id 1.
        app.waitFor("contact synced", () -> store().getContactByExtId(1L) != null);
        // After the forward the shown screen is the third's chat, whose list is read afresh.
        ListView thirdMessages = (ListView) app.waitForScreen(ConversationFragment.class).getView().findViewById(R.id.conversationLinear2).findViewById(android.R.id.list);
        app.waitFor("third's chat", () -> thirdMessages.getAdapter().getCount() >= 2);
        messageMenu(thirdMessages, "from third", 2);
        app.waitForScreen(com.zalrebex.wizzy.screens.sms.ForwardMessageFragment.class);
        // Switches the forward screen to the list of saved contacts.
        app.click(R.id.contacts_list);
        ListView saved = (ListView) ((android.view.ViewGroup) app.view(R.id.contacts_list_holder)).findViewById(android.R.id.list);
        // Exactly one saved contact, Third.
        app.waitFor("saved contacts", () -> saved.getAdapter() != null && saved.getAdapter().getCount() == 1);
        click(saved, 0);
        app.waitFor("forwarded to the saved contact", () -> "from third".equals(lastMessage(third + DOMAIN).getMsg())
                && !lastMessage(third + DOMAIN).isIncoming());
    }

    private ConversationFragment openChatWithPeer() throws Exception {
        // One text from the peer makes exactly one conversation, which is then opened.
        peerSendsText("hi");
        click(chatList(1), 0);
        ConversationFragment chat = app.waitForScreen(ConversationFragment.class);
        app.settle(200);
        return chat;
    }

    // Searches depth-first through child fragment managers. Returns the first fragment of the type
    // that already has a view, or null if there is none.
    private <T extends android.support.v4.app.Fragment> T child(android.support.v4.app.Fragment parent, Class<T> type) {
        List<android.support.v4.app.Fragment> fragments = parent.getChildFragmentManager().getFragments();
        // getFragments can give null when nothing was added, and that counts as no children.
        for (android.support.v4.app.Fragment fragment : fragments == null ? List.<android.support.v4.app.Fragment>of() : fragments) {
            if (fragment != null && type.isInstance(fragment) && fragment.getView() != null) {
                return type.cast(fragment);
            }
            // Searches inside every fragment, matching or not, so a panel nested inside another is
            // still found.
            if (fragment != null) {
                T found = child(fragment, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void smileyGoesIntoTheInputAndTheSentMessage() throws Exception {
        ConversationFragment chat = openChatWithPeer();
        // layout_visible opens the smiley panel, whose grid fragment becomes a child of the chat.
        app.click(R.id.layout_visible);
        app.waitFor("smiley grid", () -> child(chat, com.zalrebex.wizzy.screens.sms.SmileGridFragment.class) != null);
        android.support.v4.app.Fragment smileys = child(chat, com.zalrebex.wizzy.screens.sms.SmileGridFragment.class);
        android.widget.GridView grid = (android.widget.GridView) smileys.getView().findViewById(R.id.chat_smile_grid);
        // The first smiley goes into the input, and its text is kept to compare with the sent
        // message.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        String smiley = app.text(R.id.messageInput);
        assertFalse(smiley.isEmpty());
        // The panel's delete button removes part of the input, so the text gets shorter.
        smileys.getView().findViewById(R.id.delete_button).performClick();
        assertTrue(app.text(R.id.messageInput).length() < smiley.length());
        // Clears the input, so the sent text is exactly one smiley.
        app.type(R.id.messageInput, "");
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        app.click(R.id.sendButton);
        app.waitFor("sent", () -> lastMessage(peer + DOMAIN) != null && !lastMessage(peer + DOMAIN).isIncoming());
        assertEquals(smiley, lastMessage(peer + DOMAIN).getMsg());
    }

    @Test
    public void incomingMessageInTheBackgroundOpensQuickChatAndTheReplyIsSent() throws Exception {
        // A running task whose base activity belongs to another app is the only task the activity
        // manager reports while the text arrives.
        android.app.ActivityManager.RunningTaskInfo other = new android.app.ActivityManager.RunningTaskInfo();
        other.baseActivity = new android.content.ComponentName("com.example.other", "com.example.other.Main");
        org.robolectric.Shadows.shadowOf((android.app.ActivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.ACTIVITY_SERVICE)).setTasks(java.util.List.of(other));
        peerSendsText("are you free?");
        app.waitFor("quick chat", () -> app.top() instanceof com.zalrebex.wizzy.screens.sms.QuickChatActivity);
        app.settle(200);
        app.type(R.id.messageInput, "yes");
        // The quick chat screen has its own send_button id.
        app.click(R.id.send_button);
        app.waitFor("reply sent", () -> lastMessage(peer + DOMAIN) != null && "yes".equals(lastMessage(peer + DOMAIN).getMsg()));
        app.waitFor("peer got the reply", () -> { try { return peerEvents().contains(lastMessage(peer + DOMAIN).getMsgId()); } catch (Exception e) { throw new AssertionError(e); } });
    }

    @Test
    public void receivedLocationOpensInTheMapScreen() throws Exception {
        ZangiMessage location = new ZangiMessage();
        location.setFrom(peer + DOMAIN);
        location.setTo(me + DOMAIN);
        // The location info is latitude and longitude joined by '*', as in "40.18*44.51".
        location.setMsgInfo("40.18*44.51");
        location.setMsgTypeByInt(3);
        location.setTime(System.currentTimeMillis());
        location.setMsgId("msgId" + System.nanoTime());
        peerSend("message", location.toJson());
        click(chatList(1), 0);
        ConversationFragment chat = app.waitForScreen(ConversationFragment.class);
        ListView messages = (ListView) chat.getView().findViewById(R.id.conversationLinear2).findViewById(android.R.id.list);
        app.waitFor("location shown", () -> messages.getAdapter() != null && messages.getAdapter().getCount() >= 1);
        // Clicks the map image on each ZangiMessage row and skips other rows.
        for (int i = 0; i < messages.getAdapter().getCount(); i++) {
            if (messages.getAdapter().getItem(i) instanceof ZangiMessage) {
                messages.getAdapter().getView(i, null, messages).findViewById(R.id.map_incoming_image).performClick();
            }
        }
        app.waitFor("map screen", () -> app.top() instanceof com.zalrebex.wizzy.screens.sms.ScreenMap);
        // The map screen receives the coordinates as float extras, and 0 is the fallback when one
        // is missing.
        assertEquals(40.18f, app.top().getIntent().getFloatExtra("latitude", 0), 0.001f);
        assertEquals(44.51f, app.top().getIntent().getFloatExtra("longitude", 0), 0.001f);
    }

    @Test
    public void locationPickerSendsThePosition() throws Exception {
        android.app.Application context = org.robolectric.RuntimeEnvironment.getApplication();
        // The location permission is granted before the picker starts.
        org.robolectric.Shadows.shadowOf(context).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.LocationManager locations = (android.location.LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE);
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.18);
        fix.setLongitude(44.51);
        fix.setTime(System.currentTimeMillis());
        org.robolectric.Shadows.shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        // The picker can read this last known GPS fix; no live updates are fed.
        org.robolectric.Shadows.shadowOf(locations).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, fix);
        ConversationFragment chat = openChatWithPeer();
        app.click(R.id.transver_functional);
        app.waitFor("attach grid", () -> child(chat, com.zalrebex.wizzy.screens.sms.FileTransferFragment.class) != null);
        android.widget.GridView grid = (android.widget.GridView) child(chat, com.zalrebex.wizzy.screens.sms.FileTransferFragment.class)
                .getView().findViewById(R.id.chat_fiutcher_grid);
        // Tile 3 of the attach grid opens the location picker.
        grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3);
        app.settle(200);
        app.waitFor("location picker", () -> app.top() instanceof com.zalrebex.wizzy.screens.sms.MapLocationPicker);
        app.click(R.id.send_location_button);
        app.waitFor("location sent", () -> lastMessage(peer + DOMAIN) != null && lastMessage(peer + DOMAIN).getMsgTypeOrdinal() == 3);
        ZangiMessage sent = lastMessage(peer + DOMAIN);
        // Splits the info on '*', escaped for the regex, into latitude and longitude.
        String[] position = sent.getMsgInfo().split("\\*");
        assertEquals(40.18, Double.parseDouble(position[0]), 0.001);
        assertEquals(44.51, Double.parseDouble(position[1]), 0.001);
        app.waitFor("peer got it", () -> { try { return peerEvents().contains(sent.getMsgId()); } catch (Exception e) { throw new AssertionError(e); } });
    }

    @Test
    public void receivedImageOpensInTheGalleryPager() throws Exception {
        android.graphics.Bitmap thumbnail = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        // An 8x8 bitmap compressed as JPEG at quality 30 gives a small thumbnail, sent base64 in
        // msgInfo.
        thumbnail.compress(android.graphics.Bitmap.CompressFormat.JPEG, 30, jpeg);
        ZangiMessage image = new ZangiMessage();
        image.setFrom(peer + DOMAIN);
        image.setTo(me + DOMAIN);
        image.setMsgTypeByInt(1);
        image.setMsgInfo(android.util.Base64.encodeToString(jpeg.toByteArray(), android.util.Base64.DEFAULT));
        image.setMsg("a photo");
        image.setTime(System.currentTimeMillis());
        image.setMsgId("msgId" + System.nanoTime());
        peerSend("message", image.toJson());
        click(chatList(1), 0);
        ConversationFragment chat = app.waitForScreen(ConversationFragment.class);
        ListView messages = (ListView) chat.getView().findViewById(R.id.conversationLinear2).findViewById(android.R.id.list);
        app.waitFor("image shown", () -> messages.getAdapter() != null && messages.getAdapter().getCount() >= 1);
        for (int i = 0; i < messages.getAdapter().getCount(); i++) {
            if (messages.getAdapter().getItem(i) instanceof ZangiMessage) {
                messages.getAdapter().getView(i, null, messages).findViewById(R.id.file_incoming_image).performClick();
            }
        }
        app.waitFor("gallery", () -> app.top() instanceof com.zalrebex.wizzy.screens.sms.ZangiGalleryActivity);
        android.support.v4.view.ViewPager pager = app.view(R.id.myfivepanelpager);
        // The gallery pager holds one page for the chat's single image and starts on it.
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
    }

    /** Shows the page of the chat's sticker panel and returns its fragment once it has a view. */
    private <T extends android.support.v4.app.Fragment> T panelPage(ConversationFragment chat, int index, Class<T> type) {
        ((TabHost) app.view(R.id.tabhost)).setCurrentTab(index);
        // app.view finds R.id.tabhost on the shown screen, which here is the chat's panel. The
        // settle lets the page be created before the search.
        app.settle(200);
        // The page fragment may attach later, so the child search repeats until it finds one with
        // a view.
        app.waitFor(type.getSimpleName(), () -> child(chat, type) != null);
        return child(chat, type);
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void builtInStickerIsSentAndLandsInRecentStickers() throws Exception {
        ConversationFragment chat = openChatWithPeer();
        app.click(R.id.layout_visible);
        // Page 2 of the panel holds the built-in stickers.
        ListView rows = (ListView) panelPage(chat, 2, com.zalrebex.wizzy.screens.sms.DefaultStickerFragment.class)
                .getView().findViewById(R.id.def_sticker_list_view);
        // The built-in list has two rows.
        assertEquals(2, rows.getCount());
        // The sticker image is the second child of the row's frame layout.
        android.widget.ImageView sticker = (android.widget.ImageView) ((android.view.ViewGroup) rows.getAdapter().getView(0, null, rows)
                .findViewById(R.id.def_sticker_frame_layout)).getChildAt(1);
        // The image fades in when it is read from its file; the panel's own rows may have put it in the cache first.
        app.waitFor("sticker image", () -> sticker.getDrawable() instanceof android.graphics.drawable.TransitionDrawable
                || sticker.getDrawable() != null && sticker.getDrawable().getClass() == android.graphics.drawable.BitmapDrawable.class);
        // Clicking sends the sticker, and the wait looks for type ordinal 5.
        sticker.performClick();
        app.waitFor("sticker sent", () -> lastMessage(peer + DOMAIN) != null && lastMessage(peer + DOMAIN).getMsgTypeOrdinal() == 5);
        // The sticker message's msgInfo is the id string "1000_1002".
        assertEquals("1000_1002", lastMessage(peer + DOMAIN).getMsgInfo());

        app.top().onBackPressed();
        app.settle(300);
        click(chatList(1), 0);
        ConversationFragment again = app.waitForScreen(ConversationFragment.class);
        app.click(R.id.layout_visible);
        // Page 1 is the recent stickers, which should now hold the one just sent.
        android.widget.GridView recent = (android.widget.GridView) panelPage(again, 1, com.zalrebex.wizzy.screens.stikers.RecentStickersFragment.class)
                .getView().findViewById(R.id.recents_stickers_grid);
        app.waitFor("recent sticker", () -> recent.getCount() == 1);
        assertEquals("1000_1002", ((com.zalrebex.zangi.core.model.sticker.RecentSticker) recent.getItemAtPosition(0)).getFilePath());

        // Counts up to 50 messages before sending again; with a handful in the chat the count is
        // exact.
        int messages = store().getMessages(peer + DOMAIN, 50, 0).size();
        recent.performItemClick(recent.getAdapter().getView(0, null, recent), 0, recent.getItemIdAtPosition(0));
        app.waitFor("sent again from the recent stickers", () -> store().getMessages(peer + DOMAIN, 50, 0).size() == messages + 1);
        assertEquals("1000_1002", lastMessage(peer + DOMAIN).getMsgInfo());
    }

    /** From the More tab: settings, chat settings, chat background; the choosing screen once it shows. */
    private void openChooseBackground() {
        ((TabHost) app.view(R.id.tabhost)).setCurrentTab(4);
        // Tab 4 is the More tab, and about_zangi leads to the settings screen.
        app.settle(200);
        app.click(R.id.about_zangi);
        app.waitForScreen(com.zalrebex.wizzy.screens.settings.callrates.SettingsFragment.class);
        app.click(R.id.chat_settings_layout);
        app.waitForScreen(com.zalrebex.wizzy.screens.settings.callrates.ChatSettingsFragment.class);
        app.click(R.id.chat_background);
        app.waitFor("background screen", () -> app.top() instanceof com.zalrebex.wizzy.screens.sms.ScreenChooseBackground);
    }

    /** The chat with the peer, opened from the chat list and left again; the size of its background image. */
    private String chatBackgroundSize() {
        // Backs out until the home tabs are found again, however deep the settings screens went.
        while (app.view(R.id.tabhost) == null) {
            app.top().onBackPressed();
            app.settle(200);
        }
        click(chatList(1), 0);
        app.waitForScreen(ConversationFragment.class);
        android.widget.ImageView background = app.view(R.id.background_image);
        // Waits for a plain BitmapDrawable of exactly that class, so a drawable still fading in is
        // not measured.
        app.waitFor("background", () -> background.getDrawable() != null
                && background.getDrawable().getClass() == android.graphics.drawable.BitmapDrawable.class);
        android.graphics.Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) background.getDrawable()).getBitmap();
        app.top().onBackPressed();
        app.settle(300);
        // Returns the size as "WxH", for example "90x160" for the chosen preset.
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void chosenPresetBackgroundIsStoredAndShownInTheChatThenBackToDefault() throws Exception {
        peerSendsText("hi");
        chatList(1);
        openChooseBackground();
        android.widget.GridView presets = app.view(R.id.choose_background_grid_view);
        // Exactly three presets come from the server.
        app.waitFor("presets downloaded", () -> presets.getAdapter() != null && presets.getAdapter().getCount() == 3);
        for (int i = 0; i < 3; i++) {
            // Finds the preset by its caption, not by its position.
            if ("a001.jpg".equals(((com.zalrebex.wizzy.model.ImageCaption) presets.getAdapter().getItem(i)).getCaption())) {
                presets.performItemClick(presets.getAdapter().getView(i, null, presets), i, i);
            }
        }
        app.settle(200);
        // The choice is stored under DEFAULT_BACKGROUND_PATH as the caption.
        assertEquals("a001.jpg", store().getSetting("DEFAULT_BACKGROUND_PATH", null));
        // The chat then shows that image at 90 by 160 pixels.
        assertEquals("90x160", chatBackgroundSize());

        openChooseBackground();
        app.click(R.id.default_bg);
        // Choosing default stores an empty path.
        assertEquals("", store().getSetting("DEFAULT_BACKGROUND_PATH", null));
        // The chat's background must then match the size of the defolt_gray_color_chat_bg
        // drawable.
        android.graphics.Bitmap standard = ((android.graphics.drawable.BitmapDrawable) org.robolectric.RuntimeEnvironment.getApplication()
                .getDrawable(R.drawable.defolt_gray_color_chat_bg)).getBitmap();
        assertEquals(standard.getWidth() + "x" + standard.getHeight(), chatBackgroundSize());
    }

    /** The attach grid of the open chat; clicks its tile. */
    private void attach(ConversationFragment chat, int tile) {
        app.click(R.id.transver_functional);
        app.waitFor("attach grid", () -> child(chat, com.zalrebex.wizzy.screens.sms.FileTransferFragment.class) != null);
        android.widget.GridView grid = (android.widget.GridView) child(chat, com.zalrebex.wizzy.screens.sms.FileTransferFragment.class)
                .getView().findViewById(R.id.chat_fiutcher_grid);
        // Taps the tile by index: 0 opens the camera, 1 the media dialog and 3 the location picker
        // in these tests.
        grid.performItemClick(grid.getAdapter().getView(tile, null, grid), tile, tile);
        app.settle(200);
    }

    /** A small JPEG file at the path, as a camera or the device's gallery keeps it. */
    private static java.io.File jpeg(java.io.File file, int color) throws Exception {
        // 64x48 pixels of one color, so each file in a test can differ.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // Creates any missing folders, such as DCIM/Camera.
        file.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The outgoing file messages of the chat with the peer, as stored and as the open chat shows them. */
    private void waitForSentFiles(ConversationFragment chat, int type, int count) {
        // First the store must hold exactly count outgoing messages of the type, and then the open
        // chat must show as many.
        app.waitFor(count + " file messages stored", () -> store().getMessages(peer + DOMAIN).stream()
                .filter(m -> !m.isIncoming() && m.getMsgTypeOrdinal() == type).count() == count);
        ListView messages = (ListView) chat.getView().findViewById(R.id.conversationLinear2).findViewById(android.R.id.list);
        app.waitFor(count + " file messages shown", () -> {
            int shown = 0;
            for (int i = 0; i < messages.getAdapter().getCount(); i++) {
                Object row = messages.getAdapter().getItem(i);
                // Only outgoing ZangiMessageFile rows of the type are counted.
                if (row instanceof com.zalrebex.zangi.core.model.sms.ZangiMessageFile && ((ZangiMessage) row).getMsgTypeOrdinal() == type
                        && !((ZangiMessage) row).isIncoming()) {
                    shown++;
                }
            }
            return shown == count;
        });
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void photoFromTheCameraIsSentInTheChat() throws Exception {
        // Registers MediaStoreStandIn under the MediaStore authority before the camera screen
        // starts.
        mediaStore();
        ConversationFragment chat = openChatWithPeer();
        attach(chat, 0);
        app.waitFor("camera screen", () -> app.top() instanceof com.zalrebex.wizzy.screens.sms.TakePhotoActivity);
        android.app.Activity camera = app.top();
        // TakePhotoActivity starts the capture for a result, and the shadow hands back that intent
        // instead of a camera app.
        org.robolectric.shadows.ShadowActivity.IntentForResult capture = org.robolectric.Shadows.shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The output address the app chose. The test writes the photo there as a camera would.
        android.net.Uri output = capture.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        java.io.File photo = jpeg(java.io.File.createTempFile("photo", ".jpg"), android.graphics.Color.RED);
        try (java.io.OutputStream out = camera.getContentResolver().openOutputStream(output)) {
            java.nio.file.Files.copy(photo.toPath(), out);
        }
        // Delivers RESULT_OK with an empty intent, so the photo has to come from the output
        // address.
        org.robolectric.Shadows.shadowOf(camera).receiveResult(capture.intent, android.app.Activity.RESULT_OK, new android.content.Intent());
        app.settle(200);
        waitForSentFiles(chat, 1, 1);
        // The camera screen closes after the photo is sent.
        assertTrue(camera.isFinishing() || camera.isDestroyed());
    }

    /**
     * The device's media store, as the gallery, the video picker and the camera use it: the rows of the
     * images and videos on the storage (newest first); a new file's scan is left undone.
     */
    public static class MediaStoreStandIn extends android.content.ContentProvider {
        /**
         * Each row maps column names to values. Images and videos are kept apart, each in
         * insertion order.
         */
        final List<java.util.Map<String, Object>> images = new java.util.ArrayList<>();
        final List<java.util.Map<String, Object>> videos = new java.util.ArrayList<>();

        /** Adds a file to the store; returns its content address. */
        android.net.Uri add(boolean video, java.io.File file, String bucket) {
            List<java.util.Map<String, Object>> rows = video ? videos : images;
            java.util.Map<String, Object> row = new java.util.HashMap<>();
            // _id is the 1-based row position, which lets openFile find the row at id - 1.
            row.put("_id", rows.size() + 1);
            // Rows with the same bucket name share a bucket_id.
            row.put("bucket_id", bucket.hashCode());
            row.put("bucket_display_name", bucket);
            row.put("_data", file.getAbsolutePath());
            row.put("_size", file.length());
            // Subtracting the row count keeps the stamps distinct and decreasing in insertion
            // order when rows are added within one millisecond.
            row.put("datetaken", System.currentTimeMillis() - rows.size());
            row.put("orientation", 0);
            rows.add(row);
            return android.net.Uri.parse("content://media/external/" + (video ? "video" : "images") + "/media/" + row.get("_id"));
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            // Columns follow the caller's projection; selection, args and order are ignored.
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
            for (java.util.Map<String, Object> row : uri.getPath().contains("/video/") ? videos : images) {
                // A numeric last segment selects that one row; any other address, such as
                // .../images/media, returns every row.
                if (!uri.getLastPathSegment().matches("\\d+") || row.get("_id").toString().equals(uri.getLastPathSegment())) {
                    Object[] values = new Object[projection.length];
                    for (int c = 0; c < projection.length; c++) {
                        // Columns the row lacks come back as null.
                        values[c] = row.get(projection[c]);
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        /** A new file's scan ("scan_file", path) indexes it and gives its content address. */
        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.os.Bundle out = new android.os.Bundle();
            // The method name is not checked. A path ending in .mp4 goes to videos, anything else
            // to images, with bucket Camera.
            out.putParcelable(android.content.Intent.EXTRA_STREAM, add(arg.endsWith(".mp4"), new java.io.File(arg), "Camera"));
            return out;
        }

        @Override
        public android.os.ParcelFileDescriptor openFile(android.net.Uri uri, String mode) throws java.io.FileNotFoundException {
            // The last segment must be a numeric id, and id 1 maps to the first row.
            java.util.Map<String, Object> row = (uri.getPath().contains("/video/") ? videos : images).get(Integer.parseInt(uri.getLastPathSegment()) - 1);
            // Opens the row's file on disk in the requested mode.
            return android.os.ParcelFileDescriptor.open(new java.io.File((String) row.get("_data")), android.os.ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private MediaStoreStandIn mediaStore() {
        // Registers the provider under MediaStore's authority and returns it, so tests can add
        // rows.
        return org.robolectric.Robolectric.setupContentProvider(MediaStoreStandIn.class, android.provider.MediaStore.AUTHORITY);
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void galleryPhotosPickedFromAnAlbumUpToTheLimitAreSentInTheChat() throws Exception {
        MediaStoreStandIn media = mediaStore();
        // The files go under the public DCIM/Camera folder, in bucket Camera.
        java.io.File camera = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM), "Camera");
        // Eleven images, one more than the selection count reaches, each in its own color.
        for (int i = 0; i < 11; i++) {
            media.add(false, jpeg(new java.io.File(camera, "IMG_" + i + ".jpg"), android.graphics.Color.rgb(20 * i, 100, 200)), "Camera");
        }
        ConversationFragment chat = openChatWithPeer();
        attach(chat, 1);
        org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        app.settle(200);
        android.widget.GridView albums = app.view(R.id.media_grid);
        // Two album tiles are expected, and the first is opened.
        app.waitFor("albums", () -> albums != null && albums.getAdapter() != null && albums.getAdapter().getCount() == 2);
        albums.performItemClick(albums.getAdapter().getView(0, null, albums), 0, 0);
        app.settle(200);
        app.waitFor("thumbnails", () -> app.view(R.id.items_tumbnails_grid) != null);
        android.widget.GridView thumbnails = app.view(R.id.items_tumbnails_grid);
        assertEquals(11, thumbnails.getAdapter().getCount());
        for (int i = 0; i < 11; i++) {
            // Taps all 11, but the counter stops at 10.
            thumbnails.performItemClick(thumbnails.getAdapter().getView(i, null, thumbnails), i, i);
        }
        assertEquals("10", app.text(R.id.selected_image_count));
        // Tapping a selected image unselects it, so 10 becomes 9.
        thumbnails.performItemClick(thumbnails.getAdapter().getView(3, null, thumbnails), 3, 3);
        assertEquals("9", app.text(R.id.selected_image_count));
        app.click(R.id.selectBtn);
        app.waitFor("send screen", () -> app.view(R.id.send_image_button) != null);
        app.click(R.id.send_image_button);
        app.settle(300);
        // All nine become outgoing type-1 file messages.
        waitForSentFiles(chat, 1, 9);
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void videoPickedFromTheDeviceIsSentInTheChat() throws Exception {
        MediaStoreStandIn media = mediaStore();
        java.io.File movie = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_MOVIES), "clip.mp4");
        movie.getParentFile().mkdirs();
        // 4096 zero bytes; the file only has to exist and have a size.
        java.nio.file.Files.write(movie.toPath(), new byte[4096]);
        android.net.Uri picked = media.add(true, movie, "Movies");
        // the frame the device's decoder gives for the clip's thumbnails
        android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        // Width 64, height 48 and duration 2000 ms are what the retriever reports for this path.
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(movie.getAbsolutePath(), android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(movie.getAbsolutePath(), android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(movie.getAbsolutePath(), android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        // The frame at 1,000,000 microseconds, one second in, is what the retriever returns for
        // thumbnails.
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(movie.getAbsolutePath(), 1000000, frame);
        ConversationFragment chat = openChatWithPeer();
        attach(chat, 1);
        // Item 1 of the attach dialog picks a video.
        org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        app.settle(200);
        app.waitFor("video picker", () -> app.top() instanceof com.zalrebex.wizzy.screens.sms.FilePickerActivity);
        android.app.Activity picker = app.top();
        org.robolectric.shadows.ShadowActivity.IntentForResult open = org.robolectric.Shadows.shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(android.content.Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
        assertEquals("video/*", open.intent.getType());
        // The result carries the media store address that add returned.
        org.robolectric.Shadows.shadowOf(picker).receiveResult(open.intent, android.app.Activity.RESULT_OK, new android.content.Intent().setData(picked));
        app.settle(200);
        app.type(R.id.video_desc, "our clip");
        app.click(R.id.send_image_button);
        app.settle(300);
        // One outgoing file message of type 2, with the description as its text.
        waitForSentFiles(chat, 2, 1);
        assertEquals("our clip", lastMessage(peer + DOMAIN).getMsg());
    }

    @Test
    public void voiceMessageUploadsAndReachesThePeerAndAReceivedVoiceMessageDownloads() throws Exception {
        // the device's storage: room for the transfers
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        openNewChat(peer.substring(peer.length() - 9));
        // send_voice opens the recording panel.
        app.click(R.id.send_voice);
        app.waitFor("voice panel", () -> app.view(R.id.voice_recording_layout).isShown());
        com.zalrebex.wizzy.extended.ProgressRecorder record = app.view(R.id.record_btn);
        // ACTION_DOWN on the record button starts the recording.
        record.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        // the microphone's part: what it recorded, two seconds long
        String recorded = ((NotificationEngine) NotificationEngine.getInstance2()).getSoundHelper().getRecordPath();
        // These bytes become the recording's content at the path the sound helper records to.
        byte[] voice = "recorded voice".getBytes(StandardCharsets.UTF_8);
        java.nio.file.Files.write(java.nio.file.Paths.get(recorded), voice);
        // The media player reports a 2000 ms duration for the file.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(recorded),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(2000, 0));
        // ACTION_UP ends the recording.
        record.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        app.waitFor("voice message stored", () -> lastMessage(peer + DOMAIN) != null);
        String sentId = lastMessage(peer + DOMAIN).getMsgId();
        // Each poll calls startServices again before checking the peer's events for the message
        // id.
        app.waitFor("uploaded and sent", () -> { try { app.startServices(); return peerEvents().contains(sentId); } catch (Exception e) { throw new AssertionError(e); } });
        // The upload sits at the wizzyfiletransfer path under my number and the message id, and
        // holds the recorded bytes.
        assertEquals("recorded voice", get("/s3/whitel/wizzy/wizzyfiletransfer/" + me + "/" + sentId));

        // the peer's phone uploads its file, then sends the message
        ZangiMessage reply = new ZangiMessage();
        reply.setFrom(peer + DOMAIN);
        reply.setTo(me + DOMAIN);
        reply.setMsgTypeByInt(4);
        reply.setMsg("3");
        reply.setMsgInfo("3");
        reply.setTime(System.currentTimeMillis());
        reply.setMsgId("msgId" + System.nanoTime());
        // The peer's file goes to the same path scheme, under the peer's number and the reply id,
        // before the message is sent.
        HttpRequest put = HttpRequest.newBuilder(URI.create(app.serverUrl + "/s3/whitel/wizzy/wizzyfiletransfer/" + peer + "/" + reply.getMsgId()))
                .PUT(HttpRequest.BodyPublishers.ofString("voice of the peer")).build();
        // Status 200 means the upload was accepted.
        assertEquals(200, peerHttp.send(put, HttpResponse.BodyHandlers.ofString()).statusCode());
        peerSend("message", reply.toJson());
        // Each poll calls startServices again; the reply is done once its status reaches
        // STATUS_USER_DELIVERED.
        app.waitFor("downloaded", () -> { app.startServices();
            ZangiMessage got = store().getMessage(reply.getMsgId());
            return got != null && got.getMsgStatus() == ZangiMessage.STATUS_USER_DELIVERED; });
        // The downloaded file at the stored message's path holds the peer's bytes.
        assertEquals("voice of the peer", new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(
                ((ZangiMessageFile) store().getMessage(reply.getMsgId())).getFilePath())), StandardCharsets.UTF_8));
    }

    private String get(String path) throws Exception {
        // Sends a GET to the server with peerHttp's cookies and returns the body as text.
        return peerHttp.send(HttpRequest.newBuilder(URI.create(app.serverUrl + path)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }
}
