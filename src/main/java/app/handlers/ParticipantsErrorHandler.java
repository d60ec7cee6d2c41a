/*
 * Turns a failed participants or members request into a single toast after hiding the activity's
 * progress bar. Each branch only builds the toast, and one show call at the end displays it.
 */
package app.handlers;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.sysatia.refoundation.EventMenuActivity;

import app.participant.sync.User;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ParticipantsErrorHandler implements Response.ErrorListener{
    public final EventMenuActivity activity;
    public final Context context;
    public final User user;

    public ParticipantsErrorHandler(EventMenuActivity activity, User user, Context context){
        this.activity = activity;
        this.user = user;
        this.context = context;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        activity.activityBar.setVisibility(View.GONE);
        Toast toast;
        // The first matching check wins; ParseError and ClientError both report no members, and anything unmatched
        // reports a network error.
        if (error instanceof ParseError) {
            Log.d("Event Menu", "onErrorResponse: Parse Error");
            toast = Toast.makeText(activity.context,"No Members found.", Toast.LENGTH_SHORT);
        }else if(error instanceof NoConnectionError | error instanceof NetworkError){
            toast = Toast.makeText(activity.context,"Please, check your internet connection.", Toast.LENGTH_SHORT);
        }else if(error instanceof AuthFailureError){
            // The token-expired dialog gets the stored context, and any exception it throws is
            // swallowed so the toast is still built.
            try {
                user.showTokenExpiredDialog(context);
            }catch (Exception ex){}
            toast = Toast.makeText(activity.context,"Wrong credentials", Toast.LENGTH_SHORT);
        }else if(error instanceof ClientError){
            toast = Toast.makeText(activity.context,"No Members found.", Toast.LENGTH_SHORT);
        } else {
            toast = Toast.makeText(activity.context,"Network error.", Toast.LENGTH_SHORT);
        }
        // Every branch assigns toast, so it is never null here.
        toast.show();
    }
}
