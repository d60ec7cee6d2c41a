package app.handlers;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.sysatia.refoundation.EventMenuActivity;

import app.participant.sync.User;

import h.a.b.a;
import h.a.b.m_2;
import h.a.b.n_2;
import h.a.b.q;
import h.a.b.u;

public class ParticipantsErrorHandler2 implements q.a{
    public final EventMenuActivity activity;
    public final User participantsLoader;
    public final Context context;

    public ParticipantsErrorHandler2(EventMenuActivity activity, User participantsLoader, Context context){
        this.activity = activity;
        this.participantsLoader = participantsLoader;
        this.context = context;
    }

    @Override
    public void a(u error) {
        // Hidden first so every error outcome clears the progress view.
        activity.progressView.setVisibility(View.GONE);
        // Only m_2 gets the connection message here; every error not matched below shows "Network
        // error."
        if(error instanceof m_2){
            Toast.makeText(activity.context,"Please, check your internet connection.", Toast.LENGTH_SHORT).show();
        }else if(error instanceof n_2){
            Toast.makeText(activity.context, "No participants found", Toast.LENGTH_SHORT).show();
        }else if(error instanceof a){
            // Token dialog failures are swallowed so the credentials toast always shows.
            try {
                participantsLoader.showTokenExpiredDialog(context);
            }catch (Exception ex){}
            Toast.makeText(activity.context, "Wrong credentials", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity.context,"Network error.", Toast.LENGTH_SHORT).show();
        }
    }
}
