/*
 * Writes a JSON array of ticket rows into Realm as one transaction; searchTicket passes it the
 * response's tickets array. Each row is upserted by ticket id, and the unparsed fields sendStatus,
 * uploadStatus and scanCount take the constructor defaults 1, 0 and 0.
 */
package app.participant.sync;

import io.realm.Realm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TicketSyncTransaction implements Realm.Transaction {
    public final JSONArray tickets;

    public TicketSyncTransaction(JSONArray tickets) {
        this.tickets = tickets;
    }

    @Override
    public void execute(Realm realm) {
        // The reused instance is safe because copyToRealmOrUpdate copies it. A row missing a key
        // is skipped.
        Ticket ticket = new Ticket();
        for ( int i = 0; i < this.tickets.length(); i++ ) {
            try {
                JSONObject jObj = this.tickets.getJSONObject(i);
                // Every parsed field is set again for each row, so nothing from a previous row
                // leaks into a copied one; a row that throws partway is never copied.
                ticket.setTicketId(jObj.getInt("ticket_id"));
                ticket.setOrderId(jObj.getInt("order_id"));
                ticket.setEventYearId(jObj.getInt("event_year_id"));
                ticket.setTicketHash(jObj.getString("ticket_hash"));
                ticket.setTicketPrice(jObj.getString("ticket_price"));
                ticket.setTicketInformation(jObj.getString("ticket_information"));
                ticket.setPhotoUrl(jObj.getString("photo_url"));
                ticket.setCheckedIn(jObj.getInt("checked_in"));
                ticket.setScanType(jObj.getInt("scan_type"));
                ticket.setScanDay(jObj.getInt("scan_day"));
                ticket.setValid(jObj.getInt("valid"));
                realm.copyToRealmOrUpdate(ticket);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
