package app.handlers;

import android.util.Log;

import com.sysatia.refoundation.NativePOSActivity;

import h.a.a.a.a;

import org.json.JSONObject;

public class NativePosOrderResponseHandler implements h.a.b.q.b {
   public final NativePOSActivity activity;

   public NativePosOrderResponseHandler(NativePOSActivity activity) {this.activity=activity;}
   @Override
   public void a(Object response) {
      // Unlike NativePosResponseHandler, a successful save here also submits the cart.
      JSONObject json = (JSONObject)response;
      String text = json.toString();
      // Logs the whole response body at debug level.
      Log.d("NativePOSActivity", a.b("onResponse: ").append(text).toString());

      try {
         NativePosOrderUpdateTransaction transaction = new NativePosOrderUpdateTransaction(this, json);
         NativePosOrderSuccessCallback onSuccess = new NativePosOrderSuccessCallback(this);
         NativePosOrderErrorCallback onError = new NativePosOrderErrorCallback(this);
         this.activity.realm.a(transaction, onSuccess, onError);
      } catch (Exception e) {
         e.printStackTrace();
         this.activity.showOrderCreationError();
      }

   }

}
