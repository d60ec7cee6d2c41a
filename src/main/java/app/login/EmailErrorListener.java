package app.login;

import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import h.a.b.a;
import h.a.b.k_2;
import h.a.b.m_2;

public class EmailErrorListener implements Response.ErrorListener {

    public final EmailLoginFragment owner;

    public EmailErrorListener(EmailLoginFragment ownerVal) {
        owner = ownerVal;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        owner.progressBar.setVisibility(View.GONE);
        if (error instanceof m_2 | error instanceof k_2 ) {
            Toast.makeText(owner.getContext(), "Please, check your internet connection.", Toast.LENGTH_SHORT).show();
        } else if (error instanceof a) {
            Toast.makeText(owner.getContext(), "Wrong credentials", Toast.LENGTH_SHORT).show();
        }
    }
}
