/*
 * Dialog button handler that resets the POS cart with the activity's cartDialog and itemDialog,
 * read at click time, whichever button was pressed.
 */
package app.handlers;

import android.content.DialogInterface;

import com.sysatia.refoundation.NativePOSActivity;

public class PosRetryClickListener implements DialogInterface.OnClickListener{
    public final NativePOSActivity activity;

    public PosRetryClickListener(NativePOSActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.resetCart(activity.cartDialog,activity.itemDialog);
    }
}
