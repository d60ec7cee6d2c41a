package app.handlers;

/**
 * The failure callback for NativePosOrderResponseHandler: it prints the trace and shows the order
 * error.
 */
public class NativePosOrderErrorCallback   implements i.b.y0.a.a_2 {
   public final NativePosOrderResponseHandler parent;

   public NativePosOrderErrorCallback(NativePosOrderResponseHandler parent) {this.parent=parent;}
   @Override
   public void a(Throwable e) {
      e.printStackTrace();
      this.parent.activity.showOrderCreationError();
   }
}
