/*
 * Callback run after volunteers are parsed. It queries the held realm for volunteers with the
 * activity's event id and either shows them or hides the progress bar with a "No volunteers found"
 * toast.
 */
package app.handlers;

import android.view.View;
import android.widget.Toast;

import com.sysatia.refoundation.EventMenuActivity;

import app.participant.sync.Volunteer;

import io.realm.Realm;
import io.realm.RealmQuery;

public class VolunteerCheckCallback implements Volunteer.VolunteerCallback {
   public final EventMenuResponseHandler handler;
   /**
    * Realm opened by EventMenuResponseHandler and closed when its onResponse finishes; it must
    * still be open when onVolunteersChecked runs.
    */
   public final Realm realm;

   public VolunteerCheckCallback(EventMenuResponseHandler handler, Realm realm){
      this.handler=handler;
      this.realm=realm;
   }
   public void onVolunteersChecked(boolean success) {
      RealmQuery query = realm.where(Volunteer.class);
      query.equalTo("eventID", this.handler.activity.eventId);
      if (query.findAll().isEmpty()) {
         this.handler.activity.activityBar.setVisibility(View.GONE);
         Toast.makeText(this.handler.activity.context, "No volunteers found", Toast.LENGTH_SHORT).show();
      } else {
         EventMenuActivity.showVolunteers(this.handler.activity);
      }

   }
}
