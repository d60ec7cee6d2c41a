/*
 * Shows an email and password form and posts both values as a JSON object to the site's login
 * endpoint through Volley. The click handler wires in EmailResponseListener and
 * EmailErrorListener, which read this fragment's public progress bar and context, so onCreateView
 * must have set those fields before any click. A successful login ends in openEventsList, reached
 * through goToEventsList. The request queue is created on the first click, reused by later clicks
 * and stopped in onDestroy.
 */
package app.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.sysatia.refoundation.EventsListActivity;
import com.re_check_in_app_2.R;

import app.participant.sync.Event;
import app.participant.sync.User;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailLoginFragment extends Fragment {

    /**
     * Built in onCreateView from the siteURL string resource with the login path appended; empty
     * until then.
     */
    public String loginUrl = "";
    public EditText emailField;
    public EditText passwordField;
    public View progressBar;
    /**
     * Created on the first submit and released in onDestroy, so one queue serves every click in
     * this fragment's life.
     */
    private RequestQueue volleyQueue;

    public EmailLoginFragment() {
        new User();
        new Event();
    }

    public final void openEventsList() {
        Intent intent = new Intent(this.getContext(), EventsListActivity.class);
        startActivity(intent);
    }

    /**
     * Static entry used by EmailLoginResult to start the events list for a given fragment; it only
     * delegates to openEventsList.
     */
    public static void goToEventsList(EmailLoginFragment fragmentObject) {
        fragmentObject.openEventsList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pan mode keeps the focused input visible by shifting the window instead of resizing it
        // when the soft keyboard opens.
        this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_email, container, false);

        emailField = view.findViewById(R.id.login);
        passwordField = view.findViewById(R.id.password);
        progressBar = view.findViewById(R.id.activity_bar);

//        initialize loginUrl String
        loginUrl = this.getString(R.string.siteURL) + "/login";

        Button submitButton = view.findViewById(R.id.submit_btn);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

//                make the progress bar visible
                progressBar.setVisibility(View.VISIBLE);

                // Body is sent as {"email": ..., "password": ...} with the raw text of both
                // fields; no check is made for empty input.
                JSONObject request = new JSONObject();

                try {
                    request.put("email", EmailLoginFragment.this.emailField.getText().toString());
                    request.put("password", EmailLoginFragment.this.passwordField.getText().toString());
                }
                catch (JSONException ignore) {
                }

//                use Volley to send the request and save the user data
                JsonObjectRequest loginReq = new JsonObjectRequest(
                    Request.Method.POST,
                    loginUrl,
                    request,
                    new EmailResponseListener(EmailLoginFragment.this),
                    new EmailErrorListener(EmailLoginFragment.this)
                );


                if (volleyQueue == null) {
                    volleyQueue = Volley.newRequestQueue(EmailLoginFragment.this.getContext());
                }
                // Each attempt waits up to 30000 ms (30 s) before timing out, with Volley's
                // default retry count and backoff multiplier.
                loginReq.setRetryPolicy(new DefaultRetryPolicy(
                    30000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                ));
                volleyQueue.add(loginReq);
            }
        });


//        Hide keyboard whenever the focus of an input field changes
        final View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Runs on both gaining and losing focus, so moving between the two fields also
                // closes the keyboard.
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(view.getContext().INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        };
        emailField.setOnFocusChangeListener(onFocusChangeListener);
        passwordField.setOnFocusChangeListener(onFocusChangeListener);

//        Erase input fields
        emailField.setText("");
        passwordField.setText("");

        return view;
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // The queue exists only after a click; stopping it halts its dispatcher threads.
        if (volleyQueue != null) {
            volleyQueue.stop();
            volleyQueue = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

//        Erase input fields if user return to Login Fragment
        emailField.setText("");
        passwordField.setText("");
    }
}
