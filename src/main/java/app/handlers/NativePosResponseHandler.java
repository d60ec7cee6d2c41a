/*
 * Volley listener for an order response. It logs the JSON, then runs OrderUpdateTransaction
 * asynchronously on the activity's realm to store order_id on the first User. Success re-enables
 * the cart button, and failure shows the order-creation error.
 */
package app.handlers;

import android.util.Log;

import com.android.volley.Response;
import com.sysatia.refoundation.NativePOSActivity;

import org.json.JSONObject;

public class NativePosResponseHandler implements Response.Listener<JSONObject> {
   public final NativePOSActivity activity;

   public NativePosResponseHandler(NativePOSActivity activity) {this.activity=activity;}
   @Override
   public void onResponse(JSONObject json) {
      String text = json.toString();
      Log.d("NativePOSActivity", new StringBuilder("onResponse: ").append(text).toString());

      try {
         OrderUpdateTransaction transaction = new OrderUpdateTransaction(this, json);
         NativePosEnableCallback onSuccess = new NativePosEnableCallback(this);
         NativePosErrorCallback onError = new NativePosErrorCallback(this);
         // JSON or Realm errors inside the transaction reach NativePosErrorCallback; this catch
         // only sees failures to start it.
         this.activity.realm.executeTransactionAsync(transaction, onSuccess, onError);
      } catch (Exception e) {
         e.printStackTrace();
         this.activity.showOrderCreationError();
      }

   }
}
