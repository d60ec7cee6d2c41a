/*
 * Stores named time slots of an event in Realm, keyed by their own id and linked to an event by
 * eventYearId. parseEventTimes reads the event_times array up front. It then writes every readable
 * entry in an asynchronous transaction and reports the transaction's outcome through
 * ResultCallback.
 */
package app.participant.sync;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* Model class that helps the app with handling the Event instants.
Each event time has an individual event mode.
* */
public class EventTime extends RealmObject {
    private String name;
    @PrimaryKey
    @RealmField("timeID")
    private int id;
    /**
     * Links the time to an Event's eventYearId; stored under the column eventID.
     */
    @RealmField("eventID")
    private int eventYearId;
    private int eventMode;


    public int getEventMode() {
        return eventMode;
    }

    public int getEventYearId() {
        return eventYearId;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public void setEventYearId(int eventYearId) {
        this.eventYearId = eventYearId;
    }


    public void setName(String name) {
        this.name = name;
    }

    public void setEventMode(int eventMode) {
        this.eventMode = eventMode;
    }

    public void setId(int id) {
        this.id = id;
    }

    public static void parseEventTimes(JSONObject object, Realm realm, ResultCallback callback) throws JSONException {
        // Read before the transaction starts, so a response without event_times throws to the
        // caller and the callback never fires.
        JSONArray eventTimes = object.getJSONArray("event_times");

        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override public void execute(Realm realm) {
                for (int i = 0; i < eventTimes.length(); i++){
                    // A malformed entry is only logged and skipped, and the transaction still
                    // succeeds, so onResult(true) does not mean every entry was stored.
                    try {
                        JSONObject obj = eventTimes.getJSONObject(i);

                        EventTime eventTime = new EventTime();
                        eventTime.setName(obj.getString("name"));
                        eventTime.setId(obj.getInt("id"));
                        eventTime.setEventYearId(obj.getInt("event_year_id"));
                        try {
                            // A missing event_mode becomes 0 while the rest of the entry is kept.
                            eventTime.setEventMode(obj.getInt("event_mode"));
                        }catch (JSONException e){
                            e.printStackTrace();
                            eventTime.setEventMode(0);
                        }

                        // Overwrites any stored time with the same id.
                        realm.insertOrUpdate(eventTime);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override public void onSuccess() {
                callback.onResult(true);
            }
        }, new Realm.Transaction.OnError() {
            // Reached when the transaction itself throws; Realm then cancels it, so none of its
            // writes are kept.
            @Override public void onError(Throwable error) {
                callback.onResult(false);
            }
        });

    }

    /**
     * Receives true after the write commits and false when it fails.
     */
    public interface ResultCallback {
        void onResult(boolean result);
    }
}
