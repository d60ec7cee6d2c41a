// Stand-in for the app's check-in server: participant endpoints (EventMenuActivity botton_menu_btn,
// ParticipantsListActivity, ParticipantsAdapter, ParticipantInfoActivity, JobsAdapter2,
// BibNumberController, CameraScannerActivity in "Participants" mode). Seed sections "participants"
// and "participant_merchandise".
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ParticipantRoutes {

    /** One server instance's participants and merchandise (made in register), keyed by their ids. */
    private static final class State {
        final Map<Integer, JSONObject> participants = new LinkedHashMap<>();
        final Map<Integer, JSONObject> merchandise = new LinkedHashMap<>();
    }

    private ParticipantRoutes() {
    }

    static void register(CheckInServer server) {
        State state = new State();
        try {
            JSONObject seed = server.store().seed();
            JSONArray p = seed.optJSONArray("participants");
            for (int i = 0; p != null && i < p.length(); i++) {
                state.participants.put(p.getJSONObject(i).getInt("id"), new JSONObject(p.getJSONObject(i).toString()));
            }
            JSONArray m = seed.optJSONArray("participant_merchandise");
            for (int i = 0; m != null && i < m.length(); i++) {
                state.merchandise.put(m.getJSONObject(i).getInt("merchandise_id"), new JSONObject(m.getJSONObject(i).toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException("bad participants seed: " + e.getMessage(), e);
        }
        server.post("/participant", ex -> list(ex, state));
        CheckInServer.Handler members = server.handler("POST /update");
        server.post("/update", ex -> update(ex, state, members));
        server.post("/participant/update-checkin", ex -> updateCheckIn(ex, state));
        server.post("/participant/update-bib", ex -> updateBib(ex, state));
        server.post("/participant/check-bib", ex -> checkBib(ex, state));
        server.post("/participant/auto-checkin", ex -> autoCheckIn(ex, state));
        server.post("/merchandise/update-fulfillment-status", ex -> fulfillment(ex, state));
    }

    /** {token, merchandise, event_year_id} -> {participants, merchandise} of that event (arrays may be empty). */
    static void list(Exchange ex, State state) throws Exception {
        JSONObject body = ex.body();
        ex.requireToken(body);
        synchronized (state) {
            ex.json(200, reply(state, ofEvent(state, body.optInt("event_year_id", -1))));
        }
    }

    /**
     * {token, event_year_id, participant?: [{id, checked_in, bib_number}], id?}. Uploaded rows are
     * stored first. With id (a scanned QR code): {participants: [that one], merchandise}, or 200
     * with an empty body when no participant has that qr_id (the app reads a ParseError: "No
     * participants found"). Without id: every participant of the event and their merchandise.
     * Member.requestRefresh posts the same {token, id, event_year_id} with a member id: an id that
     * is no participant's qr_id goes to the handler registered for /update before this one
     * (MembersVolunteersRoutes), when there is one.
     */
    static void update(Exchange ex, State state, CheckInServer.Handler members) throws Exception {
        JSONObject body = ex.body();
        ex.requireToken(body);
        int eventId = body.optInt("event_year_id", 0);
        synchronized (state) {
            JSONArray upload = body.optJSONArray("participant");
            for (int i = 0; upload != null && i < upload.length(); i++) {
                JSONObject row = upload.optJSONObject(i);
                JSONObject p = row == null ? null : state.participants.get(row.optInt("id", -1));
                if (p != null) {
                    p.put("checked_in", row.optInt("checked_in", p.getInt("checked_in")));
                    p.put("bib_number", row.optInt("bib_number", p.optInt("bib_number", -1)));
                }
            }
            if (!body.has("id")) {
                ex.json(200, reply(state, ofEvent(state, eventId)));
                return;
            }
            String qr = body.optString("id");
            for (JSONObject p : state.participants.values()) {
                if (p.getString("qr_id").equals(qr) && (eventId == 0 || p.getInt("event_year_id") == eventId)) {
                    ex.json(200, reply(state, List.of(p)));
                    return;
                }
            }
        }
        if (members != null) {
            members.handle(ex);
        } else {
            ex.empty(200);
        }
    }

    /** {token, event_year_id, id, check_in_status} -> stores it; 200 empty; unknown id -> 404. */
    static void updateCheckIn(Exchange ex, State state) throws Exception {
        JSONObject body = ex.body();
        ex.requireToken(body);
        synchronized (state) {
            participant(state, body.optInt("id", -1)).put("checked_in", body.optInt("check_in_status", 0));
        }
        ex.empty(200);
    }

    /**
     * {token, event_year_id, participant_id, bib_number, checked_in} -> the bib moves to this
     * participant (a former holder in the same event loses it) with that check-in; 200 empty.
     */
    static void updateBib(Exchange ex, State state) throws Exception {
        JSONObject body = ex.body();
        ex.requireToken(body);
        synchronized (state) {
            JSONObject p = participant(state, body.optInt("participant_id", -1));
            int bib = body.optInt("bib_number", -1);
            JSONObject holder = holder(state, p, bib);
            if (holder != null) {
                holder.put("bib_number", -1);
            }
            p.put("bib_number", bib).put("checked_in", body.optInt("checked_in", p.getInt("checked_in")));
        }
        ex.empty(200);
    }

    /**
     * {token, event_year_id, id, bib_number}; only checks, assigns nothing. Another participant
     * of the event holds the bib -> 200 {participant_name}; this participant has another bib ->
     * 211 empty; else 210 empty. Unknown participant -> 404.
     */
    static void checkBib(Exchange ex, State state) throws Exception {
        JSONObject body = ex.body();
        ex.requireToken(body);
        synchronized (state) {
            JSONObject p = participant(state, body.optInt("id", -1));
            int bib = body.optInt("bib_number", -1);
            JSONObject holder = holder(state, p, bib);
            if (holder != null) {
                ex.json(200, new JSONObject().put("participant_name", holder.getString("name")));
            } else if (p.optInt("bib_number", -1) != -1 && p.optInt("bib_number", -1) != bib) {
                ex.empty(211);
            } else {
                ex.empty(210);
            }
        }
    }

    /**
     * {token, event_year_id, id, check_in_status}; toggles the server's state. Checked in -> now
     * out: 211 empty. Out -> now in: 210 empty, spending a scan when scanning_type is 1; none left
     * -> 470. Unknown participant -> 404.
     */
    static void autoCheckIn(Exchange ex, State state) throws Exception {
        JSONObject body = ex.body();
        ex.requireToken(body);
        synchronized (state) {
            JSONObject p = participant(state, body.optInt("id", -1));
            if (p.getInt("checked_in") == 1) {
                p.put("checked_in", 0);
                ex.empty(211);
                return;
            }
            if (p.optInt("scanning_type", 0) == 1) {
                if (p.optInt("scan_remaining", 0) <= 0) {
                    throw new Exchange.HttpError(470);
                }
                p.put("scan_remaining", p.getInt("scan_remaining") - 1);
            }
            p.put("checked_in", 1);
        }
        ex.empty(210);
    }

    /** {token, event_year_id, merchandise_id, fulfillment_status} -> stores it; 200 empty; unknown -> 404. */
    static void fulfillment(Exchange ex, State state) throws Exception {
        JSONObject body = ex.body();
        ex.requireToken(body);
        synchronized (state) {
            JSONObject m = state.merchandise.get(body.optInt("merchandise_id", -1));
            if (m == null) {
                throw new Exchange.HttpError(404);
            }
            m.put("fulfillment_status", body.optInt("fulfillment_status", 0));
        }
        ex.empty(200);
    }

    private static JSONObject participant(State state, int id) {
        JSONObject p = state.participants.get(id);
        if (p == null) {
            throw new Exchange.HttpError(404);
        }
        return p;
    }

    /** The other participant of p's event that holds this bib, or null. */
    private static JSONObject holder(State state, JSONObject p, int bib) throws JSONException {
        for (JSONObject other : state.participants.values()) {
            if (other != p && bib != -1 && other.optInt("bib_number", -1) == bib
                    && other.getInt("event_year_id") == p.getInt("event_year_id")) {
                return other;
            }
        }
        return null;
    }

    private static List<JSONObject> ofEvent(State state, int eventId) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject p : state.participants.values()) {
            if (p.getInt("event_year_id") == eventId) {
                list.add(p);
            }
        }
        return list;
    }

    /** {participants, merchandise}; a bib_number of -1 (none) is left out, as the app reads it. */
    private static JSONObject reply(State state, List<JSONObject> participants) throws JSONException {
        JSONArray people = new JSONArray();
        JSONArray merch = new JSONArray();
        for (JSONObject p : participants) {
            JSONObject copy = new JSONObject(p.toString());
            if (copy.optInt("bib_number", -1) == -1) {
                copy.remove("bib_number");
            }
            people.put(copy);
            for (JSONObject m : state.merchandise.values()) {
                if (m.getInt("participant_id") == p.getInt("id")) {
                    merch.put(new JSONObject(m.toString()));
                }
            }
        }
        return new JSONObject().put("participants", people).put("merchandise", merch);
    }
}
