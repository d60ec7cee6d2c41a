package app.handlers;

public class NativePosOrderSuccessCallback   implements i.b.y0.a.b {
   public final NativePosOrderResponseHandler parent;

   public NativePosOrderSuccessCallback(NativePosOrderResponseHandler parent) {this.parent=parent;}
   @Override
   public void a() {
      // Once the order id is saved, re-enables the cart button, shows progress and submits the
      // cart.
      this.parent.activity.cartFab.setEnabled(true);
      this.parent.activity.progressDialog.show();
      this.parent.activity.submitCart();
   }
}
