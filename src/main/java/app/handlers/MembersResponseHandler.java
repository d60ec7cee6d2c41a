/*
 * Handles a members response. It logs the body, then saves the members through
 * Member.saveMembersWithCallback into a new Realm. A MembersCheckListener bound to that Realm
 * decides what to show next.
 */
package app.handlers;

import android.util.Log;

import com.sysatia.refoundation.EventMenuActivity;

import app.participant.sync.Member;

import com.android.volley.Response;

import io.realm.Realm;

import org.json.JSONException;
import org.json.JSONObject;

public class MembersResponseHandler implements Response.Listener{

    public final EventMenuActivity activity;

    public MembersResponseHandler(EventMenuActivity activity){
        this.activity = activity;
    }

    @Override
    public void onResponse(Object o) {
        // The raw Listener passes an Object, so this handler must sit on a request that delivers a
        // JSONObject, or the cast throws.
        JSONObject response = (JSONObject) o;
        Log.d("Event Menu", "request members onResponse: " + response.toString());
        // The Realm passed to the listener is closed when this method returns; a JSONException is
        // only logged.
        try(Realm realm = Realm.getDefaultInstance()){
            Member.saveMembersWithCallback(response, realm, new MembersCheckListener(this,realm));
        } catch  (JSONException e) {
            Log.d("Event Menu", "json exception: " + e.toString());
        }
    }
}
