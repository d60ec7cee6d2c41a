package app.handlers;

import android.util.Log;

import com.sysatia.refoundation.CameraScannerActivity;

import app.participant.sync.Ticket;

import h.a.a.a.a;

import app.member.y0;

import io.realm.RealmQuery;

/**
 * Finds the scanned ticket and flips its check-in state.
 */
public class TicketScanCallback implements Ticket.ResultListener {
      public final CameraScannerActivity activity;
      public final y0 transaction;
      public final String ticketHash;

      public TicketScanCallback(CameraScannerActivity activity, y0 transaction, String ticketHash){
         this.activity=activity;
         this.transaction=transaction;
         this.ticketHash=ticketHash;
      }

      public void a(Boolean found) {
         // found is a Boolean, so null throws NullPointerException on unboxing.
         if (found) {
            CameraScannerActivity scanner = this.activity;
            y0 realm = this.transaction;
            RealmQuery query = a.a(realm, realm, Ticket.class);
            query.a("ticketHash", this.ticketHash, i.b.i_2.SENSITIVE);
            scanner.ticket = (Ticket)query.c();
            // Both branches flip the flag the same way. They differ only in the log and the status
            // passed to showResultDialog: 1 when the ticket was at 1, otherwise 0.
            if (this.activity.ticket.getCheckedIn() == 1) {
               this.transaction.a(new y0.a() {
                  @Override
                  public void a(y0 transactionRealm) {
                     Ticket ticket = TicketScanCallback.this.activity.ticket;
                     ticket.setCheckedIn(ticket.getCheckedIn() ^ 1);
                  }
               });
               Log.d("Camera", "scanTicket: Trigger check in");
               scanner = this.activity;
               scanner.showResultDialog("View Order", scanner.ticket.getOrderId(), 1, "Ticket");
            } else {
               this.transaction.a(new y0.a() {
                  @Override
                  public void a(y0 transactionRealm) {
                     Ticket ticket = TicketScanCallback.this.activity.ticket;
                     ticket.setCheckedIn(ticket.getCheckedIn() ^ 1);
                  }
               });
               Log.d("Camera", "scanTicket: Trigger check out");
               scanner = this.activity;
               scanner.showResultDialog("View Order", scanner.ticket.getOrderId(), 0, "Ticket");
            }
         } else {
            // An unknown hash shows the dialog with empty text, id 0 and status 2.
            this.activity.showResultDialog("", 0, 2, "");
         }

      }
   }
