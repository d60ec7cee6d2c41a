/*
 * Checkout click handler. With a non-empty cart it shows the progress dialog and then calls
 * submitCart. With an empty cart it only shows a toast.
 */
package app.handlers;

import android.view.View;
import android.widget.Toast;

import com.sysatia.refoundation.NativePOSActivity;

public class CartCheckoutClickListener implements View.OnClickListener {
   public final NativePOSActivity activity;

   public CartCheckoutClickListener(NativePOSActivity activity) {this.activity=activity;}
   @Override
   public void onClick(View view) {
      if (this.activity.cartItems.size() != 0) {
         this.activity.progressDialog.show();
         this.activity.submitCart();
      } else {
         Toast.makeText(view.getContext(), "Please add Items to your cart", Toast.LENGTH_LONG).show();
      }

   }
}
