/*
 * Helpers that drive the app's activities under Robolectric, plus tests of the time-slot list, the
 * native POS and its checkout against the test server. Each helper builds an activity from the
 * intent the previous screen started, lays RecyclerViews out by hand so their rows exist, and
 * simulates taps; PosPaymentTest reuses them. Navigation runs in a fixed order: openTimes logs in
 * and opens the slot list, openPos taps slot 0 and waits for an open order, pick and add fill the
 * cart, and checkout returns the payment WebView. Stock, order id and login token are read back
 * from the default Realm. Server-side stock and orders are set and inspected through PosRoutes.
 */
package com.sysatia.refoundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.re_check_in_app_2.R;

import app.checkin.scan.PaypalWebBridge;
import app.participant.sync.EventTime;
import app.participant.sync.Merchandise;
import app.participant.sync.User;

import io.realm.Realm;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.PosRoutes;

/** Time slots, the native POS (cart, order, checkout) and leaving the POS. */
public class PosTest extends AppTestBase {

    static <T extends Activity> T build(Class<T> type, Intent intent) {
        // setup() creates, starts and resumes the activity. The following wait lets queued
        // main-looper work run, so views filled by posted tasks are ready before the caller reads
        // them.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        waitFor(() -> true);
        return activity;
    }

    static RecyclerView list(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        // Robolectric does not lay views out by itself. Measuring and laying out at 1000 by 2000
        // pixels makes the RecyclerView bind holders for the rows that fit.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    static void tap(RecyclerView list, int position) {
        // The layout is repeated because the adapter may have changed since list() ran. A position
        // outside the laid-out rows has no holder, and the next line would then throw a
        // NullPointerException.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Lets the click's posted work run, so a started activity or an opened dialog is visible
        // to the caller.
        waitFor(() -> true);
    }

