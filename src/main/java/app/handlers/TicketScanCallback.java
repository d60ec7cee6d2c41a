/*
 * Handles the result of a ticket lookup by hash. When the ticket is found, it loads the matching
 * Ticket from the held realm into the activity and flips its checked-in flag in a synchronous
 * transaction. It then shows a result dialog with the order id and a status taken from the flag as
 * it was before the flip. When the ticket is not found, it shows the dialog with status 2 and
 * empty text.
 */
package app.handlers;

import android.util.Log;

import com.sysatia.refoundation.CameraScannerActivity;

import app.participant.sync.Ticket;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;

public class TicketScanCallback implements Ticket.ResultListener {
      public final CameraScannerActivity activity;
      public final Realm realm;
      public final String ticketHash;

      public TicketScanCallback(CameraScannerActivity activity, Realm realm, String ticketHash){
         this.activity=activity;
         this.realm=realm;
         this.ticketHash=ticketHash;
      }

      public void onTicketLookup(Boolean found) {
         if (found) {
            CameraScannerActivity scanner = this.activity;
            RealmQuery query = realm.where(Ticket.class);
            // The hash must match exactly, letter case included.
            query.equalTo("ticketHash", this.ticketHash, Case.SENSITIVE);
            scanner.ticket = (Ticket)query.findFirst();
            if (this.activity.ticket.getCheckedIn() == 1) {
               // executeTransaction runs synchronously on this thread, so the flag is already
               // flipped when the dialog below is shown.
               this.realm.executeTransaction(new Realm.Transaction() {
                  @Override
                  public void execute(Realm transactionRealm) {
                     Ticket ticket = TicketScanCallback.this.activity.ticket;
                     ticket.setCheckedIn(ticket.getCheckedIn() ^ 1);
                  }
               });
               Log.d("Camera", "scanTicket: Trigger check in");
               scanner = this.activity;
               // Status 1 reflects the value read before the flip; the stored ticket now holds 0.
               scanner.showResultDialog("View Order", scanner.ticket.getOrderId(), 1, "Ticket");
            } else {
               this.realm.executeTransaction(new Realm.Transaction() {
                  @Override
                  public void execute(Realm transactionRealm) {
                     Ticket ticket = TicketScanCallback.this.activity.ticket;
                     ticket.setCheckedIn(ticket.getCheckedIn() ^ 1);
                  }
               });
               Log.d("Camera", "scanTicket: Trigger check out");
               scanner = this.activity;
               // Status 0 reflects the value read before the flip; a ticket that held 0 now holds
               // 1.
               scanner.showResultDialog("View Order", scanner.ticket.getOrderId(), 0, "Ticket");
            }
         } else {
            // Status 2 with an empty title and type and order id 0 is the not-found result.
            this.activity.showResultDialog("", 0, 2, "");
         }

      }
   }
