/*
 * Volley listener for an order response. It logs the JSON, then queues
 * NativePosOrderUpdateTransaction on the activity's realm to store order_id on the first User. The
 * success callback resubmits the cart, and the error callback shows the order-creation error.
 */
package app.handlers;

import android.util.Log;

import com.android.volley.Response;
import com.sysatia.refoundation.NativePOSActivity;

import org.json.JSONObject;

public class NativePosOrderResponseHandler implements Response.Listener<JSONObject> {
   public final NativePOSActivity activity;

   public NativePosOrderResponseHandler(NativePOSActivity activity) {this.activity=activity;}
   @Override
   public void onResponse(JSONObject json) {
      String text = json.toString();
      Log.d("NativePOSActivity", new StringBuilder("onResponse: ").append(text).toString());

      try {
         NativePosOrderUpdateTransaction transaction = new NativePosOrderUpdateTransaction(this, json);
         NativePosOrderSuccessCallback onSuccess = new NativePosOrderSuccessCallback(this);
         NativePosOrderErrorCallback onError = new NativePosOrderErrorCallback(this);
         // Failures inside the transaction, such as a missing order_id, reach the error callback;
         // this catch only sees a failure to queue it, and shows the same error.
         this.activity.realm.executeTransactionAsync(transaction, onSuccess, onError);
      } catch (Exception e) {
         e.printStackTrace();
         this.activity.showOrderCreationError();
      }

   }

}
