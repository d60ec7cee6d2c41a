package app.handlers;

/**
 * The success callback of NativePosResponseHandler; it re-enables the cart button.
 */
public class NativePosEnableCallback implements i.b.y0.a.b {
    public final NativePosResponseHandler parent;

    public NativePosEnableCallback(NativePosResponseHandler nativePosResponseHandler){parent=nativePosResponseHandler;}
    @Override
    public void a() {
        parent.activity.cartFab.setEnabled(true);
    }
}
