/*
 * After a Realm transaction commits, passes true to the CallbackForwarder it holds, which the
 * callback must be.
 */
package app.participant.sync;

import io.realm.Realm;

public final class SuccessCallback2 implements Realm.Transaction.OnSuccess {
    public final Ticket.BooleanCallback callback;

    public SuccessCallback2(Ticket.BooleanCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        ((CallbackForwarder) callback).forwardResult(true);
    }
}
