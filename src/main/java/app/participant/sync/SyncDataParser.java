package app.participant.sync;

import io.realm.Realm;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores what a ticket reply (/ticket/sync, /ticket/get-ticket, /ticket/upload-photo) carries
 * besides its tickets: the "orders" array, parsed by Order.saveOrders. A missing "orders" array
 * throws JSONException before anything is stored.
 */
public class SyncDataParser {

    public SyncDataParser() {
    }

    public static void syncAll(JSONObject response, Realm realm) throws JSONException {
        Order.saveOrders(response, realm);
    }

    public static void saveOrders(JSONObject response, Realm realm) throws JSONException {
        Order.saveOrders(response, realm);
    }
}
