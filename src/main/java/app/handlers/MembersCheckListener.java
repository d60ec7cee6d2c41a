/*
 * Runs after members are saved into Realm. On success it counts the Member rows for the activity's
 * eventId in the shared Realm. If there are none, it hides the progress bar, logs, and shows a
 * toast. Otherwise it opens the members screen and leaves the bar as it is. On failure it does
 * nothing. The Realm is the one MembersResponseHandler closes when its onResponse returns.
 */
package app.handlers;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.sysatia.refoundation.EventMenuActivity;

import app.participant.sync.Member;

import io.realm.Realm;
import io.realm.RealmQuery;

public class MembersCheckListener implements Member.MemberCallback{
    public final MembersResponseHandler owner;
    public final Realm realm;

    public MembersCheckListener(MembersResponseHandler owner, Realm realm) {
        this.owner = owner;
        this.realm = realm;
    }

    @Override
    public void onResult(boolean isSuccess) {
        if(isSuccess){
            RealmQuery membersQuery = realm.where(Member.class);
            membersQuery.equalTo("eventID", owner.activity.eventId);
            if(membersQuery.findAll().isEmpty()){
                owner.activity.activityBar.setVisibility(View.GONE);
                Log.d("Event Menu", "onResponse: no members for that event found, eventID "+owner.activity.eventId);
                Toast.makeText(owner.activity.context, "No Members found", Toast.LENGTH_SHORT).show();
            }else {
                EventMenuActivity.openMembers(owner.activity);
            }
        }
    }

}
