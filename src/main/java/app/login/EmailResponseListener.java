/*
 * Takes the JSON body of a successful login response, hands it to User for saving with an
 * EmailLoginResult callback, then parses events from the same body, both within one Realm instance
 * that the try-with-resources closes afterwards.
 */
package app.login;

import android.util.Log;
import android.view.View;

import com.android.volley.Response;

import app.participant.sync.Event;
import app.participant.sync.User;

import io.realm.Realm;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailResponseListener implements Response.Listener<JSONObject> {

    public final EmailLoginFragment owner;

    public EmailResponseListener(EmailLoginFragment ownerVal) {
        owner = ownerVal;
    }

    @Override
    public void onResponse(JSONObject response) {
        try
        {
            try (Realm realm = Realm.getDefaultInstance())
            {
                User.saveUserWithCallback(response, realm, new EmailLoginResult(this));
                Event.parseEvents(response, realm);
            }
            catch (JSONException jsonException)
            {
                Log.d("Login Fragment", "json exception: " + jsonException.toString());
            }
        }
        finally
        {
            // Runs after both calls whether or not a JSONException was caught, so the bar is
            // hidden for every response.
            owner.progressBar.setVisibility(View.GONE);
        }
    }
}
