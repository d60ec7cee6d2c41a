package app.handlers;

import com.sysatia.refoundation.NativePOSActivity;

/**
 * Every request error, whatever its type, shows the same order-creation error.
 */
public class NativePosErrorHandler   implements h.a.b.q.a {
   public final NativePOSActivity activity;

   public NativePosErrorHandler(NativePOSActivity activity) {this.activity=activity;}
   @Override
   public void a(h.a.b.u error) {
      this.activity.showOrderCreationError();
   }
}
