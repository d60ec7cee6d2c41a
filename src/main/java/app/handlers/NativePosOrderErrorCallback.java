/*
 * Realm error callback for NativePosOrderUpdateTransaction. It prints the failure's stack trace,
 * then has the parent's activity show the order-creation error.
 */
package app.handlers;

import io.realm.Realm;

public class NativePosOrderErrorCallback   implements Realm.Transaction.OnError {
   public final NativePosOrderResponseHandler parent;

   public NativePosOrderErrorCallback(NativePosOrderResponseHandler parent) {this.parent=parent;}
   @Override
   public void onError(Throwable e) {
      e.printStackTrace();
      this.parent.activity.showOrderCreationError();
   }
}
