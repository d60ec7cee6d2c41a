package app.handlers;

import android.content.Context;
import android.widget.Toast;

import com.sysatia.refoundation.EventMenuActivity;

import app.participant.sync.User;

public class EventMenuOrdersErrorHandler implements h.a.b.q.a {
   public final EventMenuActivity activity;
   public final User store;
   public final Context context;

   public EventMenuOrdersErrorHandler(EventMenuActivity activity, User store, Context context){
      this.activity=activity;
      this.store=store;
      this.context=context;
   }
   @Override
   public void a(h.a.b.u error) {
      // Loading is hidden before any message.
      this.activity.loadingView.setVisibility(8);
      Context toastContext;
      String message;
      // There is no e branch here, so those errors get "Network error.". m_2 and k_2 show the
      // connection message.
      if (error instanceof h.a.b.n_2) {
         toastContext = this.activity.context;
         message = "No orders found.";
         Toast.makeText(toastContext, message, 0).show();
      } else if (!(error instanceof h.a.b.m_2) && !(error instanceof h.a.b.k_2)) {
         if (error instanceof h.a.b.a) {
            try {
               this.store.showTokenExpiredDialog(this.context);
            } catch (Exception e) {
               // The credentials message is shown regardless.
            }

            toastContext = this.activity.context;
            message = "Wrong credentials";
            Toast.makeText(toastContext, message, 0).show();
         } else {
            toastContext = this.activity.context;
            message = "Network error.";
            Toast.makeText(toastContext, message, 0).show();
         }
      } else {
         toastContext = this.activity.context;
         message = "Please, check your internet connection.";
         Toast.makeText(toastContext, message, 0).show();
      }

   }
}
