/*
 * Realm error callback for the order-update transaction. It prints the stack trace, then has the
 * activity show its order-creation error.
 */
package app.handlers;

import io.realm.Realm;

public class NativePosErrorCallback  implements Realm.Transaction.OnError {
   public final NativePosResponseHandler parent;

   public NativePosErrorCallback(NativePosResponseHandler parent) {this.parent=parent;}
   @Override
   public void onError(Throwable e) {
      e.printStackTrace();
      this.parent.activity.showOrderCreationError();
   }
}
