/*
 * Completion callback that only logs a processed message, the same whether isSuccessful is true or
 * false.
 */
package app.handlers;

import android.util.Log;

import com.sysatia.refoundation.NativePOSActivity;

import app.participant.sync.Merchandise;

public class PosProcessedListener implements Merchandise.CompletionCallback{
    /**
     * The activity argument is not kept.
     */
    public PosProcessedListener(NativePOSActivity activity){}

    @Override
    public void onResult(boolean isSuccessful) {
        Log.d("NativePOSActivity", "onResult: processed ");
    }
}
