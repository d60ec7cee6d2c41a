/*
 * Volley error listener that hands every error, whatever its type, to the activity's
 * showOrderCreationError.
 */
package app.handlers;

import com.sysatia.refoundation.NativePOSActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class PosActivityCloseListener implements Response.ErrorListener{
    public final NativePOSActivity activity;

    public PosActivityCloseListener(NativePOSActivity activity){
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        activity.showOrderCreationError();
    }
}
