/*
 * Receives the outcome of saving the logged-in user: on success it hides the progress bar and
 * opens the events list through the fragment two owners up; on failure it shows a retry toast and
 * stays on the login form.
 */
package app.login;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.participant.sync.User;

public class EmailLoginResult implements User.TokenCallback {
    public final EmailResponseListener owner;

    public EmailLoginResult(EmailResponseListener ownerVal) {
        owner = ownerVal;
    }
    @Override
    public void onResult(boolean success) {

        if(success == true) {
            Log.d("Login Fragment", "onResult: recieved and processed");
            owner.owner.progressBar.setVisibility(View.GONE);
        } else {
            Log.d("Login Fragment", "onResult: error");
            Toast.makeText(owner.owner.getContext(), "Network error, please try again", Toast.LENGTH_SHORT).show();
            return;
        }

        EmailLoginFragment.goToEventsList(owner.owner);
    }
}
