/*
 * Realm model for ticket orders, keyed by orderId. saveOrders writes a server response's orders in
 * one background transaction. SyncCallback is an empty marker type that the transaction handlers
 * in this package cast to OrdersCheckCallback.
 */
package app.participant.sync;

import android.util.Log;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Order extends RealmObject {

  public interface SyncCallback{}

  /**
   * The orders array is read synchronously, so a response without it throws before anything is
   * queued. The write then runs asynchronously with no success or error callbacks. The method
   * therefore returns before the orders are stored, and callers get no signal of failure.
   */
  public static void saveOrders(JSONObject response, Realm realm) throws JSONException {
    final JSONArray orders = response.getJSONArray("orders");
    realm.executeTransactionAsync(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        for (int i = 0; i < orders.length(); i++) {
          try {
            JSONObject o = orders.getJSONObject(i);
            final Order order = new Order();
            order.setOrderId(o.getInt("order_id"));
            order.setOrderHash(o.getString("order_hash"));
            order.setEventYearId(o.getInt("event_year_id"));
            order.setContactInfo(o.getString("contact_info"));
            order.setTicketCount(o.getInt("ticket_count"));
            // Upserts by orderId, so an order synced again replaces the stored row. A malformed
            // entry is logged and skipped.
            realm.copyToRealmOrUpdate(order);
          } catch (JSONException e) {
            Log.d("Order", "process Json error");
            e.printStackTrace();
          }
        }
      }
    }, null, null);

  }

  @PrimaryKey
  @RealmField("orderID")
  public int orderId;
  public String orderHash;
  /**
   * Stored as column eventID, but filled from the event_year_id key.
   */
  @RealmField("eventID")
  public int eventYearId;
  public String contactInfo;
  public int ticketCount;

  public String getContactInfo() {
    return contactInfo;
  }

  public void setEventYearId(int eventYearId) {
    this.eventYearId = eventYearId;
  }

  public void setContactInfo(String contactInfo) {
    this.contactInfo = contactInfo;
  }

  public void setOrderId(int orderId) {
    this.orderId = orderId;
  }

  public void setOrderHash(String orderHash) {
    this.orderHash = orderHash;
  }

  public String getOrderHash() {
    return orderHash;
  }

  public void setTicketCount(int ticketCount) {
    this.ticketCount = ticketCount;
  }

  public int getEventYearId() {
    return eventYearId;
  }

  public int getOrderId() {
    return orderId;
  }

  public int getTicketCount() {
    return ticketCount;
  }

  public Order() {
  }

}
