/*
 * Drives the sticker market end to end under Robolectric, each test starting from the home screen
 * that signIn reaches through the registration and PIN screens. Helpers chain into flows:
 * openChat, or openMarketFromMore, leads to the market list; openPack shows one pack's preview;
 * the download button or buy fetches it; backToChat returns so panelPacks can read which pack ids
 * the chat's sticker panel lists. The HTTP session myHttp is logged in as the same user, so
 * balance and myPacks can check the server's view of a purchase, and chargingCard posts through it
 * top up that balance.
 */
package com.zalrebex.wizzy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zalrebex.wizzy.adapter.TabPagerAdapter;
import com.zalrebex.wizzy.extended.dragndrop.DragNDropListActivity;
import com.zalrebex.wizzy.screens.ConversationActivity;
import com.zalrebex.wizzy.screens.HomeTabsFragment;
import com.zalrebex.wizzy.screens.settings.callrates.MoreFragment;
import com.zalrebex.wizzy.screens.sms.ConversationFragment;
import com.zalrebex.wizzy.screens.sms.ConversationListFragment;
import com.zalrebex.wizzy.screens.stikers.RecentStickersFragment;
import com.zalrebex.wizzy.screens.stikers.StickerExtendedFragment;
import com.zalrebex.wizzy.screens.stikers.StickerListFragment;
import com.zalrebex.wizzy.screens.stikers.StickerPreviewFragment;
import com.zalrebex.wizzy.screens.stikers.StickersTabActivity;
import com.zalrebex.wizzy.screens.verify.RegistrationScreen;
import com.zalrebex.wizzy.screens.verify.SignInScreen;
import com.zalrebex.zangi.core.model.http.StickerListItem;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sticker.RecentSticker;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.CookieManager;
import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.List;

