package app.handlers;

import android.util.Log;

import com.sysatia.refoundation.NativePOSActivity;

import h.a.a.a.a;

import org.json.JSONObject;

/**
 * After an order response, saves order_id and then re-enables the cart button.
 */
public class NativePosResponseHandler implements h.a.b.q.b {
   public final NativePOSActivity activity;

   public NativePosResponseHandler(NativePOSActivity activity) {this.activity=activity;}
   @Override
   public void a(Object response) {
      JSONObject json = (JSONObject)response;
      String text = json.toString();
      // Logs the whole response body at debug level.
      Log.d("NativePOSActivity", a.b("onResponse: ").append(text).toString());

      try {
         OrderUpdateTransaction transaction = new OrderUpdateTransaction(this, json);
         NativePosEnableCallback onSuccess = new NativePosEnableCallback(this);
         NativePosErrorCallback onError = new NativePosErrorCallback(this);
         this.activity.realm.a(transaction, onSuccess, onError);
      } catch (Exception e) {
         e.printStackTrace();
         this.activity.showOrderCreationError();
      }

   }
}
