// Stand-in for the app's check-in server: login and logout endpoints (app/login/*, EventsAdapter,
// EventsListActivity, EventMenuActivity).
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

final class LoginRoutes {

    private LoginRoutes() {
    }

    static void register(CheckInServer server) {
        server.post("/login", LoginRoutes::login);
        server.post("/login/get-pin-events", LoginRoutes::pinEvents);
        server.post("/login/pin", LoginRoutes::pinLogin);
        server.post("/logout/user", LoginRoutes::logoutUser);
        server.post("/logout/event", LoginRoutes::logoutEvent);
    }

    /** {email, password} -> {user, events (logged_in 1)}; wrong -> 401. */
    static void login(Exchange ex) throws Exception {
        JSONObject body = ex.body();
        Store store = ex.store();
        Store.User user = store.checkPassword(body.optString("email", null), body.optString("password", null));
        if (user == null) {
            throw new Exchange.HttpError(401);
        }
        Store.Token token = store.issue(user.email(), -1, user.nukeAccess());
        ex.json(200, loginReply(token, store.eventsOf(user)));
    }

    /**
     * No body -> {events (logged_in 0)} of the events that allow PIN login; none -> 200 with an
     * empty body, which the app reads as a ParseError ("No events available for PIN login").
     */
    static void pinEvents(Exchange ex) throws Exception {
        List<Store.Event> events = ex.store().pinEvents();
        if (events.isEmpty()) {
            ex.empty(200);
            return;
        }
        ex.json(200, new JSONObject().put("events", eventArray(events, 0)));
    }

    /** {pin, event_year_id} -> {user, events: [that event (logged_in 1)]}; wrong -> 401. */
    static void pinLogin(Exchange ex) throws Exception {
        JSONObject body = ex.body();
        Store store = ex.store();
        Store.Event event = store.event(body.optInt("event_year_id", -1));
        String pin = body.optString("pin", null);
        if (event == null || !event.pinLogin() || event.pin() == null || !event.pin().equals(pin)) {
            throw new Exchange.HttpError(401);
        }
        Store.Token token = store.issue(null, event.id(), false);
        ex.json(200, loginReply(token, List.of(event)));
    }

    /** {token} -> ends that token; {}. */
    static void logoutUser(Exchange ex) throws Exception {
        Store.Token token = ex.requireToken(ex.body());
        ex.store().end(token);
        ex.json(200, new JSONObject());
    }

    /** {token, event_year_id} -> ends every other token issued for that event; {}. */
    static void logoutEvent(Exchange ex) throws Exception {
        JSONObject body = ex.body();
        Store.Token token = ex.requireToken(body);
        ex.store().endEventTokens(body.optInt("event_year_id", -1), token);
        ex.json(200, new JSONObject());
    }

    // user.expiration is read with getInt (epoch seconds), nuke_access with getBoolean
    static JSONObject loginReply(Store.Token token, List<Store.Event> events) throws JSONException {
        JSONObject user = new JSONObject()
                .put("token", token.value)
                .put("expiration", (int) token.expiration)
                .put("nuke_access", token.nukeAccess);
        return new JSONObject().put("user", user).put("events", eventArray(events, 1));
    }

    static JSONArray eventArray(List<Store.Event> events, int loggedIn) throws JSONException {
        JSONArray array = new JSONArray();
        for (Store.Event e : events) {
            array.put(e.toJson(loggedIn));
        }
        return array;
    }
}
