/*
 * Decides what follows a participant sync. It opens the participants screen only when the sync
 * succeeded and at least one Participant exists for the activity's eventId. A failed sync or an
 * empty result hides the progress bar and shows a toast instead. The Realm is the one
 * EventDetailsResponseHandler closes after its participants callback returns.
 */
package app.handlers;

import android.view.View;
import android.widget.Toast;

import com.sysatia.refoundation.EventMenuActivity;

import app.participant.sync.Participant;

import io.realm.Realm;
import io.realm.RealmQuery;

public class ParticipantsCheckListener implements Participant.SyncListener {
    public final EventDetailsResponseHandler owner;
    public final Realm realm;

    public ParticipantsCheckListener(EventDetailsResponseHandler owner, Realm realm) {
        this.owner = owner;
        this.realm = realm;
    }

    @Override
    public void showParticipantsIfPresent(boolean isSuccess) {
        if(isSuccess){
            RealmQuery items = realm.where(Participant.class);
            items.equalTo("eventID", owner.activity.eventId);
            if(!items.findAll().isEmpty()){
                EventMenuActivity.openParticipants(owner.activity);
                return;
            }
        }
        owner.activity.activityBar.setVisibility(View.GONE);
        Toast.makeText(owner.activity.context, "No participants found", Toast.LENGTH_SHORT).show();
    }
}
