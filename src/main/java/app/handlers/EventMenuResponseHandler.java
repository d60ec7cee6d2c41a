/*
 * Volley listener for event-menu data. It opens the default Realm and parses jobs and then
 * volunteers from the response into it, passing a VolunteerCheckCallback that holds the same
 * realm. The realm is closed in finally before the method returns.
 */
package app.handlers;

import com.sysatia.refoundation.EventMenuActivity;

import app.participant.sync.Job2;
import app.participant.sync.Volunteer;

import com.android.volley.Response;

import io.realm.Realm;

import org.json.JSONException;
import org.json.JSONObject;

public class EventMenuResponseHandler implements Response.Listener {
   public final EventMenuActivity activity;

   public EventMenuResponseHandler(EventMenuActivity activity){this.activity=activity;}
   @Override
   public void onResponse(Object response) {
      // The raw listener receives Object, so a response that is not a JSONObject throws
      // ClassCastException, which is not caught here.
      JSONObject json = (JSONObject)response;

      try {
         Realm realm = Realm.getDefaultInstance();
         Throwable primary = null;

         try {
            Job2.parseJobs(json, realm);
            // The callback queries this realm, so its queries only work if it is invoked before
            // this method closes the realm.
            VolunteerCheckCallback callback = new VolunteerCheckCallback(this, realm);
            Volunteer.parseVolunteers(json, realm, callback);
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
                  realm.close();
               }
            }

         }
      } catch (JSONException e) {
         // A malformed response is ignored.
      }

   }
}
