/*
 * Click handler that cancels the cart dialog of the NativePOSActivity it was given when it was
 * built.
 */
package app.handlers;

import android.view.View;

import com.sysatia.refoundation.NativePOSActivity;

public class CancelClickListener implements View.OnClickListener {
   public final NativePOSActivity activity;

   public CancelClickListener(NativePOSActivity activity) {this.activity=activity;}
   @Override
   public void onClick(View view) {
      this.activity.cartDialog.cancel();
   }
}
