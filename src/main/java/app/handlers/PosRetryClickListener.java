package app.handlers;

import android.content.DialogInterface;

import com.sysatia.refoundation.NativePOSActivity;

public class PosRetryClickListener implements DialogInterface.OnClickListener{
    public final NativePOSActivity.PosActivityGroup posActivityGroup;

    public PosRetryClickListener(NativePOSActivity.PosActivityGroup posActivityGroup){
        this.posActivityGroup = posActivityGroup;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Runs for any button; the cart and item dialogs are read from the activity at click time,
        // not at construction.
        posActivityGroup.activity.resetCart(posActivityGroup.activity.cartDialog,posActivityGroup.activity.itemDialog);
    }
}
