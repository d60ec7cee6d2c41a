/*
 * Holds a POS activity together with a dialog and a progress dialog. All three fields are final
 * and set once in the constructor.
 */
package app.handlers;

import android.app.Dialog;

import com.sysatia.refoundation.NativePOSActivity;

import app.listeners.Tag;

public class PosDialogHolder implements Tag {
    public final Dialog dialog;
    public final Dialog progressDialog;
    public final NativePOSActivity activity;

    public PosDialogHolder(NativePOSActivity activity,Dialog dialog,Dialog progressDialog){
        this.activity = activity;
        this.dialog = dialog;
        this.progressDialog = progressDialog;
    }
}
