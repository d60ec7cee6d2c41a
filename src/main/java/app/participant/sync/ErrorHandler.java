/*
 * Turns failed Volley requests into short toasts chosen by the error's class: no connection, an
 * unparsable response, or rejected credentials. Any other error type gets no feedback at all.
 */
package app.participant.sync;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;

public class ErrorHandler implements Response.ErrorListener {
    /**
     * Used for every toast and for the dialog, so it must be a context that can show UI.
     */
    public final Context context;
    public ErrorHandler(Job2 job, Context context){
        this.context = context;
    }
    @Override public void onErrorResponse(VolleyError error) {
        if (error instanceof NoConnectionError) {
            Toast.makeText(context, "Please, check your internet connection.", Toast.LENGTH_SHORT).show();
        } else if (error instanceof ParseError) {
            Toast.makeText(context, "No Tasks found", Toast.LENGTH_SHORT).show();
        }else if (error instanceof AuthFailureError) {
            // The expired-token dialog is tried first, and any exception it throws is swallowed so
            // the credentials toast below still shows.
            try {
                new User().showTokenExpiredDialog(context);
            } catch (Exception e) {}
            Toast.makeText(context, "Wrong credentials", Toast.LENGTH_SHORT).show();
            return;
        }

    }
}
