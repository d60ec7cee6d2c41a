/*
 * Volley error listener for the members list. It hides the activity's progress bar and shows one
 * toast chosen by the error's type, first trying the store's token-expired dialog on an auth
 * failure. Unlike the event-menu handlers, the dialog and every toast here use the context given
 * at construction.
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

import com.sysatia.refoundation.MembersListActivity;

import app.participant.sync.User;

public class MembersErrorHandler implements Response.ErrorListener {
   public final MembersListActivity activity;
   /**
    * Used both for the token-expired dialog and for every toast.
    */
   public final Context context;
   public final User store;

   @Override
   public void onErrorResponse(VolleyError error) {
      this.activity.activityBar.setVisibility(View.GONE);
      Context toastContext;
      String message;
      // Each error type maps to one toast. NoConnectionError and NetworkError share the connection message, and any
      // unmatched type gets "Network error.".
      if (error instanceof ParseError) {
         // A response that could not be parsed is reported as no members at all.
         toastContext = this.context;
         message = "No Members found.";
         Toast.makeText(toastContext, message, Toast.LENGTH_SHORT).show();
      } else if (!(error instanceof NoConnectionError) && !(error instanceof NetworkError)) {
         if (error instanceof AuthFailureError) {
            try {
               this.store.showTokenExpiredDialog(this.context);
            } catch (Exception e) {
               // The credentials message is shown regardless.
            }

            toastContext = this.context;
            message = "Wrong credentials";
            Toast.makeText(toastContext, message, Toast.LENGTH_SHORT).show();
         } else if (error instanceof ClientError) {
            toastContext = this.context;
            message = "No new Members found.";
            Toast.makeText(toastContext, message, Toast.LENGTH_SHORT).show();
         } else {
            toastContext = this.context;
            message = "Network error.";
            Toast.makeText(toastContext, message, Toast.LENGTH_SHORT).show();
         }
      } else {
         toastContext = this.context;
         message = "Please, check your internet connection.";
         Toast.makeText(toastContext, message, Toast.LENGTH_SHORT).show();
      }

   }

   /**
    * Arguments come in the order activity, context, store, which differs from the event-menu
    * handlers' order of activity, store, context.
    */
   public MembersErrorHandler(MembersListActivity activity, Context context, User store) {
      this.activity = activity;
      this.context = context;
      this.store = store;
   }
}
