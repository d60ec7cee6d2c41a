// Stand-in for the app's check-in server: point-of-sale endpoints and pages (EventMenuActivity
// pos_menu_btn, EventTimesListActivity, TimesAdapter, NativePOSActivity, IFrameActivity) and the
// web POS pages that drive the app's PaypalWebBridge ("bridge"). Seed section "pos":
// {"event_times": [...], "merchandise": [...]}.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;


public final class PosRoutes {

    /** An order opened by create_order; cart maps "itemId/optionId" to the count it holds. */
    private static final class Order {
        final int id;
        final int eventId;
        final Map<String, Integer> cart = new LinkedHashMap<>();

        Order(int id, int eventId) {
            this.id = id;
            this.eventId = eventId;
        }
    }

    /** One server instance's time slots, items (option_total: stock left, -1 unlimited) and orders. */
    private static final class State {
        final Map<Integer, JSONObject> times = new LinkedHashMap<>();
        final Map<Integer, JSONObject> items = new LinkedHashMap<>();
        final Map<Integer, Order> orders = new LinkedHashMap<>();
        int nextOrderId = 9001;
    }

    private static final Map<CheckInServer, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    private PosRoutes() {
    }

    static void register(CheckInServer server) {
        State state = new State();
        try {
            JSONObject seed = server.store().seed().optJSONObject("pos");
            JSONArray t = seed == null ? null : seed.optJSONArray("event_times");
            for (int i = 0; t != null && i < t.length(); i++) {
                JSONObject time = new JSONObject(t.getJSONObject(i).toString());
                state.times.put(time.getInt("id"), time);
                server.route("GET", "/iframe/purchase/index/" + time.getInt("id"), ex -> purchasePage(ex, time));
            }
            JSONArray m = seed == null ? null : seed.optJSONArray("merchandise");
            for (int i = 0; m != null && i < m.length(); i++) {
                state.items.put(m.getJSONObject(i).getInt("item_id"), new JSONObject(m.getJSONObject(i).toString()));
            }
            JSONArray events = server.store().seed().getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                Store.Event event = server.store().event(events.getJSONObject(i).getInt("event_year_id"));
                server.route("GET", "/iframe/register/index/" + event.id(), ex -> registerPage(ex, event));
            }
        } catch (JSONException e) {
            throw new IllegalStateException("bad pos seed: " + e.getMessage(), e);
        }
        STATES.put(server, state);
        server.post("/ticket/get-event-times", ex -> eventTimes(ex, state));
        server.post("/merchandise", ex -> merchandise(ex, state));
        server.post("/merchandise/create_order", ex -> createOrder(ex, state, server));
        server.post("/merchandise/create_cart", ex -> createCart(ex, state));
    }

    // Accessors for tests

    /** The stock left of an item's option (-1: unlimited). */
    public static int stock(CheckInServer server, int itemId, int optionId) throws JSONException {
        State state = STATES.get(server);
        synchronized (state) {
            return option(state.items.get(itemId), optionId).optInt("option_total");
        }
    }

    /** The ids of the orders opened so far, oldest first. */
    public static java.util.List<Integer> orderIds(CheckInServer server) {
        State state = STATES.get(server);
        synchronized (state) {
            return new java.util.ArrayList<>(state.orders.keySet());
        }
    }

    /** Sells stock of an option elsewhere (another till), as happens between a download and a checkout. */
    public static void sellElsewhere(CheckInServer server, int itemId, int optionId, int count) throws JSONException {
        State state = STATES.get(server);
        synchronized (state) {
            JSONObject option = option(state.items.get(itemId), optionId);
            option.put("option_total", Math.max(0, option.getInt("option_total") - count));
        }
    }

    /** The organiser adds a time slot on the server (its purchase page is served too). */
    public static void addTimeSlot(CheckInServer server, int id, int eventId, String name, int mode) throws JSONException {
        State state = STATES.get(server);
        JSONObject time = new JSONObject().put("id", id).put("event_year_id", eventId).put("name", name)
                .put("event_mode", mode).put("ticket_price", "10.00");
        synchronized (state) {
            state.times.put(id, time);
        }
        server.route("GET", "/iframe/purchase/index/" + id, ex -> purchasePage(ex, time));
    }

    // Endpoints

    /**
     * {token, event_year_id} -> {event_times: [{name, id, event_year_id, event_mode}]}; none -> 200
     * with an empty body (the app's ParseError: "No event times found.").
     */
    static void eventTimes(Exchange ex, State state) throws Exception {
        JSONObject body = ex.body();
        ex.requireToken(body);
        int eventId = body.optInt("event_year_id", -1);
        JSONArray list = new JSONArray();
        synchronized (state) {
            for (JSONObject t : state.times.values()) {
                if (t.getInt("event_year_id") == eventId) {
                    list.put(new JSONObject().put("name", t.getString("name")).put("id", t.getInt("id"))
                            .put("event_year_id", eventId).put("event_mode", t.getInt("event_mode")));
                }
            }
        }
        if (list.length() == 0) {
            ex.empty(200);
            return;
        }
        ex.json(200, new JSONObject().put("event_times", list));
    }

    /**
     * {token, event_year_id} -> {merchandise: [{item_id, event_year_id, item_description,
     * item_photo, item_price, options: [{option_id, option_description, option_total}]}]}; none ->
     * 200 with an empty body (ParseError: "No Items found.").
     */
    static void merchandise(Exchange ex, State state) throws Exception {
        JSONObject body = ex.body();
        ex.requireToken(body);
        JSONObject reply = merchandiseOf(state, body.optInt("event_year_id", -1));
        if (reply.getJSONArray("merchandise").length() == 0) {
            ex.empty(200);
            return;
        }
        ex.json(200, reply);
    }

    /** {token, event_year_id} -> {order_id} of a new open order (its checkout page is served too). */
    static void createOrder(Exchange ex, State state, CheckInServer server) throws Exception {
        JSONObject body = ex.body();
        ex.requireToken(body);
        Order order;
        synchronized (state) {
            order = new Order(state.nextOrderId++, body.optInt("event_year_id", -1));
            state.orders.put(order.id, order);
        }
        server.route("GET", "/iframe/checkout/" + order.id, page -> checkoutPage(page, state, order));
        ex.json(200, new JSONObject().put("order_id", order.id));
    }

    /**
     * {token, event_year_id, order_id, cart: [{item_id, option_id, option_count}]} -> the order's
     * cart is replaced and its stock held: 200 {url} of the order's checkout page. An order this
     * server has not opened for the event (stale) -> 400 (ClientError: the app opens a new order and
     * submits again). A line above the stock left -> 202 with the event's {merchandise} as it now
     * is (the app stores it and says the cart was oversold), and the order holds nothing.
     */
    static void createCart(Exchange ex, State state) throws Exception {
        JSONObject body = ex.body();
        Store.Token token = ex.requireToken(body);
        synchronized (state) {
            Order order = state.orders.get(body.optInt("order_id", -1));
            if (order == null || order.eventId != body.optInt("event_year_id", -1)) {
                throw new Exchange.HttpError(400);
            }
            release(state, order);
            JSONArray cart = body.optJSONArray("cart");
            Map<String, Integer> wanted = new LinkedHashMap<>();
            for (int i = 0; cart != null && i < cart.length(); i++) {
                JSONObject line = cart.getJSONObject(i);
                JSONObject option = option(state.items.get(line.optInt("item_id")), line.optInt("option_id"));
                if (option == null || line.optInt("option_count") < 1) {
                    throw new Exchange.HttpError(400);
                }
                wanted.merge(line.getInt("item_id") + "/" + line.getInt("option_id"), line.getInt("option_count"), Integer::sum);
            }
            for (Map.Entry<String, Integer> line : wanted.entrySet()) {
                int total = optionOf(state, line.getKey()).getInt("option_total");
                if (total != -1 && total < line.getValue()) {
                    ex.json(202, merchandiseOf(state, order.eventId));
                    return;
                }
            }
            for (Map.Entry<String, Integer> line : wanted.entrySet()) {
                adjust(state, line.getKey(), -line.getValue());
            }
            order.cart.putAll(wanted);
            ex.json(200, new JSONObject().put("url", "http://" + ex.header("Host") + "/iframe/checkout/" + order.id
                    + "?mt=" + token.value));
        }
    }

    // Pages (plain HTML; their scripts call the app's bridge, window.bridge)

    /** The web POS of a time slot: one ticket at the slot's price. */
    static void purchasePage(Exchange ex, JSONObject time) throws Exception {
        String name = time.getString("name");
        page(ex, name, "<p>Ticket: " + html(name) + " &ndash; " + time.getString("ticket_price") + " USD</p>\n"
                + "<button onclick=\"bridge.changeCartStatus(1)\">Add ticket</button>\n"
                + payButtons(name, time.getString("ticket_price"), "TICKET-" + time.getInt("id"), name));
    }

    /** The registration page of an event (event_mode 2). */
    static void registerPage(Exchange ex, Store.Event event) throws Exception {
        String name = event.json().getString("name");
        page(ex, "Register: " + name, "<form><input name=\"participant\" placeholder=\"Name\"></form>\n"
                + "<button onclick=\"bridge.changeCartStatus(1)\">Add registration</button>\n"
                + payButtons("Registration " + name, "30.00", "REG-" + event.id(), name));
    }

    /** The payment page of a native POS order (create_cart's url). */
    static void checkoutPage(Exchange ex, State state, Order order) throws Exception {
        StringBuilder lines = new StringBuilder("<ul>\n");
        StringBuilder details = new StringBuilder("Order " + order.id + "\n");
        BigDecimal total = BigDecimal.ZERO;
        synchronized (state) {
            for (Map.Entry<String, Integer> line : order.cart.entrySet()) {
                JSONObject item = state.items.get(Integer.valueOf(line.getKey().split("/")[0]));
                String text = item.getString("item_description") + " - " + optionOf(state, line.getKey())
                        .getString("option_description") + " x" + line.getValue();
                lines.append("<li>").append(html(text)).append("</li>\n");
                details.append(text).append('\n');
                total = total.add(new BigDecimal(item.getString("item_price")).multiply(BigDecimal.valueOf(line.getValue())));
            }
        }
        page(ex, "Order " + order.id, lines + "</ul>\n<p>Total: " + total + " USD</p>\n"
                + payButtons("Order " + order.id, total.toString(), "POS-" + order.id, details.toString())
                + "<button onclick=\"bridge.nativeStartNewOrder()\">New order</button>\n"
                + "<button onclick=\"bridge.nativeRestartOrder()\">Restart order</button>\n");
    }

    private static String payButtons(String name, String price, String qr, String details) {
        String print = JSONObject.quote(qr) + ", " + JSONObject.quote(details);
        return "<button onclick=\"bridge.readerFindAndConnect()\">Connect card reader</button>\n"
                + "<button onclick='bridge.beginTransaction(" + html(JSONObject.quote(name)) + ", \"" + price + "\")'>Pay "
                + price + " USD</button>\n"
                + "<button onclick='bridge.printOrder(false, " + html(print) + ")'>Print receipt (Bluetooth)</button>\n"
                + "<button onclick='bridge.printOrder(true, " + html(print) + ")'>Print receipt (USB)</button>\n";
    }

    /** Answers a page with the parts every POS page has: status fields, change_text, SDK start. */
    private static void page(Exchange ex, String title, String content) throws Exception {
        String mt = ex.param("mt");
        if (ex.store().validToken(mt) == null) {
            // the app's session is unknown or ended: the page logs the app out
            content = "<p>Your session has ended.</p>\n";
        }
        String text = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + html(title) + "</title></head>\n"
                + "<body>\n<h1>" + html(title) + "</h1>\n" + content
                + "<p id=\"paypal_response\"></p>\n<p id=\"trans_info\"></p>\n<p id=\"text2\"></p>\n"
                + "<script>\n"
                + "function change_text(id, text) {\n"
                + "  if (id === 'delete_order') { bridge.changeCartStatus(0); return; }\n"
                + "  var e = document.getElementById(id); if (e) { e.textContent = text; }\n"
                + "}\n"
                + (ex.store().validToken(mt) == null ? "bridge.forcedLogout();\n"
                        : "bridge.checkLocationPermissions();\nbridge.initSDK();\n")
                + "</script>\n</body></html>\n";
        ex.html(200, text);
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
    }

    // Stock

    private static JSONObject merchandiseOf(State state, int eventId) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject item : state.items.values()) {
            if (item.getInt("event_year_id") == eventId) {
                list.put(new JSONObject(item.toString()));
            }
        }
        return new JSONObject().put("merchandise", list);
    }

    private static JSONObject option(JSONObject item, int optionId) {
        JSONArray options = item == null ? null : item.optJSONArray("options");
        for (int i = 0; options != null && i < options.length(); i++) {
            if (options.optJSONObject(i).optInt("option_id") == optionId) {
                return options.optJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject optionOf(State state, String key) {
        String[] ids = key.split("/");
        return option(state.items.get(Integer.valueOf(ids[0])), Integer.parseInt(ids[1]));
    }

    /** Adds count to a limited option's stock (negative: takes it). */
    private static void adjust(State state, String key, int count) throws JSONException {
        JSONObject option = optionOf(state, key);
        if (option.getInt("option_total") != -1) {
            option.put("option_total", option.getInt("option_total") + count);
        }
    }

    /** Gives the stock an order holds back and empties its cart. */
    private static void release(State state, Order order) throws JSONException {
        for (Map.Entry<String, Integer> line : order.cart.entrySet()) {
            adjust(state, line.getKey(), line.getValue());
        }
        order.cart.clear();
    }
}
