/*
 * Volley error listener for the log upload: it writes the error to the debug log and shows a short
 * toast on the given activity, picking the text by the error's class.
 */
package app.checkin.core.logs;

import android.util.Log;
import android.widget.Toast;

import com.android.volley.NetworkError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sysatia.refoundation.EventMenuActivity;

/**
 * Tells the user that the log upload failed.
 */
public class LogUploadErrorHandler implements Response.ErrorListener {
    public final EventMenuActivity activity;

    public LogUploadErrorHandler(EventMenuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.d("UploadSupport", "log upload failed: " + error);
        // A NetworkError covers failures to reach the server; any other VolleyError, such as an
        // error status, gets the generic message.
        if (error instanceof NetworkError) {
            Toast.makeText(activity, "Please, check your internet connection.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, "Sending logs failed.", Toast.LENGTH_SHORT).show();
        }
    }
}
