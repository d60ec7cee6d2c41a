/*
 * Volley error listener for the event-menu volunteers request. It hides the activity bar and then
 * shows a single toast chosen by the error's type. On an auth failure it first calls the store's
 * token-expired dialog. Any type not matched falls through to a generic network-error toast.
 */
package app.handlers;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.sysatia.refoundation.EventMenuActivity;

import app.participant.sync.User;

public class EventMenuVolunteersErrorHandler implements Response.ErrorListener {
   public final EventMenuActivity activity;
   public final User store;
   /**
    * Used only for the token-expired dialog.
    */
   public final Context context;

   public EventMenuVolunteersErrorHandler(EventMenuActivity activity, User store, Context context){
      this.activity=activity;
      this.store=store;
      this.context=context;
   }
   @Override
   public void onErrorResponse(VolleyError error) {
      // Runs before any branch so the progress indicator never stays visible after a failure.
      this.activity.activityBar.setVisibility(View.GONE);
      // ParseError and ClientError both show "No Volunteers found.", and NoConnectionError and NetworkError show the connection message.
      // The dialog uses the stored context, while the toasts use the activity's context.
      if (error instanceof ParseError) {
         Toast.makeText(this.activity.context, "No Volunteers found.", Toast.LENGTH_SHORT).show();
      } else if (!(error instanceof NoConnectionError) && !(error instanceof NetworkError)) {
         if (error instanceof AuthFailureError) {
            try {
               this.store.showTokenExpiredDialog(this.context);
            } catch (Exception e) {
               // The credentials message is shown regardless.
            }

            Toast.makeText(this.activity.context, "Wrong credentials", Toast.LENGTH_SHORT).show();
         } else if (error instanceof ClientError) {
            Toast.makeText(this.activity.context, "No Volunteers found.", Toast.LENGTH_SHORT).show();
         } else {
            // Reached by server errors, timeouts and any other VolleyError not matched above.
            Toast.makeText(this.activity.context, "Network error.", Toast.LENGTH_SHORT).show();
         }
      } else {
         Toast.makeText(this.activity.context, "Please, check your internet connection.", Toast.LENGTH_SHORT).show();
      }

   }
}
