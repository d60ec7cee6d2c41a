/*
 * Volley success listener for the log upload: it logs the HTTP status and shows a short toast on
 * the given activity. It runs only for responses Volley delivers as a success, so no status check
 * is made here.
 */
package app.checkin.core.logs;

import android.util.Log;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.sysatia.refoundation.EventMenuActivity;

/**
 * Tells the user that the server took the log upload.
 */
public class LogUploadResponseHandler implements Response.Listener<NetworkResponse> {
    public final EventMenuActivity activity;

    public LogUploadResponseHandler(EventMenuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(NetworkResponse response) {
        Log.d("UploadSupport", "logs sent, status " + response.statusCode);
        Toast.makeText(activity, "Logs sent successfully", Toast.LENGTH_SHORT).show();
    }
}
