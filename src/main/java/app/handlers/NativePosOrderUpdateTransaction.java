package app.handlers;

import app.participant.sync.User;

import io.realm.Realm;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Copies order_id onto the first stored User. This is the save step of
 * NativePosOrderResponseHandler.
 */
public class NativePosOrderUpdateTransaction implements Realm.Transaction {
   public final JSONObject orderJson;

   public NativePosOrderUpdateTransaction(NativePosOrderResponseHandler parent, JSONObject orderJson) {this.orderJson=orderJson;}
   @Override
   public void execute(Realm realm) {
      JSONObject json = this.orderJson;

      try {
         // Looks up the first stored User and stores the new order id on it (in status, which
         // NativePOSActivity reads back as the open order's id).
         User user = realm.where(User.class).findFirst();
         user.setStatus(json.getInt("order_id"));
      } catch (JSONException e) {
         throw new RuntimeException(e);
      }

   }
}
