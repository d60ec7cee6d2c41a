/*
 * Realm transaction that copies each entry of a held merchandise JSON array into a new
 * Merchandise2 row with the constructor's quantity of 1. Any exception for an entry is printed and
 * that entry is skipped while the rest continue. This includes a bad key, or copyToRealm refusing
 * an id already stored under the primary key.
 */
package app.participant.sync;

import io.realm.Realm;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MerchandiseInserter implements Realm.Transaction {
    public final JSONArray merchandise;

    public MerchandiseInserter(JSONArray merchandise) {
        this.merchandise = merchandise;
    }

    @Override
    public void execute(Realm realm) {
        for (int i = 0; i < merchandise.length(); i++) {
            try {
                JSONObject m = merchandise.getJSONObject(i);
                Merchandise2 mm=new Merchandise2();
                mm.setMerchandiseId(m.getInt("merchandise_id"));
                mm.setParticipantId(m.getInt("participant_id"));
                mm.setDescription(m.getString("merchandise_description"));
                mm.setFulfillmentStatus(m.getInt("fulfillment_status"));
                realm.copyToRealm(mm);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
