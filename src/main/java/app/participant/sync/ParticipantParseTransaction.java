/*
 * Parses a JSON array of participants into Realm rows inside whatever single transaction the
 * caller runs it in. Each entry is upserted by qrId with the same field mapping and defaults as
 * Participant.saveParticipants. Unlike that method, a malformed entry is logged and skipped while
 * the rest of the array is still saved in the same transaction.
 */
package app.participant.sync;

import android.util.Log;

import io.realm.Realm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ParticipantParseTransaction implements Realm.Transaction {

    public final JSONArray participants;

    public ParticipantParseTransaction(JSONArray participants) {
        this.participants = participants;
    }

    @Override
    public void execute(Realm realm) {
        // Because the catch sits inside the loop, a JSONException for one entry, such as a missing
        // required key or a non-object element, skips only that entry.
        for (int i = 0; i < participants.length(); i++) {
            try {
                JSONObject participant_i = participants.getJSONObject(i);

                //initializing a new participant
                final Participant participant = new Participant();

                //fill the fields of the participant
                participant.setName(participant_i.getString("name"));
                participant.setQrId(participant_i.getString("qr_id"));
                participant.setAge(participant_i.getInt("age"));
                participant.setConfNumber(participant_i.getInt("conf_number"));
                participant.setParticipantId(participant_i.getInt("id"));
                participant.setCheckedIn(participant_i.getInt("checked_in"));
                participant.setCategory(participant_i.getString("category"));
                participant.setAnswers(participant_i.getString("answers"));
                participant.setEventYearId(participant_i.getInt("event_year_id"));
                //TODO may not able to store data
                try {
                    // A missing bib_number is stored as -1; a missing short_info leaves the empty
                    // default, and missing scan keys leave 0 and -1.
                    participant.setBibNumber(participant_i.getInt("bib_number"));
                } catch (Exception e){
                    participant.setBibNumber(-1);
                }
                //TODO may not able to store data
                try {
                    // If scanning_type is read but scan_remaining is not, scanningType keeps the
                    // server value while scanRemaining stays -1.
                    participant.setScanningType(participant_i.getInt("scanning_type"));
                    participant.setScanRemaining(participant_i.getInt("scan_remaining"));
                } catch (Exception e){
                    Log.d("participant parser", "exception parsing scan type & count");
                }
                //TODO may not able to store data
                try {
                    participant.setShortInfo(participant_i.getString("short_info"));
                } catch (Exception e) {
                    Log.d("participant parser", "exception parsing short info");
                }

                //insert the participant into database
                realm.insertOrUpdate(participant);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
