package app.handlers;

import com.sysatia.refoundation.NativePOSActivity;

import h.a.b.q;
import h.a.b.u;

public class PosActivityCloseListener implements q.a{
    public final NativePOSActivity activity;

    public PosActivityCloseListener(NativePOSActivity activity){
        this.activity = activity;
    }

    @Override
    public void a(u error) {
        // Every error shows the order creation error; the error value itself is never inspected.
        activity.showOrderCreationError();
    }
}
