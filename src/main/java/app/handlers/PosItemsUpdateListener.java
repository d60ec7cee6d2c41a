/*
 * Completion callback for a POS items update that only logs, with the same message whether
 * isSuccessful is true or false.
 */
package app.handlers;

import android.util.Log;

import com.sysatia.refoundation.NativePOSActivity;

import app.participant.sync.Merchandise;

public class PosItemsUpdateListener implements Merchandise.CompletionCallback{
    /**
     * The activity argument is not kept.
     */
    public PosItemsUpdateListener(NativePOSActivity activity){}

    @Override
    public void onResult(boolean isSuccessful) {
        Log.d("NativePOSActivity", "onResult: POS items Updated");
    }
}
