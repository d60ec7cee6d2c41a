package app.handlers;

import android.content.Context;
import android.widget.Toast;

import com.sysatia.refoundation.EventMenuActivity;

import app.participant.sync.User;

public class EventMenuVolunteersErrorHandler implements h.a.b.q.a {
   public final EventMenuActivity activity;
   public final User store;
   public final Context context;

   public EventMenuVolunteersErrorHandler(EventMenuActivity activity, User store, Context context){
      this.activity=activity;
      this.store=store;
      this.context=context;
   }
   @Override
   public void a(h.a.b.u error) {
      // Loading is hidden before any message.
      this.activity.loadingView.setVisibility(8);
      // n_2 and e both show "No Volunteers found.", and m_2 and k_2 show the connection message.
      // The dialog uses the stored context, while the toasts use the activity's context.
      if (error instanceof h.a.b.n_2) {
         Toast.makeText(this.activity.context, "No Volunteers found.", 0).show();
      } else if (!(error instanceof h.a.b.m_2) && !(error instanceof h.a.b.k_2)) {
         if (error instanceof h.a.b.a) {
            try {
               this.store.showTokenExpiredDialog(this.context);
            } catch (Exception e) {
               // The credentials message is shown regardless.
            }

            Toast.makeText(this.activity.context, "Wrong credentials", 0).show();
         } else if (error instanceof h.a.b.e) {
            Toast.makeText(this.activity.context, "No Volunteers found.", 0).show();
         } else {
            Toast.makeText(this.activity.context, "Network error.", 0).show();
         }
      } else {
         Toast.makeText(this.activity.context, "Please, check your internet connection.", 0).show();
      }

   }
}
