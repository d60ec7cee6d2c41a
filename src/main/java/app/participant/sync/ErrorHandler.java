package app.participant.sync;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import h.a.b.m_2;
import h.a.b.n_2;

/**
 * Turns a failed task request into a toast. Error types not listed here show nothing.
 */
public class ErrorHandler implements Response.ErrorListener {
    public final Context context;
    public ErrorHandler(Job2 job, Context context){
        this.context = context;
    }
    @Override public void onErrorResponse(VolleyError error) {
        if (error instanceof m_2) {
            Toast.makeText(context, "Please, check your internet connection.", Toast.LENGTH_SHORT).show();
        } else if (error instanceof n_2) {
            Toast.makeText(context, "No Tasks found", Toast.LENGTH_SHORT).show();
        }else if (error instanceof AuthFailureError) {
            try {
                new User().showTokenExpiredDialog(context);
            } catch (Exception e) {}
            Toast.makeText(context, "Wrong credentials", Toast.LENGTH_SHORT).show();
            return;
        }

    }
}
