/*
 * Realm success callback that re-enables the cart button of the parent handler's activity once
 * OrderUpdateTransaction commits.
 */
package app.handlers;

import io.realm.Realm;

public class NativePosEnableCallback implements Realm.Transaction.OnSuccess {
    public final NativePosResponseHandler parent;

    public NativePosEnableCallback(NativePosResponseHandler nativePosResponseHandler){parent=nativePosResponseHandler;}
    @Override
    public void onSuccess() {
        parent.activity.cartFab.setEnabled(true);
    }
}
