// Stand-in for the app's check-in server: its in-memory state (users, events, tokens, received
// log files), seeded from stubs/server/seed.json.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Store {

    public record User(String email, String password, boolean nukeAccess, List<Integer> eventIds) {}

    /** json holds exactly the fields the app parses (Event.parseEvents); pin stays server-side. */
    public record Event(int id, JSONObject json, String pin, boolean pinLogin) {
        public JSONObject toJson(int loggedIn) throws JSONException {
            return new JSONObject(json.toString()).put("logged_in", loggedIn);
        }
    }

    /** A login session. email is null for a PIN login; pinEvent is -1 for an email login. */
    public static final class Token {
        public final String value;
        public final String email;
        public final int pinEvent;
        public final boolean nukeAccess;
        public final long expiration;
        private boolean ended;

        Token(String value, String email, int pinEvent, boolean nukeAccess, long expiration) {
            this.value = value;
            this.email = email;
            this.pinEvent = pinEvent;
            this.nukeAccess = nukeAccess;
            this.expiration = expiration;
        }
    }

    public record ReceivedFile(String name, byte[] bytes) {
        public int size() {
            return bytes.length;
        }
    }

    public static final long DAY_SECONDS = 24 * 60 * 60;

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<Integer, Event> events = new LinkedHashMap<>();
    private final Map<String, Token> tokens = new LinkedHashMap<>();
    private final List<ReceivedFile> files = new ArrayList<>();
    private int uploads = 0;
    private final SecureRandom random = new SecureRandom();
    private JSONObject seed;

    /** System property checkin.seed, else stubs/server/seed.json in the working dir or a parent. */
    public static Path findSeed() {
        String prop = System.getProperty("checkin.seed");
        if (prop != null) {
            return Path.of(prop);
        }
        for (Path dir = Path.of("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            Path seed = dir.resolve("stubs/server/seed.json");
            if (Files.isRegularFile(seed)) {
                return seed;
            }
        }
        throw new IllegalStateException("stubs/server/seed.json not found (set -Dcheckin.seed=PATH)");
    }

    public static Store load(Path seedFile) throws IOException {
        try {
            JSONObject seed = new JSONObject(Files.readString(seedFile, StandardCharsets.UTF_8));
            Store store = new Store();
            store.seed = seed;
            JSONArray events = seed.getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                JSONObject e = events.getJSONObject(i);
                JSONObject json = new JSONObject()
                        .put("name", e.getString("name"))
                        .put("event_year_id", e.getInt("event_year_id"))
                        .put("access_level", e.getInt("access_level"))
                        .put("logo_url", e.optString("logo_url", ""))
                        .put("background_image_url", e.optString("background_image_url", ""))
                        .put("event_config", e.getJSONObject("event_config"))
                        .put("scanning_mode", e.optInt("scanning_mode", 0));
                store.events.put(e.getInt("event_year_id"), new Event(e.getInt("event_year_id"), json,
                        e.optString("pin", null), e.optBoolean("pin_login", false)));
            }
            JSONArray users = seed.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                JSONObject u = users.getJSONObject(i);
                List<Integer> ids = new ArrayList<>();
                JSONArray a = u.getJSONArray("events");
                for (int j = 0; j < a.length(); j++) {
                    ids.add(a.getInt(j));
                }
                String email = u.getString("email");
                store.users.put(email.toLowerCase(Locale.ROOT), new User(email, u.getString("password"),
                        u.optBoolean("nuke_access", false), ids));
            }
            return store;
        } catch (JSONException e) {
            throw new IOException("bad seed file " + seedFile + ": " + e.getMessage(), e);
        }
    }

    /** The whole seed file; each area's routes read their own section from it. */
    public JSONObject seed() {
        return seed;
    }

    // Users and events (fixed after the seed)

    /** The user with this email and password, or null. */
    public User checkPassword(String email, String password) {
        User user = email == null ? null : users.get(email.trim().toLowerCase(Locale.ROOT));
        return user != null && user.password().equals(password) ? user : null;
    }

    public Event event(int id) {
        return events.get(id);
    }

    public List<Event> eventsOf(User user) {
        List<Event> list = new ArrayList<>();
        for (Event e : events.values()) {
            if (user.eventIds().contains(e.id())) {
                list.add(e);
            }
        }
        return list;
    }

    public List<Event> pinEvents() {
        List<Event> list = new ArrayList<>();
        for (Event e : events.values()) {
            if (e.pinLogin()) {
                list.add(e);
            }
        }
        return list;
    }

    // Tokens

    public synchronized Token issue(String email, int pinEvent, boolean nukeAccess) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder value = new StringBuilder();
        for (byte x : b) {
            value.append(String.format("%02x", x));
        }
        long expiration = System.currentTimeMillis() / 1000 + DAY_SECONDS;
        Token token = new Token(value.toString(), email, pinEvent, nukeAccess, expiration);
        tokens.put(token.value, token);
        return token;
    }

    /** The token if known, not ended and not expired; else null. */
    public synchronized Token validToken(String value) {
        Token token = value == null ? null : tokens.get(value);
        if (token == null || token.ended || token.expiration <= System.currentTimeMillis() / 1000) {
            return null;
        }
        return token;
    }

    public synchronized void end(Token token) {
        token.ended = true;
    }

    /** Ends every token issued for this event (PIN logins to it, email logins whose user has it). */
    public synchronized int endEventTokens(int eventId, Token except) {
        int n = 0;
        for (Token t : tokens.values()) {
            if (t == except || t.ended) {
                continue;
            }
            User user = t.email == null ? null : users.get(t.email.toLowerCase(Locale.ROOT));
            if (t.pinEvent == eventId || (user != null && user.eventIds().contains(eventId))) {
                t.ended = true;
                n++;
            }
        }
        return n;
    }

    public synchronized int activeTokenCount() {
        int n = 0;
        for (Token t : tokens.values()) {
            if (validToken(t.value) != null) {
                n++;
            }
        }
        return n;
    }

    // Log uploads

    public synchronized void addUpload(List<ReceivedFile> received) {
        uploads++;
        files.addAll(received);
    }

    public synchronized int uploadCount() {
        return uploads;
    }

    public synchronized List<ReceivedFile> receivedFiles() {
        return Collections.unmodifiableList(new ArrayList<>(files));
    }
}
