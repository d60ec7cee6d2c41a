/*
 * Realm transaction error hook that reports a failed orders check by passing false to the
 * callback, which must implement OrdersCheckCallback or the cast throws.
 */
package app.participant.sync;

import app.handlers.OrdersCheckCallback;

import io.realm.Realm;

public final class ErrorHandler2 implements Realm.Transaction.OnError {
    public final Order.SyncCallback callback;

    public ErrorHandler2(Order.SyncCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onError(Throwable error) {
        ((OrdersCheckCallback)callback).onOrdersChecked(false);
    }
}
