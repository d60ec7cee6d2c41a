/*
 * On a failed Realm transaction, passes false to the CallbackForwarder it holds, which the
 * callback must be.
 */
package app.participant.sync;

import io.realm.Realm;

public final class ErrorCallback2 implements Realm.Transaction.OnError {
    public final Ticket.BooleanCallback callback;

    public ErrorCallback2(Ticket.BooleanCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onError(Throwable error) {
        ((CallbackForwarder) callback).forwardResult(false);
    }
}
