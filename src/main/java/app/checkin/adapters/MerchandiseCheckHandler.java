/*
 * Runs after merchandise has been fetched and parsed. On success it checks whether Realm now holds
 * any Merchandise for the event year, then either shows a toast that none was found or navigates
 * with (eventYearId, 1); on failure it does nothing.
 */
package app.checkin.adapters;

import android.widget.Toast;

import app.participant.sync.Merchandise;

import io.realm.Realm;
import io.realm.RealmQuery;

public class MerchandiseCheckHandler implements Merchandise.CompletionCallback {

    public final TimesAdapter owner;
    public final Realm realm;
    public final int eventYearId;

    public MerchandiseCheckHandler(TimesAdapter owner, Realm realm, int eventYearId) {
        this.owner = owner;
        this.realm = realm;
        this.eventYearId = eventYearId;
    }

    @Override
    public void onResult(boolean success) {
        if (success) {
            RealmQuery<Merchandise> query = realm.where(Merchandise.class);
            query.equalTo("eventID", eventYearId);
            if (query.findAll().isEmpty()) {
                Toast.makeText(owner.context, "No Merchandise found", Toast.LENGTH_SHORT).show();
            } else {
                owner.merchandiseNavigator.onValues(eventYearId, 1);
            }
        }
    }
}
