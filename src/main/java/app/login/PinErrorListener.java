/*
 * Handles a failed PIN events request: it logs the request URL and the error, hides the owning
 * fragment's progress bar and shows a toast for connection, auth and parse failures.
 */
package app.login;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;

public class PinErrorListener implements Response.ErrorListener {

    public final PinLoginFragment owner;

    public PinErrorListener(PinLoginFragment ownerVal) {
        owner = ownerVal;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.d("LoginPinFragment", "Pin login URL: " + owner.pinUrl);

        Log.d("LoginPinFragment", "onErrorResponse: " + error.toString());
        owner.progressBar.setVisibility(View.GONE);
        if (error instanceof NoConnectionError | error instanceof NetworkError ) {
            Toast.makeText(owner.getContext(), "Please, check your internet connection.", Toast.LENGTH_SHORT).show();
        } else if (error instanceof AuthFailureError) {
            Toast.makeText(owner.getContext(), "Wrong credentials", Toast.LENGTH_SHORT).show();
        } else if (error instanceof ParseError) {
            Toast.makeText(owner.getContext(), "No events available for PIN login", Toast.LENGTH_LONG).show();
        }
    }
}
