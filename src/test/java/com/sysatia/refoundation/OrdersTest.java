/*
 * Exercises the order screens of event 102 under Robolectric against the test server from
 * AppTestBase. Each test logs in and fills Realm with the event's orders and tickets, either
 * through downloadOrders or by letting the app fetch them. It then builds an activity, clicks its
 * views, and checks Realm and the server's ticket records read through TicketRoutes.ticket. The
 * helpers downloadOrders, openOrder and row are static, and downloadOrders receives the test as an
 * argument, so none of them needs an OrdersTest instance.
 */
package com.sysatia.refoundation;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.re_check_in_app_2.R;

import app.participant.sync.Order;
import app.participant.sync.SyncDataParser;
import app.participant.sync.Ticket;

import io.realm.Realm;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.TicketRoutes;

/** Orders and tickets of event 102 (staff@example.org): open, list, search, view, toggle, sync. */
public class OrdersTest extends AppTestBase {

    /** Logs in and stores event 102's tickets and orders through the app's own parsers. */
    static void downloadOrders(AppTestBase test) throws Exception {
        // The login token goes into the /ticket request, and the single JSON answer feeds both
        // parsers below.
        String token = test.loginAs("staff@example.org", "staff-pass");
        JSONObject answer = test.post("/ticket", new JSONObject().put("token", token).put("event_year_id", 102));
        try (Realm realm = Realm.getDefaultInstance()) {
            // Tickets and orders are read from the same answer object and written into the same
            // Realm instance.
            Ticket.parseTickets(answer, realm);
            SyncDataParser.saveOrders(answer, realm);
            // The expected counts are this event's fixture, 5 tickets spread over 3 orders; with a
            // different fixture the condition is never met.
            waitFor(() -> realm.where(Ticket.class).count() == 5 && realm.where(Order.class).count() == 3);
        }
    }

    /**
     * Carries the same two extras the order list sends (eventID 102 and the order id), and setup()
     * brings the activity to the resumed state before it is returned.
     */
    static OrderInfoActivity openOrder(int orderId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderInfoActivity.class)
                .putExtra("eventID", 102).putExtra("orderID", orderId);
        return Robolectric.buildActivity(OrderInfoActivity.class, intent).setup().get();
    }

    /** The i-th row of a RecyclerView, laid out. */
    static View row(RecyclerView list, int i) {
        // A RecyclerView has no child views until it is measured and laid out, so it is forced
        // into an exact 1080x1920 box; rows below that height are not returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // getChildAt indexes laid-out children rather than adapter positions, so i matches the
        // item index only while the list is scrolled to the top.
        return list.getChildAt(i);
    }

    private OrdersListActivity openList() {
        Intent intent = new Intent(context, OrdersListActivity.class).putExtra("eventID", 102);
        return Robolectric.buildActivity(OrdersListActivity.class, intent).setup().get();
    }

    /**
     * Nothing is downloaded beforehand, so the 3 orders and 5 tickets found afterwards can only
     * have been stored by the menu button's own download.
     */
    @Test
    public void ordersButtonDownloadsOrdersOnFirstUse() throws Exception {
        loginAs("staff@example.org", "staff-pass");
        Intent intent = new Intent(context, EventMenuActivity.class).putExtra("eventID", 102);
        EventMenuActivity menu = Robolectric.buildActivity(EventMenuActivity.class, intent).setup().get();

        menu.findViewById(R.id.top_menu_btn).performClick();

        // waitForStart yields the started activity's intent, not a running activity, so only its
        // extras are checked.
        Intent list = waitForStart(OrdersListActivity.class);
        assertEquals(102, list.getIntExtra("eventID", 0));
        try (Realm realm = Realm.getDefaultInstance()) {
            assertEquals(3, realm.where(Order.class).equalTo("eventID", 102).count());
            assertEquals(5, realm.where(Ticket.class).equalTo("eventID", 102).count());
        }
    }

    @Test
    public void orderListShowsAndSearchesOrders() throws Exception {
        downloadOrders(this);
        OrdersListActivity activity = openList();
        RecyclerView list = activity.findViewById(R.id.ordersList);
        assertEquals(3, list.getAdapter().getItemCount());

        ((SearchView) activity.findViewById(R.id.search_view)).setQuery("BOB@example.org", false);

        assertEquals(1, list.getAdapter().getItemCount());
        View bob = row(list, 0);
        assertEquals("bob@example.org", ((TextView) bob.findViewById(R.id.order_name)).getText().toString());
        // Tapping the row's container, not its name, is what starts OrderInfoActivity with order
        // 8102.
        bob.findViewById(R.id.container_orders).performClick();
        Intent order = waitForStart(OrderInfoActivity.class);
        assertEquals(8102, order.getIntExtra("orderID", 0));
        assertEquals(102, order.getIntExtra("eventID", 0));
    }

    @Test
    public void orderScreenListsItsTickets() throws Exception {
        downloadOrders(this);
        RecyclerView list = openOrder(8102).findViewById(R.id.ticketList);

        // Order 8102 holds exactly two tickets, and they are checked in list order.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Weekend pass (once per day)", ((TextView) row(list, 0).findViewById(R.id.ticket_name)).getText().toString());
        assertEquals("Season pass", ((TextView) row(list, 1).findViewById(R.id.ticket_name)).getText().toString());
    }

    @Test
    public void checkInButtonTogglesTheTicketOnTheServer() throws Exception {
        downloadOrders(this);
        RecyclerView list = openOrder(8101).findViewById(R.id.ticketList);

        // The first row of order 8101 is ticket 8201, which is the ticket the server lookup below
        // uses.
        row(list, 0).findViewById(R.id.checkedIn_btn).performClick();

        waitFor(() -> TicketRoutes.ticket(server, 8201).optInt("checked_in") == 1);
        try (Realm realm = Realm.getDefaultInstance()) {
            assertEquals(1, realm.where(Ticket.class).equalTo("ticketId", 8201).findFirst().getCheckedIn());
        }
    }

    /**
     * No downloadOrders here, so Realm has no tickets for 8102 and only the refresh can bring in
     * its two.
     */
    @Test
    public void refreshOfAnOrderWithNoStoredTicketsFetchesThem() throws Exception {
        loginAs("staff@example.org", "staff-pass");

        openOrder(8102).refreshButton.performClick();

        try (Realm realm = Realm.getDefaultInstance()) {
            waitFor(() -> realm.where(Ticket.class).equalTo("orderID", 8102).count() == 2);
        }
    }

    @Test
    public void refreshSendsPendingScans() throws Exception {
        downloadOrders(this);
        // A scan that could not be sent (offline): checked in locally, sendStatus 0.
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                Ticket ticket = r.where(Ticket.class).equalTo("ticketId", 8203).findFirst();
                ticket.setCheckedIn(1);
                ticket.setScanDay(1012);
                ticket.setSyncStatus(0);
            });
        }

        // The pending scan is uploaded by the list screen's refresh button.
        openList().findViewById(R.id.refresh_btn).performClick();

        waitFor(() -> TicketRoutes.ticket(server, 8203).optInt("checked_in") == 1);
        // The scan day reaches the server unchanged: 1012 is set locally and 1012 is read back.
        assertEquals(1012, TicketRoutes.ticket(server, 8203).getInt("scan_day"));
        try (Realm realm = Realm.getDefaultInstance()) {
            waitFor(() -> realm.where(Ticket.class).equalTo("sendStatus", 0).count() == 0);
        }
    }
}
