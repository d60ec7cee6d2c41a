/*
 * Handles a failed email login request from Volley: it hides the owning fragment's progress bar
 * and shows a short toast chosen by the error type.
 */
package app.login;

import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;

public class EmailErrorListener implements Response.ErrorListener {

    public final EmailLoginFragment owner;

    public EmailErrorListener(EmailLoginFragment ownerVal) {
        owner = ownerVal;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        owner.progressBar.setVisibility(View.GONE);
        // Connection and network failures share one message; an error of any type other than these
        // and AuthFailureError only hides the bar, with no toast.
        if (error instanceof NoConnectionError | error instanceof NetworkError ) {
            Toast.makeText(owner.getContext(), "Please, check your internet connection.", Toast.LENGTH_SHORT).show();
        } else if (error instanceof AuthFailureError) {
            Toast.makeText(owner.getContext(), "Wrong credentials", Toast.LENGTH_SHORT).show();
        }
    }
}
