package app.handlers;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.sysatia.refoundation.EventMenuActivity;

import app.participant.sync.User;

import h.a.b.a;
import h.a.b.e;
import h.a.b.k_2;
import h.a.b.m_2;
import h.a.b.n_2;
import h.a.b.q;
import h.a.b.u;

public class ParticipantsErrorHandler implements q.a{
    public final EventMenuActivity activity;
    public final Context context;
    public final User participantsLoader;

    public ParticipantsErrorHandler(EventMenuActivity activity, User participantsLoader, Context context){
        this.activity = activity;
        this.participantsLoader = participantsLoader;
        this.context = context;
    }

    @Override
    public void a(u error) {
        activity.progressView.setVisibility(View.GONE);
        // Each branch only builds the toast; it is shown once after the chain.
        Toast toast;
        // The first matching check wins; n_2 and e both report no members, and anything unmatched
        // reports a network error.
        if (error instanceof n_2) {
            Log.d("Event Menu", "onErrorResponse: Parse Error");
            toast = Toast.makeText(activity.context,"No Members found.", Toast.LENGTH_SHORT);
        }else if(error instanceof m_2 | error instanceof k_2){
            toast = Toast.makeText(activity.context,"Please, check your internet connection.", Toast.LENGTH_SHORT);
        }else if(error instanceof a){
            // Exceptions from the token dialog are swallowed so the toast is still shown.
            try {
                participantsLoader.showTokenExpiredDialog(context);
            }catch (Exception ex){}
            toast = Toast.makeText(activity.context,"Wrong credentials", Toast.LENGTH_SHORT);
        }else if(error instanceof e){
            toast = Toast.makeText(activity.context,"No Members found.", Toast.LENGTH_SHORT);
        } else {
            toast = Toast.makeText(activity.context,"Network error.", Toast.LENGTH_SHORT);
        }
        toast.show();
    }
}
