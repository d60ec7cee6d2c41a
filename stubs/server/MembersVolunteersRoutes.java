// Stand-in for the app's check-in server: member and volunteer endpoints (EventMenuActivity,
// MembersListActivity, Member.requestRefresh, VolunteersListActivity, Job2.submitCheckIn).
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Members (seed "members", as Member.saveMembers reads them), volunteers (seed "volunteers", as
 * Volunteer.parseVolunteers reads them) and their jobs (seed "volunteer_jobs", as Job2.parseJobs
 * reads them; a job's "id" is its volunteer's id). The server remembers which members it sent to
 * each token, so /members answers only the ones that are new to that device.
 */
public final class MembersVolunteersRoutes {

    private static final Map<CheckInServer, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    private static final class State {
        final List<JSONObject> members = new ArrayList<>();
        final List<JSONObject> volunteers = new ArrayList<>();
        final List<JSONObject> jobs = new ArrayList<>();
        final Map<String, Set<Integer>> sent = new HashMap<>();

        State(JSONObject seed) throws JSONException {
            copy(seed.optJSONArray("members"), members);
            copy(seed.optJSONArray("volunteers"), volunteers);
            copy(seed.optJSONArray("volunteer_jobs"), jobs);
        }

        private static void copy(JSONArray from, List<JSONObject> to) throws JSONException {
            for (int i = 0; from != null && i < from.length(); i++) {
                to.add(new JSONObject(from.getJSONObject(i).toString()));
            }
        }

        List<JSONObject> membersOf(int eventId) {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject m : members) {
                if (m.optInt("event_id") == eventId) {
                    list.add(m);
                }
            }
            return list;
        }

        /** Jobs of the event's volunteers. */
        JSONArray jobsOf(int eventId) {
            Set<Integer> ids = new HashSet<>();
            for (JSONObject v : volunteers) {
                if (v.optInt("event_year_id") == eventId) {
                    ids.add(v.optInt("id"));
                }
            }
            JSONArray array = new JSONArray();
            for (JSONObject j : jobs) {
                if (ids.contains(j.optInt("id"))) {
                    array.put(j);
                }
            }
            return array;
        }

        JSONObject job(JSONObject ids) {
            for (JSONObject j : jobs) {
                if (j.optInt("id") == ids.optInt("id", -1) && j.optInt("job_id") == ids.optInt("job_id", -1)
                        && j.optInt("jls_id") == ids.optInt("jls_id", -1)) {
                    return j;
                }
            }
            return null;
        }

