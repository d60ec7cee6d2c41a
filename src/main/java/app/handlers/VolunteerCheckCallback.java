package app.handlers;

import android.widget.Toast;

import com.sysatia.refoundation.EventMenuActivity;

import app.participant.sync.Volunteer;

import h.a.a.a.a;

import app.member.y0;

import io.realm.RealmQuery;

public class VolunteerCheckCallback implements Volunteer.VolunteerCallback {
   public final EventMenuResponseHandler handler;
   public final y0 transaction;

   public VolunteerCheckCallback(EventMenuResponseHandler handler, y0 transaction){
      this.handler=handler;
      this.transaction=transaction;
   }
   /**
    * The success flag is ignored. The result depends only on stored volunteers for this event.
    */
   public void a(boolean success) {
      y0 realm = this.transaction;
      RealmQuery query = a.a(realm, realm, Volunteer.class);
      query.a("eventID", Integer.valueOf(this.handler.activity.eventId));
      // With none found, loading is hidden and a toast is shown.
      if (query.b().isEmpty()) {
         this.handler.activity.loadingView.setVisibility(8);
         Toast.makeText(this.handler.activity.context, "No volunteers found", 0).show();
      } else {
         EventMenuActivity.showVolunteers(this.handler.activity);
      }

   }
}
