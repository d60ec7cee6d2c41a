package app.handlers;

import com.sysatia.refoundation.EventTimesListActivity;

import app.participant.sync.EventTime;

import com.android.volley.Response;

import io.realm.Realm;

import org.json.JSONException;
import org.json.JSONObject;

public class EventTimesResponseHandler2 implements Response.Listener<JSONObject>{

    public final EventTimesListActivity activity;

    public EventTimesResponseHandler2(EventTimesListActivity activity){
        this.activity = activity;
    }

    @Override
    public void onResponse(JSONObject response) {
        // The Realm is closed when this method returns; the listener only touches the activity bar.
        try(Realm realm = Realm.getDefaultInstance()){
            EventTime.parseEventTimes(response, realm, new EventTimesCheckListener2(this));
        } catch (JSONException e) {
            // a malformed response is ignored
        }
    }
}
