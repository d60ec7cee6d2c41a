/*
 * After the order id commits, it re-enables the cart button, shows the progress dialog and submits
 * the cart, the same steps a checkout click takes with a non-empty cart.
 */
package app.handlers;

import io.realm.Realm;

public class NativePosOrderSuccessCallback   implements Realm.Transaction.OnSuccess {
   public final NativePosOrderResponseHandler parent;

   public NativePosOrderSuccessCallback(NativePosOrderResponseHandler parent) {this.parent=parent;}
   @Override
   public void onSuccess() {
      this.parent.activity.cartFab.setEnabled(true);
      this.parent.activity.progressDialog.show();
      this.parent.activity.submitCart();
   }
}
