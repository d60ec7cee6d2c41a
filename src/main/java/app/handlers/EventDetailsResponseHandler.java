/*
 * Stores an event's details from a JSON response. It starts one async Realm transaction that
 * inserts the "merchandise" array, then a second that parses "participants". That second
 * transaction's success or error path goes through SuccessCallback or ErrorCallback to a
 * ParticipantsCheckListener. The listener shares this handler's Realm, so the Realm stays open
 * until one of those paths has finished.
 */
package app.handlers;

import android.util.Log;

import com.sysatia.refoundation.EventMenuActivity;

import app.participant.sync.ErrorCallback;
import app.participant.sync.MerchandiseInserter;
import app.participant.sync.ParticipantParseTransaction;
import app.participant.sync.SuccessCallback;

import com.android.volley.Response;

import io.realm.Realm;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventDetailsResponseHandler implements Response.Listener<JSONObject> {

    public final EventMenuActivity activity;

    public EventDetailsResponseHandler(EventMenuActivity activity){
        this.activity = activity;
    }

    @Override
    public void onResponse(JSONObject response) {
        final Realm realm = Realm.getDefaultInstance();
        try {
            Log.d("Event Menu", "onResponse: "+response.toString());
            JSONArray ite = response.getJSONArray("merchandise");
            // No callbacks are attached, so nothing waits for the merchandise insert or reports on
            // it.
            realm.executeTransactionAsync(new MerchandiseInserter(ite),null,null);
            ParticipantsCheckListener showItems = new ParticipantsCheckListener(this,realm);
            JSONArray eventParticipants = response.getJSONArray("participants");
            final SuccessCallback onSuccess = new SuccessCallback(showItems);
            final ErrorCallback onError = new ErrorCallback(showItems);
            realm.executeTransactionAsync(new ParticipantParseTransaction(eventParticipants), new Realm.Transaction.OnSuccess() {
                @Override
                public void onSuccess() {
                    try {
                        onSuccess.onSuccess();
                    } finally {
                        // Closing in finally releases the Realm even if the success callback
                        // throws.
                        realm.close();
                    }
                }
            }, new Realm.Transaction.OnError() {
                @Override
                public void onError(Throwable error) {
                    try {
                        onError.onError(error);
                    } finally {
                        realm.close();
                    }
                }
            });
        }catch (Exception e){
            Log.d("Event Menu", "onResponse: " + response.toString());
            Log.d("Event Menu", "json exception: "+e.toString());
            // A missing key or any other exception here is only logged, and the Realm is closed on
            // this path instead.
            realm.close();
        }
    }
}
