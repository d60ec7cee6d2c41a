/*
 * Turns a Realm transaction's outcome into a ticket-lookup result by passing true or false to a
 * listener that must implement TicketScanCallback.
 */
package app.participant.sync;

import app.handlers.TicketScanCallback;

public class CallbackForwarder implements Ticket.BooleanCallback {
    public final Ticket.ResultListener listener;

    public CallbackForwarder(Ticket.ResultListener listener) {
        this.listener = listener;
    }

    public void forwardResult(Boolean result) {
        if (result) {
            ((TicketScanCallback) this.listener).onTicketLookup(true);
        } else {
            ((TicketScanCallback) this.listener).onTicketLookup(false);
        }
    }
}
