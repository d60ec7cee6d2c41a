package app.handlers;

import app.participant.sync.User;

import io.realm.Realm;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Copies order_id from an order response onto the first stored User.
 */
public class OrderUpdateTransaction implements Realm.Transaction {
   public final JSONObject orderJson;

   public OrderUpdateTransaction(NativePosResponseHandler parent, JSONObject orderJson) {this.orderJson=orderJson;}
   @Override
   public void execute(Realm realm) {
      JSONObject json = this.orderJson;

      try {
         // Looks up the first stored User and stores the new order id on it (in status, which
         // NativePOSActivity reads back as the open order's id).
         User user = realm.where(User.class).findFirst();
         user.setStatus(json.getInt("order_id"));
      } catch (JSONException e) {
         e.printStackTrace();
         throw new RuntimeException(e);
      }

   }
}
