// Stand-in for the app's check-in server: order and ticket endpoints (EventMenuActivity top_menu_btn,
// OrdersListActivity, OrderInfoActivity, CheckInClickListener, Ticket, CameraScannerActivity in
// "Orders" mode). Seed section "ticketing": {"orders": [...], "tickets": [...]}.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class TicketRoutes {

    /** One server instance's orders and tickets (made in register), keyed by their ids. */
    private static final class State {
        final Map<Integer, JSONObject> orders = new LinkedHashMap<>();
        final Map<Integer, JSONObject> tickets = new LinkedHashMap<>();
        final Map<Integer, byte[]> photos = new LinkedHashMap<>();
    }

    private static final Map<CheckInServer, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    private TicketRoutes() {
    }

    static void register(CheckInServer server) {
        State state = new State();
        try {
            JSONObject seed = server.store().seed().optJSONObject("ticketing");
            JSONArray o = seed == null ? null : seed.optJSONArray("orders");
            for (int i = 0; o != null && i < o.length(); i++) {
                state.orders.put(o.getJSONObject(i).getInt("order_id"), new JSONObject(o.getJSONObject(i).toString()));
            }
            JSONArray t = seed == null ? null : seed.optJSONArray("tickets");
            for (int i = 0; t != null && i < t.length(); i++) {
                state.tickets.put(t.getJSONObject(i).getInt("ticket_id"), new JSONObject(t.getJSONObject(i).toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException("bad ticketing seed: " + e.getMessage(), e);
        }
        STATES.put(server, state);
        server.post("/ticket", ex -> list(ex, state));
        server.post("/ticket/sync", ex -> sync(ex, state));
        server.post("/ticket/get-ticket", ex -> getTicket(ex, state));
        server.post("/ticket/overwrite-scan", ex -> overwriteScan(ex, state));
        server.post("/ticket/scan-ticket", ex -> scanTicket(ex, state));
        server.post("/ticket/upload-photo", ex -> uploadPhoto(ex, state));
        server.post("/ticket/print-receipt", ex -> printReceipt(ex, state));
        server.route("GET", "/ticket/photo", ex -> photo(ex, state));
    }

    // Read-only accessors for tests

    /** A copy of the server's ticket with this id (the fields the app parses), or null. */
    public static JSONObject ticket(CheckInServer server, int ticketId) {
        State state = STATES.get(server);
        synchronized (state) {
            JSONObject t = state.tickets.get(ticketId);
            try {
                return t == null ? null : new JSONObject(t.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The photo bytes uploaded for this ticket, or null. */
    public static byte[] photo(CheckInServer server, int ticketId) {
        State state = STATES.get(server);
        synchronized (state) {
            return state.photos.get(ticketId);
        }
    }

    // Endpoints

    /** {token, event_year_id} -> {tickets, orders} of that event (arrays may be empty). */
    static void list(Exchange ex, State state) throws Exception {
        JSONObject body = ex.body();
        ex.requireToken(body);
        synchronized (state) {
            ex.json(200, eventReply(state, body.optInt("event_year_id", -1)));
        }
    }

    /**
     * {token, event_year_id, jobs?: [{ticket_id, check_in_status, last_scan_date, ticket_is_valid,
     * ticket_number_of_scans, ticket_last_scan_timestamp}]} -> stores the pending scans, then
     * answers {tickets, orders} of the event.
     */
    static void sync(Exchange ex, State state) throws Exception {
        JSONObject body = ex.body();
        ex.requireToken(body);
        synchronized (state) {
            JSONArray jobs = body.optJSONArray("jobs");
            for (int i = 0; jobs != null && i < jobs.length(); i++) {
                JSONObject job = jobs.optJSONObject(i);
                JSONObject t = job == null ? null : state.tickets.get(job.optInt("ticket_id", -1));
                if (t != null) {
                    apply(t, job);
                }
            }
            ex.json(200, eventReply(state, body.optInt("event_year_id", -1)));
        }
    }

    /** {token, id (ticket hash), event_year_id} -> {tickets: [it], orders: [its order]}; unknown -> 404. */
    static void getTicket(Exchange ex, State state) throws Exception {
        JSONObject body = ex.body();
        ex.requireToken(body);
        synchronized (state) {
            JSONObject t = byHash(state, body.optString("id", ""));
            if (t == null || t.getInt("event_year_id") != body.optInt("event_year_id", -1)) {
                throw new Exchange.HttpError(404);
            }
            ex.json(200, ticketReply(state, t));
        }
    }

    /** {token, event_year_id, ticket_id, check_in_status} -> sets the check-in; {}; unknown -> 404. */
    static void overwriteScan(Exchange ex, State state) throws Exception {
        JSONObject body = ex.body();
        ex.requireToken(body);
        synchronized (state) {
            JSONObject t = state.tickets.get(body.optInt("ticket_id", -1));
            if (t == null) {
                throw new Exchange.HttpError(404);
            }
            t.put("checked_in", body.optInt("check_in_status", t.getInt("checked_in")));
            ex.json(200, new JSONObject());
        }
    }

    /**
     * {token, event_year_id, ticket_id, check_in_status, last_scan_date, ticket_type,
     * ticket_is_valid, ticket_number_of_scans, ticket_last_scan_timestamp} -> empty body, 210 when
     * the ticket is now checked in, 211 when checked out (the app reads the code of its
     * ParseError). Unknown ticket -> 400 ("not found"). A single-use ticket already used, or a
     * once-per-day ticket already scanned that day -> 404 ("previously used").
     */
    static void scanTicket(Exchange ex, State state) throws Exception {
        JSONObject body = ex.body();
        ex.requireToken(body);
        synchronized (state) {
            JSONObject t = state.tickets.get(body.optInt("ticket_id", -1));
            if (t == null) {
                throw new Exchange.HttpError(400);
            }
            int type = t.getInt("scan_type");
            if ((type == 2 && t.getInt("valid") != 1)
                    || (type == 3 && t.getInt("scan_day") != 0 && t.getInt("scan_day") == body.optInt("last_scan_date", 0))) {
                throw new Exchange.HttpError(404);
            }
            apply(t, body);
            ex.empty(t.getInt("checked_in") == 1 ? 210 : 211);
        }
    }

    /**
     * {token, event_year_id, qrID (ticket hash), photo_base64} -> keeps the JPEG, sets the ticket's
     * photo_url, answers {tickets: [it], orders: [its order]}; unknown ticket -> 404, no photo -> 400.
     */
    static void uploadPhoto(Exchange ex, State state) throws Exception {
        JSONObject body = ex.body();
        ex.requireToken(body);
        synchronized (state) {
            JSONObject t = byHash(state, body.optString("qrID", ""));
            if (t == null) {
                throw new Exchange.HttpError(404);
            }
            byte[] photo;
            try {
                photo = Base64.getMimeDecoder().decode(body.optString("photo_base64", ""));
            } catch (IllegalArgumentException e) {
                throw new Exchange.HttpError(400);
            }
            if (photo.length == 0) {
                throw new Exchange.HttpError(400);
            }
            state.photos.put(t.getInt("ticket_id"), photo);
            t.put("photo_url", "/ticket/photo?ticket_id=" + t.getInt("ticket_id"));
            ex.json(200, ticketReply(state, t));
        }
    }

    /** GET ?ticket_id=N&token=T -> the JPEG uploaded for that ticket; none -> 404. */
    static void photo(Exchange ex, State state) throws Exception {
        JSONObject params = new JSONObject().put("token", ex.param("token")).put("ticket_id", ex.param("ticket_id"));
        ex.requireToken(params);
        byte[] photo;
        synchronized (state) {
            photo = state.photos.get(params.optInt("ticket_id", -1));
        }
        if (photo == null) {
            throw new Exchange.HttpError(404);
        }
        ex.jpeg(200, photo);
    }

    /**
     * {token, event_year_id, order_id} -> {tickets: [{item_data, qr_data}]}, one per ticket of the
     * order; an order without tickets -> 200 with an empty body ("No tickets found").
     */
    static void printReceipt(Exchange ex, State state) throws Exception {
        JSONObject body = ex.body();
        ex.requireToken(body);
        synchronized (state) {
            int orderId = body.optInt("order_id", -1);
            JSONArray lines = new JSONArray();
            for (JSONObject t : state.tickets.values()) {
                if (t.getInt("order_id") == orderId) {
                    lines.put(new JSONObject()
                            .put("item_data", t.getString("ticket_information") + "\n" + t.getString("ticket_price"))
                            .put("qr_data", t.getString("ticket_hash")));
                }
            }
            if (lines.length() == 0) {
                ex.empty(200);
                return;
            }
            ex.json(200, new JSONObject().put("tickets", lines));
        }
    }

    // Helpers

    /** Copies a scan's fields (sync job or scan-ticket body) onto the stored ticket. */
    private static void apply(JSONObject t, JSONObject scan) throws JSONException {
        t.put("checked_in", scan.optInt("check_in_status", t.getInt("checked_in")));
        t.put("valid", scan.optInt("ticket_is_valid", t.getInt("valid")));
        t.put("scan_day", scan.optInt("last_scan_date", t.getInt("scan_day")));
        t.put("number_of_scans", scan.optInt("ticket_number_of_scans", t.optInt("number_of_scans", 0)));
        t.put("last_scan_timestamp", scan.optInt("ticket_last_scan_timestamp", t.optInt("last_scan_timestamp", 0)));
    }

    private static JSONObject byHash(State state, String hash) {
        for (JSONObject t : state.tickets.values()) {
            if (t.optString("ticket_hash").equals(hash)) {
                return t;
            }
        }
        return null;
    }

    private static JSONObject eventReply(State state, int eventId) throws JSONException {
        JSONArray tickets = new JSONArray();
        for (JSONObject t : state.tickets.values()) {
            if (t.getInt("event_year_id") == eventId) {
                tickets.put(new JSONObject(t.toString()));
            }
        }
        JSONArray orders = new JSONArray();
        for (JSONObject o : state.orders.values()) {
            if (o.getInt("event_year_id") == eventId) {
                orders.put(new JSONObject(o.toString()));
            }
        }
        return new JSONObject().put("tickets", tickets).put("orders", orders);
    }

    private static JSONObject ticketReply(State state, JSONObject t) throws JSONException {
        List<JSONObject> orders = new ArrayList<>();
        JSONObject order = state.orders.get(t.getInt("order_id"));
        if (order != null) {
            orders.add(new JSONObject(order.toString()));
        }
        return new JSONObject().put("tickets", new JSONArray().put(new JSONObject(t.toString())))
                .put("orders", new JSONArray(orders));
    }
}
