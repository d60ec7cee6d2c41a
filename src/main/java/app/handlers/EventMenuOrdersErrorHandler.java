/*
 * Volley error listener for the event-menu orders request. It hides the activity's progress bar
 * and then shows one toast chosen by the error's type. A parse error is reported as no orders. An
 * auth failure first tries the store's token-expired dialog. Connection failures ask the user to
 * check the connection, and any other error is reported as a network error.
 */
package app.handlers;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sysatia.refoundation.EventMenuActivity;

import app.participant.sync.User;

public class EventMenuOrdersErrorHandler implements Response.ErrorListener {
   public final EventMenuActivity activity;
   public final User store;
   /**
    * Context given to the token-expired dialog; every toast in this handler uses the activity's
    * context field instead.
    */
   public final Context context;

   public EventMenuOrdersErrorHandler(EventMenuActivity activity, User store, Context context){
      this.activity=activity;
      this.store=store;
      this.context=context;
   }
   @Override
   public void onErrorResponse(VolleyError error) {
      // Hidden before any branch runs, so the loading indicator never stays visible after a failed
      // request.
      this.activity.activityBar.setVisibility(View.GONE);
      Context toastContext;
      String message;
      // There is no ClientError branch here, so those errors get "Network error.".
      // NoConnectionError and NetworkError show the connection message.
      if (error instanceof ParseError) {
         toastContext = this.activity.context;
         message = "No orders found.";
         Toast.makeText(toastContext, message, Toast.LENGTH_SHORT).show();
      } else if (!(error instanceof NoConnectionError) && !(error instanceof NetworkError)) {
         if (error instanceof AuthFailureError) {
            try {
               this.store.showTokenExpiredDialog(this.context);
            } catch (Exception e) {
               // The credentials message is shown regardless.
            }

            toastContext = this.activity.context;
            message = "Wrong credentials";
            Toast.makeText(toastContext, message, Toast.LENGTH_SHORT).show();
         } else {
            toastContext = this.activity.context;
            // Reached by ClientError, server errors, timeouts and any other VolleyError not
            // matched above.
            message = "Network error.";
            Toast.makeText(toastContext, message, Toast.LENGTH_SHORT).show();
         }
      } else {
         toastContext = this.activity.context;
         message = "Please, check your internet connection.";
         Toast.makeText(toastContext, message, Toast.LENGTH_SHORT).show();
      }

   }
}
