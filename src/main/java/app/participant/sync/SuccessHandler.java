/*
 * Realm transaction success hook that reports a completed orders check by passing true to the
 * callback, which must implement OrdersCheckCallback or the cast throws.
 */
package app.participant.sync;

import app.handlers.OrdersCheckCallback;

import io.realm.Realm;

public final class SuccessHandler implements Realm.Transaction.OnSuccess {
    public final Order.SyncCallback callback;

    public SuccessHandler(Order.SyncCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        ((OrdersCheckCallback)callback).onOrdersChecked(true);
    }
}