        /** Marks the members as sent to this token and answers them as {members}. */
        synchronized JSONObject send(Store.Token token, List<JSONObject> list) throws JSONException {
            Set<Integer> ids = sent.computeIfAbsent(token.value, k -> new HashSet<>());
            JSONArray array = new JSONArray();
            for (JSONObject m : list) {
                ids.add(m.getInt("member_id"));
                array.put(m);
            }
            return new JSONObject().put("members", array);
        }
    }

    private MembersVolunteersRoutes() {
    }

    static void register(CheckInServer server) {
        try {
            State state = new State(server.store().seed());
            STATES.put(server, state);
            server.post("/member", ex -> member(state, ex));
            server.post("/members", ex -> newMembers(state, ex));
            server.post("/update", ex -> memberById(state, ex));
            server.post("/volunteer", ex -> volunteers(state, ex));
            server.post("/volunteer/update-job", ex -> updateJob(state, ex));
            server.post("/volunteer/sync", ex -> sync(state, ex));
        } catch (JSONException e) {
            throw new IllegalStateException("bad members/volunteers seed: " + e.getMessage(), e);
        }
    }

    /** For tests and manual runs: a member signs up at the office (fields as in seed "members"). */
    public static void signUp(CheckInServer server, JSONObject member) {
        State state = STATES.get(server);
        synchronized (state) {
            state.members.add(member);
        }
    }

    /** For tests: the server's checked_in of a volunteer's job, or -1 when there is no such job. */
    public static int jobCheckedIn(CheckInServer server, int volunteerId, int jobId, int jlsId) throws JSONException {
        State state = STATES.get(server);
        synchronized (state) {
            JSONObject job = state.job(new JSONObject().put("id", volunteerId).put("job_id", jobId).put("jls_id", jlsId));
            return job == null ? -1 : job.getInt("checked_in");
        }
    }

    /** {token, event_year_id} -> {members} of the event; none -> 200 empty (ParseError). */
    static void member(State state, Exchange ex) throws Exception {
        JSONObject body = ex.body();
        Store.Token token = ex.requireToken(body);
        synchronized (state) {
            List<JSONObject> list = state.membersOf(body.optInt("event_year_id", -1));
            if (list.isEmpty()) {
                ex.empty(200);
                return;
            }
            ex.json(200, state.send(token, list));
        }
    }

    /**
     * {token, event_year_id} -> {members} of the event not yet sent to this token; the event has
     * none -> 200 empty (ParseError, "No Members found."); none new -> 404 (ClientError, "No new
     * Members found.").
     */
    static void newMembers(State state, Exchange ex) throws Exception {
        JSONObject body = ex.body();
        Store.Token token = ex.requireToken(body);
        synchronized (state) {
            List<JSONObject> list = state.membersOf(body.optInt("event_year_id", -1));
            if (list.isEmpty()) {
                ex.empty(200);
                return;
            }
            Set<Integer> sent = state.sent.getOrDefault(token.value, Set.of());
            list.removeIf(m -> sent.contains(m.optInt("member_id")));
            if (list.isEmpty()) {
                throw new Exchange.HttpError(404);
            }
            ex.json(200, state.send(token, list));
        }
    }

    /**
     * {token, id (the scanned text), event_year_id (0: any event)} -> {members: [that member]};
     * unknown -> 200 empty (ParseError, "No members found").
     */
    static void memberById(State state, Exchange ex) throws Exception {
        JSONObject body = ex.body();
        Store.Token token = ex.requireToken(body);
        String id = body.optString("id", "").trim();
        int eventId = body.optInt("event_year_id", 0);
        synchronized (state) {
            for (JSONObject m : state.members) {
                if (String.valueOf(m.optInt("member_id")).equals(id) && (eventId == 0 || m.optInt("event_id") == eventId)) {
                    ex.json(200, state.send(token, List.of(m)));
                    return;
                }
            }
        }
        ex.empty(200);
    }

    /**
     * {token, event_year_id} -> {volunteers, jobs} of the event; no volunteers -> 200 empty
     * (ParseError, "No Volunteers found.").
     */
    static void volunteers(State state, Exchange ex) throws Exception {
        JSONObject body = ex.body();
        ex.requireToken(body);
        int eventId = body.optInt("event_year_id", -1);
        synchronized (state) {
            JSONArray volunteers = new JSONArray();
            for (JSONObject v : state.volunteers) {
                if (v.optInt("event_year_id") == eventId) {
                    volunteers.put(v);
                }
            }
            if (volunteers.length() == 0) {
                ex.empty(200);
                return;
            }
            ex.json(200, new JSONObject().put("volunteers", volunteers).put("jobs", state.jobsOf(eventId)));
        }
    }

    /**
     * {token, event_year_id (a string), id, job_id, jls_id, check_in_status} -> sets the job's
     * checked_in; {job}. Unknown job -> 404.
     */
    static void updateJob(State state, Exchange ex) throws Exception {
        JSONObject body = ex.body();
        ex.requireToken(body);
        synchronized (state) {
            JSONObject job = state.job(body);
            if (job == null) {
                throw new Exchange.HttpError(404);
            }
            job.put("checked_in", body.getInt("check_in_status"));
            ex.json(200, new JSONObject().put("job", job));
        }
    }

    /**
     * {token, event_year_id, jobs?: [{id, job_id, jls_id, check_in_status}]} -> applies each known
     * job's check_in_status, then answers {jobs of the event, user} (ResponseHandler parses both);
     * the event has no jobs -> 200 empty (ParseError, "No Tasks found").
     */
    static void sync(State state, Exchange ex) throws Exception {
        JSONObject body = ex.body();
        Store.Token token = ex.requireToken(body);
        JSONArray upload = body.optJSONArray("jobs");
        synchronized (state) {
            for (int i = 0; upload != null && i < upload.length(); i++) {
                JSONObject pending = upload.optJSONObject(i);
                JSONObject job = pending == null ? null : state.job(pending);
                if (job != null && pending.has("check_in_status")) {
                    job.put("checked_in", pending.getInt("check_in_status"));
                }
            }
            JSONArray jobs = state.jobsOf(body.optInt("event_year_id", -1));
            if (jobs.length() == 0) {
                ex.empty(200);
                return;
            }
            JSONObject user = LoginRoutes.loginReply(token, List.of()).getJSONObject("user");
            ex.json(200, new JSONObject().put("jobs", jobs).put("user", user));
        }
    }
}
