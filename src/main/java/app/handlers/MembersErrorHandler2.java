/*
 * Turns a failed members request into a toast after hiding the activity's progress bar, with the
 * first matching error type picking the text. A ParseError gets the same no-event-times text as
 * the event times handler. The token-expired dialog uses the context stored here, while the toasts
 * use activity.context. Any exception from that dialog is swallowed, so the credentials toast
 * still shows. Errors that match no branch report a network error.
 */
package app.handlers;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.sysatia.refoundation.EventMenuActivity;

import app.participant.sync.User;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class MembersErrorHandler2 implements Response.ErrorListener{
    public final EventMenuActivity activity;
    public final User user;
    public final Context context;

    public MembersErrorHandler2(EventMenuActivity activity,
                                User user, Context context){
        this.activity = activity;
        this.user = user;
        this.context = context;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        activity.activityBar.setVisibility(View.GONE);
        if (error instanceof ParseError) {
            Toast.makeText(activity.context, "No event times found.", Toast.LENGTH_SHORT).show();
        }else if(error instanceof NoConnectionError | error instanceof NetworkError){
            Toast.makeText(activity.context, "Please, check your internet connection.", Toast.LENGTH_SHORT).show();
        }else if(error instanceof AuthFailureError){
            try {
                user.showTokenExpiredDialog(context);
            }catch (Exception ex){}
            Toast.makeText(activity.context, "Wrong credentials", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity.context, "Network error.", Toast.LENGTH_SHORT).show();
        }
    }
}
