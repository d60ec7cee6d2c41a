/*
 * Turns a failed participants request into a toast after hiding the activity's progress bar. A
 * ParseError reports no participants. An auth failure first tries the token-expired dialog with
 * the stored context and swallows any exception from it, then shows the credentials toast.
 */
package app.handlers;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.sysatia.refoundation.EventMenuActivity;

import app.participant.sync.User;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ParticipantsErrorHandler2 implements Response.ErrorListener{
    public final EventMenuActivity activity;
    public final User user;
    public final Context context;

    public ParticipantsErrorHandler2(EventMenuActivity activity, User user, Context context){
        this.activity = activity;
        this.user = user;
        this.context = context;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        activity.activityBar.setVisibility(View.GONE);
        // Only NoConnectionError gets the connection message here; every error not matched below
        // shows "Network error."
        if(error instanceof NoConnectionError){
            Toast.makeText(activity.context,"Please, check your internet connection.", Toast.LENGTH_SHORT).show();
        }else if(error instanceof ParseError){
            Toast.makeText(activity.context, "No participants found", Toast.LENGTH_SHORT).show();
        }else if(error instanceof AuthFailureError){
            try {
                user.showTokenExpiredDialog(context);
            }catch (Exception ex){}
            Toast.makeText(activity.context, "Wrong credentials", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity.context,"Network error.", Toast.LENGTH_SHORT).show();
        }
    }
}
