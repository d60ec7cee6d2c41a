package app.handlers;

import com.sysatia.refoundation.EventTimesListActivity;

import app.participant.sync.EventTime;

import h.a.b.q;

import app.member.y0;

import org.json.JSONException;
import org.json.JSONObject;

public class EventTimesResponseHandler2 implements q.b{

    public final EventTimesListActivity activity;

    public EventTimesResponseHandler2(EventTimesListActivity activity){
        this.activity = activity;
    }

    @Override
    public void a(Object o) {
        // A response that is not a JSONObject throws ClassCastException, which is not caught.
        JSONObject response = (JSONObject) o;
        // The y0 is closed when this method returns; the listener only touches the activity bar.
        try(y0 realm = y0.p()){
            EventTime.parseEventTimes(response, realm, new EventTimesCheckListener2(this));
        } catch (JSONException e) {
            // a malformed response is ignored
        }
    }
}
