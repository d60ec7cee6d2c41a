package app.handlers;

import com.sysatia.refoundation.EventMenuActivity;

import app.participant.sync.EventTime;

import h.a.b.q;

import app.member.y0;

import org.json.JSONException;
import org.json.JSONObject;

public class EventTimesResponseHandler implements q.b{
    public final EventMenuActivity activity;

    public EventTimesResponseHandler(EventMenuActivity activity){
        this.activity = activity;
    }

    @Override
    public void a(Object o) {
        // Assumes the response is a JSONObject; anything else throws ClassCastException, which is
        // not caught.
        JSONObject response = (JSONObject) o;
        // The listener gets this same y0, which try-with-resources closes when this method
        // returns.
        try (y0 realm = y0.p()){
            EventTime.parseEventTimes(response, realm, new EventTimesCheckListener(this,realm));
        } catch (JSONException e) {
            // a malformed response is ignored
        }
    }
}