/**
 * The sticker jobs, each from the launcher as Android starts it, against the stand-in server's packs
 * (2001 free, 2002 and 2003 paid). The market is opened from a chat, whose sticker panel shows the packs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class StickersTest {
    // Created and launched in signIn for every test and stopped in stop.
    private AppDriver app;
    // Full numbers: the country-code digits read from the registration screen followed by a local
    // part, e.g. "374" gives "374771000041".
    private String me;
    private String peer;
    /** The server session of this phone's user, as another device of the same user would have it. */
    private final HttpClient myHttp = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    @Before
    public void signIn() throws Exception {
        app = new AppDriver();
        app.launch();
        app.waitForScreen(RegistrationScreen.class);
        // The code label fills in after launch; parsing it earlier would read a placeholder
        // without "(+".
        app.waitFor("country code", () -> app.text(R.id.code_place_holder).startsWith("(+"));
        String label = app.text(R.id.code_place_holder);
        // Takes the digits between "(+" and ")": for a label "(+374)" this yields "374".
        String code = label.substring(2, label.indexOf(')'));
        me = code + "771000041";
        peer = code + "771000042";
        // Both users exist on the server before sign-in, so Continue below leads to SignInScreen
        // and not to the join screens.
        app.existingUser(me, "secret41");
        app.existingUser(peer, "secret42");
        // Gives myHttp its own cookie session as this user, used later by balance, myPacks and the
        // chargingCard posts.
        app.post(myHttp, "/appServices/wz/register", "username=" + me + "&password=secret41&version=3.6.3");
        // Only the local digits are typed; the country code comes from the label read above.
        app.type(R.id.number_place_holder, "771000041");
        app.click(R.id.button_continue);
        app.waitForScreen(SignInScreen.class);
        app.type(R.id.pin_code, "secret41");
        app.click(R.id.button_enter_zangi);
        app.waitForScreen(HomeTabsFragment.class);
    }

    @After
    public void stop() {
        app.stop();
    }

    /** Opens the chat tab and from it a new chat with the peer. */
    private ConversationFragment openChat() {
        TabHost tabs = app.view(R.id.tabhost);
        // Tab 0 of the home screen holds the chat list.
        tabs.setCurrentTab(0);
        app.settle(100);
        // The contacts tab has a button with the same id: the chat list's own is pressed.
        app.waitForScreen(ConversationListFragment.class).getView().findViewById(R.id.float_action_button).performClick();
        app.settle(100);
        ConversationFragment chat = app.waitForScreen(ConversationFragment.class);
        // Types the last nine digits of peer, i.e. its local part "771000042", since the country
        // code is not typed.
        app.type(R.id.sms_number, peer.substring(peer.length() - 9));
        app.view(R.id.messageInput).requestFocus();
        app.settle(200);
        return chat;
    }

    /** Opens the market from the chat and waits for the first tab's packs. */
    private ListView openMarket() {
        app.click(R.id.add_new_stickers_group);
        return waitForMarket();
    }

    private ListView waitForMarket() {
        // Two waits: first the market activity must be on top, then its list fragment must be
        // attached and hold at least one pack, since packs arrive from the server after the screen
        // opens.
        app.waitFor("market", () -> app.top() instanceof StickersTabActivity);
        app.waitFor("packs", () -> app.screen(StickerListFragment.class) != null
                && ((ListView) app.view(R.id.stickers_list_view)).getCount() > 0);
        return app.view(R.id.stickers_list_view);
    }

    /** Opens the market from the More tab (the home screen's last tab). */
    private ListView openMarketFromMore() {
        TabHost tabs = app.view(R.id.tabhost);
        // Index 4 is the More tab.
        tabs.setCurrentTab(4);
        app.settle(100);
        // The button view is looked up once and reused by every retry below.
        View store = app.waitForScreen(MoreFragment.class).getView().findViewById(R.id.stickers_store);
        // Until the app is connected the button only shows "not connected"; it is pressed again then.
        app.waitFor("market", () -> {
            if (!(app.top() instanceof StickersTabActivity)) {
                store.performClick();
                app.settle(300);
            }
            return app.top() instanceof StickersTabActivity;
        });
        return waitForMarket();
    }

    // Reads each row's pack name in adapter order; every item must be a StickerListItem or the
    // cast fails. An empty list gives an empty result.
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((StickerListItem) list.getItemAtPosition(i)).getName());
        }
        return names;
    }

    // The name must be listed; its index in names(list) is the row tapped.
    private void openPack(String name) {
        ListView list = app.view(R.id.stickers_list_view);
        int position = names(list).indexOf(name);
        // Builds that row's view and passes the position as both position and id, as a tap on the
        // row would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        app.waitForScreen(StickerPreviewFragment.class);
        // The preview fills in after it opens, so the test waits until the title shows this pack.
        app.waitFor("pack details", () -> app.text(R.id.bucet_name).equals(name));
    }

    private void waitDownloaded() {
        // Compares against the string resource rather than a literal, so the check follows the
        // app's own text.
        app.waitFor("downloaded", () -> app.text(R.id.bucket_purchased_state).equals(app.string(R.string.downloaded_title)));
    }

    /** Buys the shown pack: the buy dialog's OK. */
    private void buy() {
        app.click(R.id.buy_stickers_button);
        app.waitFor("buy dialog", () -> app.dialog() != null);
        app.answer(app.dialog(), DialogInterface.BUTTON_NEGATIVE);
    }

    private void backToChat() {
        // Each round presses back on the top activity and lets the looper run, until the chat
        // activity is on top again.
        while (!(app.top() instanceof ConversationActivity)) {
            app.top().onBackPressed();
            app.settle(200);
        }
    }

    /** The packs of the chat's sticker panel, after its smileys, recent and built-in stickers. */
    private List<Integer> panelPacks() {
        TabPagerAdapter adapter = (TabPagerAdapter) ((ViewPager) app.view(R.id.pager)).getAdapter();
        List<Integer> packs = new ArrayList<>();
        // Pages 0 to 2 are the fixed pages named above; every later page's fragment carries its
        // pack id in the "id" argument, so the result is the pack ids in panel order.
        for (int i = 3; i < adapter.getCount(); i++) {
            packs.add(adapter.getItem(i).getArguments().getInt("id"));
        }
        return packs;
    }

    /** Shows the panel page and returns its view. */
    private View panelPage(int index) {
        // The chat's sticker panel has its own tab host; index 1 is the recent page and index 3
        // the first pack page.
        TabHost tabs = app.view(R.id.tabhost);
        tabs.setCurrentTab(index);
        app.settle(200);
        TabPagerAdapter adapter = (TabPagerAdapter) ((ViewPager) app.view(R.id.pager)).getAdapter();
        // A page's fragment gets its view only after the pager shows it, hence the wait.
        app.waitFor("panel page", () -> adapter.getItem(index).getView() != null);
        return adapter.getItem(index).getView();
    }

    private double balance() throws Exception {
        // Posts with an empty body and reads body.balance from the JSON reply as a double.
        return new ObjectMapper().readTree(app.post(myHttp, "/appServices/v2/getuserbalance", "")).get("body").get("balance").asDouble();
    }

    private String myPacks() throws Exception {
        // Returns the reply's body as JSON text, e.g. "[]" before any purchase and "[2002]" after
        // buying Cats.
        return new ObjectMapper().readTree(app.post(myHttp, "/appServices/v2/getmystickers", "")).get("body").toString();
    }

    private String tabTitle(int index) {
        // Reads the indicator text of one tab in the market's tab bar.
        TabWidget tabs = app.view(android.R.id.tabs);
        return ((TextView) tabs.getChildTabViewAt(index).findViewById(R.id.indicator_text)).getText().toString();
    }

    @Test
    public void marketTabsListTheServersPacksWithBanners() throws Exception {
        ListView list = openMarketFromMore();
        assertEquals(List.of("Featured", "Free", "Paid"), List.of(tabTitle(0), tabTitle(1), tabTitle(2)));
        // The first tab lists only Smiles and Cats, not the third pack.
        assertEquals(List.of("Smiles", "Cats"), names(list));
        app.waitFor("banner", () -> ((ViewFlipper) app.view(R.id.view_flipper)).getChildCount() == 1);
        // The banner's view id is the pack id it advertises.
        assertEquals(2002, ((ViewFlipper) app.view(R.id.view_flipper)).getChildAt(0).getId());
    }

    @Test
    public void freePackDownloadsAndItsStickersShowInTheChatPanel() {
        openChat();
        openMarket();
        openPack("Smiles");
        app.click(R.id.download_stickers_button);
        waitDownloaded();
        backToChat();
        // Only the downloaded free pack, 2001, appears after the three fixed pages.
        app.waitFor("pack in the panel", () -> panelPacks().equals(List.of(2001)));
        // Page 3 is the first pack page, here the one for 2001.
        ListView rows = (ListView) panelPage(3).findViewById(R.id.stickers_list_view);
        assertEquals(1, rows.getCount());
        FrameLayout row = (FrameLayout) rows.getAdapter().getView(0, null, rows).findViewById(R.id.sticker_frame_layout);
        // The single row's frame holds four child views.
        assertEquals(4, row.getChildCount());
    }

    @Test
    public void paidPackIsRefusedOnAShortBalanceAndBoughtWithEnough() throws Exception {
        openMarketFromMore();
        openPack("Cats");
        // The first attempt is made before any top-up, so the server refuses it.
        buy();
        app.waitFor("refusal", () -> app.dialog() != null
                && app.dialogText(app.dialog()).contains(app.string(R.string.not_enought_credit_for_buy_sticker)));
        // Closing the refusal leaves the user with no packs on the server.
        app.answer(app.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("[]", myPacks());

        // Tops up the balance so the second attempt can succeed.
        app.post(myHttp, "/appServices/v2/chargingCard", "card=PROMO-200200");
        double before = balance();
        buy();
        waitDownloaded();
        assertEquals("[2002]", myPacks());
        // Buying Cats lowered the balance read through the same session.
        assertTrue(balance() < before);
    }

    @Test
    public void recentStickersShowTheLastSent() {
        openChat();
        openMarket();
        openPack("Smiles");
        app.click(R.id.download_stickers_button);
        waitDownloaded();
        backToChat();
        app.waitFor("pack in the panel", () -> panelPacks().equals(List.of(2001)));
        ListView rows = (ListView) panelPage(3).findViewById(R.id.stickers_list_view);
        ViewGroup row = (ViewGroup) rows.getAdapter().getView(0, null, rows).findViewById(R.id.sticker_frame_layout);
        // Taps the third sticker of the pack's first row, which sends it to the peer.
        row.getChildAt(2).performClick();
        app.settle(200);
        String jid = peer + "@msg.chat.example";
        // Reads the first message stored for the peer's jid; its info names the pack id and
        // sticker as "2001_3".
        List<ZangiMessage> sent = NotificationEngine.getInstance2().getRegistrationService().getMessages(jid, 1, 0);
        assertEquals("2001_3", sent.get(0).getMsgInfo());

        // Panel page 1 is the recent page; its grid fills after the send, hence the wait.
        GridView recent = (GridView) panelPage(1).findViewById(R.id.recents_stickers_grid);
        app.waitFor("recent sticker", () -> recent.getCount() > 0);
        assertEquals("2001_3", ((RecentSticker) recent.getItemAtPosition(0)).getName());
    }

    @Test
    public void settingsReorderAndHidePacksAndTheChatPanelFollows() throws Exception {
        // The top-up comes first so buying Cats below does not hit the refusal.
        app.post(myHttp, "/appServices/v2/chargingCard", "card=PROMO-100500");
        openChat();
        openMarket();
        openPack("Smiles");
        app.click(R.id.download_stickers_button);
        waitDownloaded();
        // One back from Smiles' preview returns to the pack list so the next pack can be opened.
        app.top().onBackPressed();
        app.settle(200);
        openPack("Cats");
        buy();
        waitDownloaded();
        backToChat();
        // The panel lists packs in the order they were got: Smiles, then Cats.
        app.waitFor("packs in the panel", () -> panelPacks().equals(List.of(2001, 2002)));

        app.click(R.id.stickers_settings_button);
        app.waitFor("settings", () -> app.top() instanceof DragNDropListActivity);
        ListView list = app.view(android.R.id.list);
        assertEquals("Smiles", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.group_name)).getText().toString());
        // The list creates and sizes its row views only after measure and layout; 480 by 800 gives
        // it room for both rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Drags the first row by its move icon: pressed at the middle of row 0 and released at the
        // middle of row 1, e.g. y 50 then 150 for rows 100 high.
        int height = list.getChildAt(0).getHeight();
        float x = list.getChildAt(0).findViewById(R.id.move_icon).getWidth() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, height / 2f, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, height * 1.5f, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, height * 1.5f, 0));
        backToChat();
        // After the drag Cats comes first, and the panel follows that order.
        app.waitFor("panel reordered", () -> panelPacks().equals(List.of(2002, 2001)));

        app.click(R.id.stickers_settings_button);
        app.waitFor("settings", () -> app.top() instanceof DragNDropListActivity);
        ListView again = app.view(android.R.id.list);
        again.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        again.layout(0, 0, 480, 800);
        // Row 0 is now Cats; its shown-status toggle hides it, leaving only Smiles in the panel.
        again.getChildAt(0).findViewById(R.id.shown_status).performClick();
        backToChat();
        app.waitFor("hidden pack out of the panel", () -> panelPacks().equals(List.of(2001)));
    }
}
