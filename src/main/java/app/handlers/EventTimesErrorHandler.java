/*
 * Turns a failed event-times request into a toast after hiding the list activity's progress bar.
 * The first matching error type picks the message, and anything unmatched reports a generic
 * network error.
 */
package app.handlers;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.sysatia.refoundation.EventTimesListActivity;

import app.participant.sync.User;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class EventTimesErrorHandler implements Response.ErrorListener{

    public final EventTimesListActivity activity;
    public final User user;

    public EventTimesErrorHandler(EventTimesListActivity activity, User user){
        this.activity = activity;
        this.user = user;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        activity.activityBar.setVisibility(View.GONE);
        Context context;
        // A ParseError means the body could not be read as the expected JSON, so it is reported as
        // no event times.
        if (error instanceof ParseError) {
            Toast.makeText(activity.context, "No event times found.", Toast.LENGTH_SHORT).show();
        }else if(error instanceof NoConnectionError | error instanceof NetworkError){
            Toast.makeText(activity.context, "Please, check your internet connection.", Toast.LENGTH_SHORT).show();
        }else if(error instanceof AuthFailureError){
            // An exception from the token-expired dialog is swallowed so that the credentials
            // toast still shows.
            try {
                user.showTokenExpiredDialog(activity.context);
            }catch (Exception ex){}
            Toast.makeText(activity.context, "Wrong credentials", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity.context, "Network error.", Toast.LENGTH_SHORT).show();
        }
    }
}
