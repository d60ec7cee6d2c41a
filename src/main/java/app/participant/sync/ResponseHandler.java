/*
 * Handles a successful task response by storing its jobs and then the user data it carries in
 * Realm. If the response has no jobs array, parseJobs throws before the user is saved, and the
 * error is only logged.
 */
package app.participant.sync;

import android.util.Log;

import com.android.volley.Response;

import io.realm.Realm;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseHandler implements Response.Listener {
    public ResponseHandler(Job2 job){
    }
    @Override public void onResponse(Object response) {
        JSONObject tasksObject = (JSONObject) response;

        try (Realm realm = Realm.getDefaultInstance()) {
            //Parse all jobs and put them in the database
            Job2.parseJobs(tasksObject,realm);
            User.saveUserWithCallback(tasksObject, realm, null);
        } catch(JSONException e){
            Log.e("ResponseHandler", "Failed to parse task response", e);

        }




    }
}
