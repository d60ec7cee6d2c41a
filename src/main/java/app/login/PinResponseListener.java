/*
 * Saves the events from a successful PIN response into Realm, then hides the progress bar and
 * opens the events list.
 */
package app.login;

import android.view.View;

import com.android.volley.Response;

import io.realm.Realm;

import org.json.JSONException;
import org.json.JSONObject;

public class PinResponseListener implements Response.Listener<JSONObject> {

    public final PinLoginFragment owner;

    public PinResponseListener(PinLoginFragment ownerVal) {
        owner = ownerVal;
    }

    @Override
    public void onResponse(JSONObject response) {
        try
        {
            try (Realm realm = Realm.getDefaultInstance())
            {
                owner.dataSaver.parseEvents(response, realm);
            }
            catch (JSONException jsonException)
            {
                //ignore json exception
            }
        }
        finally
        {
            // Sits in the finally block, so the events list opens even when parsing throws and
            // nothing was saved.
            owner.progressBar.setVisibility(View.GONE);
            owner.openEventsList();
        }
    }
}
