/*
 * Volley listener that saves members from a JSON response into the default Realm through
 * Member.saveMembersWithCallback with no callback. The realm is closed in finally whether saving
 * succeeds or throws.
 */
package app.handlers;

import com.sysatia.refoundation.MembersListActivity;

import app.participant.sync.Member;

import com.android.volley.Response;

import io.realm.Realm;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonResponseHandler implements Response.Listener {
   @Override
   public void onResponse(Object response) {
      try {
         Realm realm = Realm.getDefaultInstance();
         // Tracks a failure so the close in finally attaches its own exception as suppressed
         // rather than hiding the original one.
         Throwable primary = null;

         try {
            // Null is passed as the callback, so this handler gets no notice when saving ends.
            Member.saveMembersWithCallback((JSONObject)response, realm, null);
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

   /**
    * The constructor stores nothing, so instances carry no state.
    */
   public JsonResponseHandler(MembersListActivity activity) {
   }
}
