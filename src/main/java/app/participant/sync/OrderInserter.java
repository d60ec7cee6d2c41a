/*
 * Realm transaction that holds an orders JSON array and upserts each entry as an Order keyed by
 * orderId, using the same key mapping as Order.saveOrders. A malformed entry is logged and
 * skipped, so the transaction still completes and the other entries are kept. Only JSONException
 * is caught, so any other runtime failure ends the whole transaction.
 */
package app.participant.sync;

import android.util.Log;

import io.realm.Realm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OrderInserter implements Realm.Transaction {
    public final JSONArray orders;

    public OrderInserter(JSONArray orders) {
        this.orders = orders;
    }

    @Override
    public void execute(Realm realm) {
        for (int i = 0; i < orders.length(); i++) {
            try {
                JSONObject o = orders.getJSONObject(i);
                Order order=new Order();
                order.setOrderId(o.getInt("order_id"));
                order.setOrderHash(o.getString("order_hash"));
                order.setEventYearId(o.getInt("event_year_id"));
                order.setContactInfo(o.getString("contact_info"));
                order.setTicketCount(o.getInt("ticket_count"));
                realm.copyToRealmOrUpdate(order);
            } catch (JSONException e) {
                Log.d("Order", "process Json error");
                e.printStackTrace();
            }
        }
    }
}
