/*
 * On click, cancels the activity's itemDialog, read at click time, without checking whether it is
 * showing.
 */
package app.handlers;

import android.view.View;

import com.sysatia.refoundation.NativePOSActivity;

public class PosCancelClickListener implements View.OnClickListener {
    public final NativePOSActivity activity;

    public PosCancelClickListener(NativePOSActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.itemDialog.cancel();
    }
}
