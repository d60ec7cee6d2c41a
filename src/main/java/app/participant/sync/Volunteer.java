/*
 * Stores event volunteers in Realm from a server reply and reports when the write finishes.
 * parseVolunteers reads the volunteers array on the calling thread and inserts each row in one
 * background transaction. It then tells the callback, which must also implement
 * VolunteerCheckCallback, true on commit or false on failure.
 */
package app.participant.sync;

import app.handlers.VolunteerCheckCallback;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.RealmField;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Volunteer extends RealmObject {

    /**
     * Empty marker; parseVolunteers casts it to VolunteerCheckCallback inside both transaction
     * callbacks.
     */
    public interface VolunteerCallback {}

    @RealmField("eventID")
    public int eventYearId;

    public String name;

    /**
     * Column volunteerID; filled from the JSON key id.
     */
    @RealmField("volunteerID")
    public int volunteerId;

    public String email;

    public String answers;

    public Volunteer() {

    }

    // Getters and Setters:
    //region
    public int getEventYearId() {
        return eventYearId;
    }

    public void setEventYearId(int eventYearId) {
        this.eventYearId = eventYearId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getVolunteerId() {
        return volunteerId;
    }

    public void setVolunteerId(int volunteerId) {
        this.volunteerId = volunteerId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAnswers() {
        return answers;
    }

    public void setAnswers(String answers) {
        this.answers = answers;
    }
    //endregion
    public static void parseVolunteers(JSONObject jsonResponse, Realm realm,
                                     final VolunteerCallback callback) throws JSONException {
        JSONArray array = jsonResponse.getJSONArray("volunteers");
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                    for ( int i = 0; i < array.length(); i++ ) {
                    try {
                        // A row with a missing or mistyped key is logged and skipped; the others
                        // are still inserted, and the callback still gets true.
                        JSONObject jobj = array.getJSONObject(i);
                        // A new instance is made per row. copyToRealm adds a row each time because
                        // Volunteer has no primary key, so running this twice on the same reply
                        // stores each volunteer twice.
                        final Volunteer volunteer = new Volunteer();
                        volunteer.setName(jobj.getString("name"));
                        volunteer.setEmail(jobj.getString("email"));
                        volunteer.setVolunteerId(jobj.getInt("id"));
                        volunteer.setEventYearId(jobj.getInt("event_year_id"));
                        volunteer.setAnswers(jobj.getString("answers"));
                        realm.copyToRealm(volunteer);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                ((VolunteerCheckCallback)callback).onVolunteersChecked(true);
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                ((VolunteerCheckCallback)callback).onVolunteersChecked(false);
            }
        });
    }
}
