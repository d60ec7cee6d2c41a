package app.handlers;

import com.sysatia.refoundation.EventMenuActivity;

import app.participant.sync.EventTime;

import com.android.volley.Response;

import io.realm.Realm;

import org.json.JSONException;
import org.json.JSONObject;

public class EventTimesResponseHandler implements Response.Listener<JSONObject>{
    public final EventMenuActivity activity;

    public EventTimesResponseHandler(EventMenuActivity activity){
        this.activity = activity;
    }

    @Override
    public void onResponse(JSONObject response) {
        // The listener gets this same Realm, which try-with-resources closes when this method
        // returns.
        try (Realm realm = Realm.getDefaultInstance()){
            EventTime.parseEventTimes(response, realm, new EventTimesCheckListener(this,realm));
        } catch (JSONException e) {
            // a malformed response is ignored
        }
    }
}
