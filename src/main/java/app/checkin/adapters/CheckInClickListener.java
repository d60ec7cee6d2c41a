/*
 * Handles a tap on a ticket row's check-in button. It flips the ticket's checked-in flag in a
 * Realm transaction, repaints the row through its holder, then passes the ticket and the view's
 * context to overwriteScan.
 */
package app.checkin.adapters;

import android.view.View;

import app.participant.sync.Ticket;

import io.realm.Realm;

public class CheckInClickListener implements View.OnClickListener {

    public final TicketsAdapter.TicketViewHolder holder;
    public final Ticket ticket;

    public CheckInClickListener(TicketsAdapter.TicketViewHolder holder, Ticket ticket) {
        this.holder = holder;
        this.ticket = ticket;
    }

    @Override
    public void onClick(View v) {
        // Toggle checked-in status in local db
        try (Realm realm = Realm.getDefaultInstance()) {
            // executeTransaction runs the block synchronously and commits before returning, so the
            // reads below see the new value.
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm backgroundRealm) {
                    ticket.setCheckedIn(ticket.getCheckedIn() ^ 1);
                }
            });
        }

        // Refresh the displayed status
        holder.updateCheckState(ticket.getCheckedIn() == 1);
        ticket.overwriteScan(v.getContext());
    }
}
