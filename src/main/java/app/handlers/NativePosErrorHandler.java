/*
 * Volley error listener that ignores the error's details and asks the activity to show its
 * order-creation error.
 */
package app.handlers;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sysatia.refoundation.NativePOSActivity;

public class NativePosErrorHandler   implements Response.ErrorListener {
   public final NativePOSActivity activity;

   public NativePosErrorHandler(NativePOSActivity activity) {this.activity=activity;}
   @Override
   public void onErrorResponse(VolleyError error) {
      this.activity.showOrderCreationError();
   }
}
