package app.handlers;

import android.util.Log;

import com.sysatia.refoundation.EventMenuActivity;

import app.participant.sync.Member;

import h.a.b.q;

import app.member.y0;

import org.json.JSONException;
import org.json.JSONObject;

public class MembersResponseHandler implements q.b{

    public final EventMenuActivity activity;

    public MembersResponseHandler(EventMenuActivity activity){
        this.activity = activity;
    }

    @Override
    public void a(Object o) {
        JSONObject response = (JSONObject) o;
        // Logs the whole response body on every call.
        Log.d("Event Menu", "request members onResponse: " + response.toString());
        // The y0 passed to the listener is closed when this method returns; a JSONException is
        // only logged.
        try(y0 realm = y0.p()){
            Member.saveMembersWithCallback(response, realm, new MembersCheckListener(this,realm));
        } catch  (JSONException e) {
            Log.d("Event Menu", "json exception: " + e.toString());
        }
    }
}
