/*
 * Runs after event times are parsed into Realm. On success it hides the progress bar and counts
 * the EventTime rows for the activity's eventId. It shows a toast when there are none and opens
 * the event times screen otherwise. On failure it does nothing, so the bar stays visible. The
 * Realm must still be open when onResult runs.
 */
package app.handlers;

import android.view.View;
import android.widget.Toast;

import com.sysatia.refoundation.EventMenuActivity;

import app.participant.sync.EventTime;

import io.realm.Realm;

import io.realm.RealmQuery;

public class EventTimesCheckListener implements EventTime.ResultCallback{
    public final EventTimesResponseHandler owner;
    public final Realm realm;

    public EventTimesCheckListener(EventTimesResponseHandler owner, Realm realm) {
        this.owner = owner;
        this.realm = realm;
    }

    @Override
    public void onResult(boolean isSuccess) {
        if(isSuccess){
            owner.activity.activityBar.setVisibility(View.GONE);
            RealmQuery timesQuery = realm.where(EventTime.class);
            timesQuery.equalTo("eventID", owner.activity.eventId);
            if(timesQuery.findAll().isEmpty()){
                Toast.makeText(owner.activity.context, "No event times found", Toast.LENGTH_SHORT).show();
            }else {
                EventMenuActivity.openEventTimes(owner.activity);
            }
        }
    }
}
