package app.handlers;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.sysatia.refoundation.EventMenuActivity;

import app.participant.sync.User;

import h.a.b.a;
import h.a.b.k_2;
import h.a.b.m_2;
import h.a.b.n_2;
import h.a.b.q;
import h.a.b.u;

public class MembersErrorHandler2 implements q.a{
    public final EventMenuActivity activity;
    public final User participantsLoader;
    public final Context context;

    public MembersErrorHandler2(EventMenuActivity activity,
                                User participantsLoader, Context context){
        this.activity = activity;
        this.participantsLoader = participantsLoader;
        this.context = context;
    }

    @Override
    public void a(u error) {
        // Progress is hidden first, so it is gone for every kind of error.
        activity.progressView.setVisibility(View.GONE);
        // Checks run in order and the first match picks the message; anything unmatched shows
        // "Network error."
        if (error instanceof n_2) {
            Toast.makeText(activity.context, "No event times found.", Toast.LENGTH_SHORT).show();
        }else if(error instanceof m_2 | error instanceof k_2){
            Toast.makeText(activity.context, "Please, check your internet connection.", Toast.LENGTH_SHORT).show();
        }else if(error instanceof a){
            // Any exception from the token dialog is swallowed so the credentials toast still
            // shows.
            try {
                participantsLoader.showTokenExpiredDialog(context);
            }catch (Exception ex){}
            Toast.makeText(activity.context, "Wrong credentials", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity.context, "Network error.", Toast.LENGTH_SHORT).show();
        }
    }
}