    /** Logs in, opens event 101's menu and its POS button (location permission given or not). */
    static EventTimesListActivity openTimes(AppTestBase test, boolean location) throws Exception {
        // Only fine location is granted. With false no permission is granted, which
        // posWithoutLocationPermissionAsksForIt and the reader permission test rely on.
        if (location) {
            shadowOf((Application) test.context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        test.loginAs("lead@example.org", "lead-pass");
        // The menu is built for event 101; posButtonDownloadsTheTimeSlotsAndOpensThem expects the
        // slot list to carry that id.
        EventMenuActivity menu = build(EventMenuActivity.class, new Intent(test.context, EventMenuActivity.class).putExtra("eventID", 101));
        menu.findViewById(R.id.pos_menu_btn).performClick();
        // The POS button starts the slot list, whose intent waitForStart returns for build.
        return build(EventTimesListActivity.class, test.waitForStart(EventTimesListActivity.class));
    }

    /** Taps the merchandise slot and waits until the POS has its order open. */
    static NativePOSActivity openPos(AppTestBase test) throws Exception {
        // Always grants location before the slot list opens.
        return openPos(test, openTimes(test, true));
    }

    static NativePOSActivity openPos(AppTestBase test, EventTimesListActivity times) throws Exception {
        // Position 0 is the merchandise slot, which starts the native POS.
        tap(list(times, R.id.time_list), 0);
        NativePOSActivity pos = build(NativePOSActivity.class, test.waitForStart(NativePOSActivity.class));
        // The cart button is polled until enabled; startingThePosOpensAnOrder pairs the enabled
        // button with the open order 9001.
        waitFor(() -> pos.cartFab.isEnabled());
        return pos;
    }

    /** Taps an item tile, picks an option from the menu and a count with the picker's "+". */
    static void pick(NativePOSActivity pos, int tile, int option, int count) {
        tap(list(pos, R.id.items_list), tile);
        AutoCompleteTextView menu = pos.itemDialog.findViewById(R.id.dialog_option_menu_auto);
        // Calls the option menu's click listener directly, with position and id both set to option
        // and null for both view arguments.
        menu.getOnItemClickListener().onItemClick(null, null, option, option);
        // The picker starts at 1, so count 3 clicks child 2 (the "+") twice and count 1 clicks
        // nothing. itemsAreAddedToTheCartAndRemoved gets 4 items from counts 3 and 1.
        for (int i = 1; i < count; i++) {
            ((ViewGroup) pos.numberPicker).getChildAt(2).performClick();
        }
    }

    static void add(NativePOSActivity pos, int tile, int option, int count) {
        pick(pos, tile, option, count);
        // The add button puts the picked option and count into the cart.
        pos.dialogAddButton.performClick();
    }

    /** Opens the cart and checks out; returns the payment dialog's WebView. */
    static WebView checkout(NativePOSActivity pos) {
        pos.cartFab.performClick();
        pos.cartCheckoutButton.performClick();
        // The payment dialog can appear after the click has returned, so this polls the latest
        // dialog for the wrapper_iframe view.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.wrapper_iframe) != null);
        return ShadowDialog.getLatestDialog().findViewById(R.id.wrapper_iframe);
    }

    /** Presses a button of the dialog shown last (its click arrives through the main looper). */
    static void press(int button) {
        latestDialog().getButton(button).performClick();
        waitFor(() -> true);
    }

    static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The content type must match exactly, charset included, or the helper fails before the
        // body is read.
        assertEquals("text/html; charset=utf-8", connection.getContentType());
        // Reads the whole body and decodes it as UTF-8.
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static int localStock(int itemId, String optionKey) {
        try (Realm realm = Realm.getDefaultInstance()) {
            // Finds the first Merchandise with this itemId and the option under the string key,
            // for example item 401 and key "11". A missing item or key throws a
            // NullPointerException. The Realm closes when the try block ends.
            return realm.where(Merchandise.class).equalTo("itemId", itemId).findFirst().getOptions().get(optionKey).getTotal();
        }
    }

    private static int orderId() {
        try (Realm realm = Realm.getDefaultInstance()) {
            // The User's status field holds the open order's id, which is 9001 after the POS first
            // opens.
            return realm.where(User.class).findFirst().getStatus();
        }
    }

    @Test
    public void posButtonDownloadsTheTimeSlotsAndOpensThem() throws Exception {
        EventTimesListActivity times = openTimes(this, true);

        assertEquals(101, times.eventId);
        // Event 101 has three slots on the server.
        assertEquals(3, list(times, R.id.time_list).getAdapter().getItemCount());
        try (Realm realm = Realm.getDefaultInstance()) {
            // Slot 301 is stored locally under the name the server sent.
            assertEquals("Merchandise stand", realm.where(EventTime.class).equalTo("timeID", 301).findFirst().getName());
        }
    }

    @Test
    public void timeSlotsAreSearchedAndRefreshed() throws Exception {
        EventTimesListActivity times = openTimes(this, true);
        try (Realm realm = Realm.getDefaultInstance()) {
            // another event's slot, which this event's list leaves out
            realm.executeTransaction(r -> {
                EventTime other = new EventTime();
                other.setId(399);
                other.setEventYearId(102);
                other.setName("Pasta lunch");
                r.copyToRealmOrUpdate(other);
            });
        }

        ((SearchView) times.findViewById(R.id.search_view)).setQuery("PASTA", false);
        // The upper-case query still matches one slot, so the search ignores case. Slot 399 of
        // event 102 is not counted.
        assertEquals(1, list(times, R.id.time_list).getAdapter().getItemCount());
        ((SearchView) times.findViewById(R.id.search_view)).setQuery("", false);
        // A fourth slot is added on the server only. The list shows it after refresh downloads the
        // slots again, which also proves the cleared query left the list unfiltered.
        PosRoutes.addTimeSlot(server, 304, 101, "Sunday brunch", 3);

        times.refreshButton.performClick();
        // The download finishes later, so the count is polled until it reaches 4.
        waitFor(() -> list(times, R.id.time_list).getAdapter().getItemCount() == 4);
    }

    @Test
    public void merchandiseSlotDownloadsTheItemsAndOpensTheNativePos() throws Exception {
        tap(list(openTimes(this, true), R.id.time_list), 0);

        Intent intent = waitForStart(NativePOSActivity.class);
        // The event id reaches the POS as the eventID extra.
        assertEquals(101, intent.getIntExtra("eventID", 0));
        NativePOSActivity pos = build(NativePOSActivity.class, intent);
        assertEquals(2, list(pos, R.id.items_list).getAdapter().getItemCount());
        // Item 401's option "11" is stored with 5 in stock, the number the dialog later shows as
        // "5 available".
        assertEquals(5, localStock(401, "11"));
    }

    @Test
    public void otherSlotsOpenTheWebPosPageWithTheBridge() throws Exception {
        EventTimesListActivity times = openTimes(this, true);
        // Both URLs below are expected to carry the stored login token as mt.
        String token = loginToken();

        tap(list(times, R.id.time_list), 2);
        IFrameActivity purchase = build(IFrameActivity.class, waitForStart(IFrameActivity.class));
        String url = shadowOf(purchase.webView).getLastLoadedUrl();
        // Slot 2 loads the purchase page with a v=1 parameter, which the register URL below lacks.
        assertEquals(context.getString(R.string.iframeURL) + "purchase/index/303?mt=" + token + "&v=1", url);
        assertTrue(shadowOf(purchase.webView).getJavascriptInterface("bridge") instanceof PaypalWebBridge);
        // The page is fetched from the test server to check that it offers the ticket and calls
        // bridge.beginTransaction.
        String page = get(url);
        assertTrue(page.contains("Pasta party tickets") && page.contains("bridge.beginTransaction"));

        // Slot 1 opens the register page keyed by event 101 rather than by a slot id.
        tap(list(times, R.id.time_list), 1);
        IFrameActivity register = build(IFrameActivity.class, waitForStart(IFrameActivity.class));
        assertEquals(context.getString(R.string.iframeURL) + "register/index/101?mt=" + token, shadowOf(register.webView).getLastLoadedUrl());
        assertTrue(get(shadowOf(register.webView).getLastLoadedUrl()).contains("Register: Spring Fun Run 2024"));
    }

    static String loginToken() {
        try (Realm realm = Realm.getDefaultInstance()) {
            return realm.where(User.class).findFirst().getToken();
        }
    }

    @Test
    public void itemsAreAddedToTheCartAndRemoved() throws Exception {
        NativePOSActivity pos = openPos(this);

        pick(pos, 0, 0, 3);
        // Tile 0's option 0 is item 401 option 11, so the dialog shows its local stock of 5.
        assertEquals("5 available", pos.dialogLimitValue.getText().toString());
        pos.dialogAddButton.performClick();
        add(pos, 1, 0, 1);
        // 3 from the first tile plus 1 from the second make 4.
        assertEquals("4 Items", pos.cartFab.getText().toString());

        pos.cartFab.performClick();
        RecyclerView cart = pos.cartItemsView;
        // Lays the cart list out and taps row 0, so its holder exists before its delete button is
        // clicked.
        tap(cart, 0);
        cart.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete_item_btn).performClick();

        assertEquals(1, pos.cartItems.size());
        // Row 0 is the first item added, so only the water bottle from tile 1 remains and the
        // labels switch to the singular.
        assertEquals("Water bottle - Blue", pos.cartItems.get(0).title);
        assertEquals("1 Item", pos.cartFab.getText().toString());
        assertEquals("1 Item in your cart", pos.cartOrderInfo.getText().toString());
    }

    @Test
    public void refreshButtonDownloadsTheItemsAgain() throws Exception {
        NativePOSActivity pos = openPos(this);
        // Sells 2 of item 401 option 11 on the server, so its stock drops from 5 to 3 without the
        // app knowing.
        PosRoutes.sellElsewhere(server, 401, 11, 2);

        pos.refreshButton.performClick();
        // Refresh asks first; the items are downloaded again only after OK.
        press(DialogInterface.BUTTON_POSITIVE);

        // The local stock follows the server's 3 once the download ends.
        waitFor(() -> localStock(401, "11") == 3);
        assertEquals("Item's list has been updated", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startingThePosOpensAnOrder() throws Exception {
        NativePOSActivity pos = openPos(this);

        assertEquals(9001, orderId());
        // Opening the POS created exactly one order on the server.
        assertEquals(1, PosRoutes.orderIds(server).size());
        assertTrue(pos.cartFab.isEnabled());
    }

    @Test
    public void checkoutHoldsTheStockAndOpensThePaymentPage() throws Exception {
        NativePOSActivity pos = openPos(this);
        // Puts 2 of item 401 option 11 (tile 0, option 0) into the cart.
        add(pos, 0, 0, 2);

        WebView payment = checkout(pos);

        String url = shadowOf(payment).getLastLoadedUrl();
        assertEquals(context.getString(R.string.iframeURL) + "checkout/9001?mt=" + loginToken(), url);
        assertTrue(shadowOf(payment).getJavascriptInterface("bridge") instanceof PaypalWebBridge);
        // Checkout holds the cart's 2 units on the server, so 5 becomes 3 before payment.
        assertEquals(3, PosRoutes.stock(server, 401, 11));
        String page = get(url);
        // The payment page lists the cart line and its total.
        assertTrue(page.contains("Event T-shirt - Small x2") && page.contains("Total: 40.00 USD"));
    }

    @Test
    public void oversoldCartIsRefreshedAndEmptied() throws Exception {
        NativePOSActivity pos = openPos(this);
        add(pos, 1, 0, 2);
        // One unit of item 402 option 21 is sold on the server after the cart took 2, so checkout
        // finds the cart oversold.
        PosRoutes.sellElsewhere(server, 402, 21, 1);

        pos.cartFab.performClick();
        pos.cartCheckoutButton.performClick();
        // Checkout brings the local stock to the server's figure of 1 before showing the message.
        waitFor(() -> localStock(402, "21") == 1);
        TextView message = latestDialog().findViewById(android.R.id.message);
        assertEquals("Some of the items in your cart were oversold. Please try again.", message.getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals(0, pos.cartItems.size());
        assertFalse(pos.cartDialog.isShowing());
        // The failed checkout held nothing, so the server stock stays at 1.
        assertEquals(1, PosRoutes.stock(server, 402, 21));
    }

    @Test
    public void refusedCheckoutLeavesOnlyTheErrorOverTheCart() throws Exception {
        NativePOSActivity pos = openPos(this);
        add(pos, 0, 0, 1);
        // Logging the token out on the server makes this session's checkout request fail.
        post("/logout/user", new JSONObject().put("token", loginToken()));

        pos.cartFab.performClick();
        pos.cartCheckoutButton.performClick();
        // Polls because the error dialog appears after the failed request. The loading dialog must
        // be gone by then.
        waitFor(() -> {
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            return message != null && message.getText().toString().contains("Please go back to the cart and try again.");
        });
        assertFalse(pos.progressDialog.isShowing());
        press(DialogInterface.BUTTON_POSITIVE);

        // After OK the cart dialog is still open, so the order can be tried again.
        assertTrue(pos.cartDialog.isShowing());
    }

    @Test
    public void staleOrderIsReplacedAndTheCartSubmittedAgain() throws Exception {
        EventTimesListActivity times = openTimes(this, true);
        try (Realm realm = Realm.getDefaultInstance()) {
            // the order of an earlier session, which this server does not know
            realm.executeTransaction(r -> r.where(User.class).findFirst().setStatus(4242));
        }
        // Reuses the slot list already open, so the stored id 4242 is in place when the POS
        // starts.
        NativePOSActivity pos = openPos(this, times);
        // The POS opens without creating an order on the server and keeps 4242 as its order.
        assertEquals(0, PosRoutes.orderIds(server).size());
        add(pos, 0, 2, 1);

        // Checkout meets an order the server does not know. The app opens order 9001 and submits
        // the cart again, so both the stored id and the URL move to 9001.
        WebView payment = checkout(pos);

        assertEquals(9001, orderId());
        assertTrue(shadowOf(payment).getLastLoadedUrl().contains("/iframe/checkout/9001?"));
    }

    @Test
    public void emptyCartIsNotCheckedOut() throws Exception {
        NativePOSActivity pos = openPos(this);

        pos.cartFab.performClick();
        pos.cartCheckoutButton.performClick();

        // The toast is checked at once, before any request could run.
        assertEquals("Please add Items to your cart", ShadowToast.getTextOfLatestToast());
        waitFor(() -> true);
        // After the wait lets pending work run, the request log must show no create_cart call.
        assertFalse(server.requestLog().stream().anyMatch(line -> line.contains("create_cart")));
    }

    @Test
    public void soldOutOptionIsNotAdded() throws Exception {
        NativePOSActivity pos = openPos(this);

        pick(pos, 0, 1, 1);
        // Tile 0's option 1 has no stock, so the limit reads "Sold out".
        assertEquals("Sold out", pos.dialogLimitValue.getText().toString());
        pos.dialogAddButton.performClick();

        assertEquals("The item is sold out", ShadowToast.getTextOfLatestToast());
        // The add is refused with a toast and the cart stays empty.
        assertEquals(0, pos.cartItems.size());
    }

    @Test
    public void leavingThePosAsksFirst() throws Exception {
        NativePOSActivity pos = openPos(this);

        // The system back press and the back button both ask before leaving; the negative answer
        // keeps the POS open.
        pos.getOnBackPressedDispatcher().onBackPressed();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(pos.isFinishing());
        pos.backButton.performClick();
        press(DialogInterface.BUTTON_POSITIVE);

        assertTrue(pos.isFinishing());
    }

    @Test
    public void posWithoutLocationPermissionAsksForIt() throws Exception {
        tap(list(openTimes(this, false), R.id.time_list), 0);
        NativePOSActivity pos = build(NativePOSActivity.class, waitForStart(NativePOSActivity.class));

        Dialog dialog = latestDialog();
        // Without the location permission, the POS shows an explanation dialog first.
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("Point of Sale requires"));
        press(DialogInterface.BUTTON_POSITIVE);

        // OK on that dialog requests fine location as the first permission.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(pos).getLastRequestedPermission().requestedPermissions[0]);
    }
}
