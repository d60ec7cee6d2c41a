package app.handlers;

import android.util.Log;

import com.sysatia.refoundation.NativePOSActivity.PosActivityGroup;

import app.participant.sync.Merchandise;

public class PosItemsUpdateListener implements Merchandise.CompletionCallback{
    /**
     * The group argument is not kept.
     */
    public PosItemsUpdateListener(PosActivityGroup posActivityGroup){}

    @Override
    public void onResult(boolean isSuccessful) {
        // Logged the same way whether or not the update succeeded.
        Log.d("NativePOSActivity", "onResult: POS items Updated");
    }
}
