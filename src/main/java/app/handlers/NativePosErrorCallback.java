package app.handlers;

/**
 * The failure callback for saving the order id: it prints the trace and shows the order error.
 */
public class NativePosErrorCallback  implements i.b.y0.a.a_2 {
   public final NativePosResponseHandler parent;

   public NativePosErrorCallback(NativePosResponseHandler parent) {this.parent=parent;}
   @Override
   public void a(Throwable e) {
      e.printStackTrace();
      this.parent.activity.showOrderCreationError();
   }
}
