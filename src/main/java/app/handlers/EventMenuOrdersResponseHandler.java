/*
 * Volley listener for the event-menu orders response. It opens the default Realm, parses tickets
 * from the JSON into it, and then inserts the "orders" array in an asynchronous transaction.
 * SuccessHandler and ErrorHandler2 both wrap one OrdersCheckCallback that holds the same realm. On
 * the normal path, ownership of the realm passes to the transaction callbacks, and one of them
 * closes it after the handler has run. If anything before the transaction is queued throws, the
 * finally block closes the realm at once.
 */
package app.handlers;

import android.util.Log;

import com.android.volley.Response;
import com.sysatia.refoundation.EventMenuActivity;

import app.participant.sync.ErrorHandler2;
import app.participant.sync.OrderInserter;
import app.participant.sync.SuccessHandler;
import app.participant.sync.Ticket;

import io.realm.Realm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventMenuOrdersResponseHandler implements Response.Listener<JSONObject> {
   public final EventMenuActivity activity;

   public EventMenuOrdersResponseHandler(EventMenuActivity activity){this.activity=activity;}
   @Override
   public void onResponse(JSONObject response) {
      JSONObject json = (JSONObject)response;

      try {
         final Realm realm = Realm.getDefaultInstance();
         // Holds any failure from the block below so the finally block closes the realm only on
         // failure and attaches a close error as suppressed.
         Throwable primary = null;

         try {
            Ticket.parseTickets(json, realm);

            // The callback gets this realm, which is closed once the transaction callbacks have run.
            OrdersCheckCallback callback = new OrdersCheckCallback(this, realm);
            // getJSONArray throws JSONException when "orders" is missing or not an array; the
            // realm is then closed in finally and the outer catch logs the error.
            JSONArray orders = json.getJSONArray("orders");
            OrderInserter inserter = new OrderInserter(orders);
            final SuccessHandler onSuccess = new SuccessHandler(callback);
            final ErrorHandler2 onError = new ErrorHandler2(callback);
            // OrderInserter runs on a background thread. Each wrapper closes the realm in its own
            // finally, so the realm is closed even if the handler throws.
            realm.executeTransactionAsync(inserter, new Realm.Transaction.OnSuccess() {
               @Override
               public void onSuccess() {
                  try {
                     onSuccess.onSuccess();
                  } finally {
                     realm.close();
                  }
               }
            }, new Realm.Transaction.OnError() {
               @Override
               public void onError(Throwable error) {
                  try {
                     onError.onError(error);
                  } finally {
                     realm.close();
                  }
               }
            });
            // Logged once the transaction is queued, before it finishes.
            Log.d("Event Menu", "request orders: " + json.toString());
         } catch (Throwable t) {
            primary = t;
            throw t;
         } finally {
            if (realm != null) {
               if (primary != null) {
                  try {
                     realm.close();
                  } catch (Throwable suppressed) {
                     primary.addSuppressed(suppressed);
                  }
               } else {
                  // closed by the transaction callbacks
               }
            }

         }

      } catch (JSONException e) {
         // Only JSONException is caught here; any other throwable leaves onResponse after the
         // realm has been closed.
         Log.d("Event Menu", new StringBuilder("request orders json exception: ").append(e.toString()).toString());
      }
   }
}
