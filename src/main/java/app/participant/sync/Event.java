/*
 * Stores each event in Realm, keyed by its event-year id, with its name, image URLs, access level,
 * scanning mode, login flag and a list of four counts. parseEvents fills these from a server JSON
 * object inside an asynchronous Realm transaction. It writes one record per array entry with
 * insertOrUpdate, so a repeated sync overwrites an event instead of duplicating it. Optional
 * fields fall back to 0 instead of dropping the event.
 */
package app.participant.sync;

import android.util.Log;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Event extends RealmObject {
    /**
     * Stored under the column name eventID; insertOrUpdate replaces any stored event with the same
     * id.
     */
    @PrimaryKey
    @RealmField("eventID")
    private int eventYearId;

    private String name;
    private String logoUrl;
    private String backgroundImageUrl;
    /**
     * Filled by parseEvents in a fixed order: participants, volunteers, tickets, membership.
     */
    private RealmList<Integer> counts;
    private int scanningMode;
    private int accessLevel;
    /**
     * 1 when the stored login covers this event, 0 when its PIN must be entered first.
     */
    private int loggedIn;

    public int getLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(int loggedIn) {
        this.loggedIn = loggedIn;
    }

    public int getScanningMode() {
        return scanningMode;
    }

    public void setScanningMode(int scanningMode) {
        this.scanningMode = scanningMode;
    }

    public int getAccessLevel() {
        return accessLevel;
    }

    public void setAccessLevel(int accessLevel) {
        this.accessLevel = accessLevel;
    }

    public Event(){
    }

    public int getEventYearId() {
        return eventYearId;
    }

    public String getName() {
        return name;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getBackgroundImageUrl() {
        return backgroundImageUrl;
    }

    public void setBackgroundImageUrl(String backgroundImageUrl) {
        this.backgroundImageUrl = backgroundImageUrl;
    }

    public RealmList<Integer> getCounts() {
        return counts;
    }

    public void setCounts(RealmList<Integer> counts) {
        this.counts = counts;
    }

    public void setEventYearId(int eventYearId) {
        this.eventYearId = eventYearId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public static void parseEvents(JSONObject object, Realm realm) throws JSONException {
        // Runs on a Realm background thread with its own Realm instance; no success or error
        // callbacks are passed, so callers get no signal when the events are stored.
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override public void execute(Realm realm) {
                JSONObject obj;
                JSONArray array;
                try {
                    // A JSONException from a required field skips only that event; the remaining
                    // events are still processed.
                    array = object.getJSONArray("events");
                    // One unmanaged Event and one counts list are reused for every entry; this
                    // works because each entry is written with insertOrUpdate before the next
                    // overwrites the fields, and counts is emptied after every entry, whether it
                    // succeeded or failed.
                    Event event = new Event();
                    RealmList<Integer> counts = new RealmList<>();

                    for (int i = 0; i < array.length(); i++){
                        try {
                        obj = array.getJSONObject(i);
                        event.setName(obj.getString("name"));
                        event.setEventYearId(obj.getInt("event_year_id"));
                        event.setAccessLevel(obj.getInt("access_level"));
                        event.setLogoUrl(obj.getString("logo_url"));
                        event.setBackgroundImageUrl(obj.getString("background_image_url"));
                        // A missing event_config object or any of these three keys throws and
                        // skips the event; participants 12, volunteers 3, tickets 40 and no
                        // membership give the list [12, 3, 40, 0].
                        counts.add(0, obj.getJSONObject("event_config").getInt("participants"));
                        counts.add(1, obj.getJSONObject("event_config").getInt("volunteers"));
                        counts.add(2, obj.getJSONObject("event_config").getInt("tickets"));

                        try {
                            counts.add(3, obj.getJSONObject("event_config").getInt("membership"));
                        }catch (Exception e){
                            Log.d("Event Parser", "parsing membership exception");
                            counts.add(3, 0);
                        }
                        try{
                            // A missing or unparsable scanning_mode falls back to 0 rather than
                            // rejecting the event.
                            event.setScanningMode(obj.getInt("scanning_mode"));
                        }catch (Exception e){
                            Log.d("Event Parser", "parsing scanning mode exception");
                            event.setScanningMode(0);
                        }
                        // optInt yields 0 when logged_in is absent or not a number.
                        event.setLoggedIn(obj.optInt("logged_in"));
                        event.setCounts(counts);
                        realm.insertOrUpdate(event);
                        counts.clear();
                        } catch (JSONException e) {
                            Log.e("Event Parser", "Error " + e.toString());
                            // Clearing here drops counts left by a partly parsed entry, so the
                            // next entry's add at index 0 again starts on an empty list instead of
                            // pushing stale values to later positions.
                            counts.clear();
                        }
                    }

                } catch (JSONException e) {
                    Log.e("Event Parser", "Error " + e.toString());
                }

            }
        },null, null);
    }

}
