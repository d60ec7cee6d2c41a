package app.handlers;

import android.view.View;
import android.widget.Toast;

import com.sysatia.refoundation.EventMenuActivity;

import app.base.util.log.LogHelper;
import app.participant.sync.EventTime;

import app.member.y0;

import io.realm.RealmQuery;

public class EventTimesCheckListener implements EventTime.ResultCallback{
    public final EventTimesResponseHandler owner;
    public final y0 realm;

    public EventTimesCheckListener(EventTimesResponseHandler owner, y0 realm) {
        this.owner = owner;
        this.realm = realm;
    }

    @Override
    public void onResult(boolean isSuccess) {
        // On failure this listener does nothing, so the progress view is left as it is.
        if(isSuccess){
            // Hidden before the lookup, so it is gone whether the list opens or the toast shows.
            owner.activity.progressView.setVisibility(View.GONE);
            RealmQuery timesQuery = LogHelper.where(realm, realm, EventTime.class);
            timesQuery.a("eventID", Integer.valueOf(owner.activity.eventId));
            // Only a non-empty result for this eventId opens the event times screen.
            if(timesQuery.b().isEmpty()){
                Toast.makeText(owner.activity.context, "No event times found", Toast.LENGTH_SHORT).show();
            }else {
                EventMenuActivity.openEventTimes(owner.activity);
            }
        }
    }
}
