/*
 * Click handler that cancels the given dialog only when it is showing. The activity argument is
 * not kept.
 */
package app.handlers;

import android.app.Dialog;
import android.view.View;

import com.sysatia.refoundation.NativePOSActivity;

public class DialogDismissClickListener implements View.OnClickListener{
    public final Dialog dialog;

    public DialogDismissClickListener(NativePOSActivity activity, Dialog dialog){
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (dialog.isShowing()) {
            dialog.cancel();
        }
    }
}
