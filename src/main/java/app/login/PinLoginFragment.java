/*
 * Shows a PIN login screen whose submit button posts to the site's PIN events endpoint through
 * Volley with no request body. PinResponseListener stores the returned events through the public
 * dataSaver and opens the events list, while PinErrorListener reports failures; both read this
 * fragment's progressBar, and the error listener also logs pinUrl. The request queue is made on
 * the first click and stopped when the fragment detaches.
 */
package app.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.sysatia.refoundation.EventsListActivity;
import com.re_check_in_app_2.R;

import app.participant.sync.Event;

public class PinLoginFragment extends Fragment {

    /**
     * Event instance that the response listener calls parseEvents on; created along with the
     * fragment.
     */
    public Event dataSaver = new Event();
    public String pinUrl = "";

    public View progressBar;

    private RequestQueue volleyQueue;


    public final void openEventsList() {
        Intent intent = new Intent(this.getContext(), EventsListActivity.class);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        if (getArguments() != null) {
            String mParam1 = getArguments().getString("param1");
            String mParam2 = getArguments().getString("param2");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_login_pin, container, false);
        progressBar = (View) view.findViewById(R.id.activity_bar);
        Button submitButton = (Button) view.findViewById(R.id.submit_btn);

//        initialize pinUrl String
        pinUrl = this.getString(R.string.siteURL) + "/login/get-pin-events";

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                progressBar.setVisibility(View.VISIBLE);

                // A null body makes Volley send the POST without a JSON payload.
                JsonObjectRequest loginReq = new JsonObjectRequest(
                    Request.Method.POST,
                    pinUrl,
                    null,
                    new PinResponseListener(PinLoginFragment.this),
                    new PinErrorListener(PinLoginFragment.this)
                );

                if (volleyQueue == null) {
                    volleyQueue = Volley.newRequestQueue(PinLoginFragment.this.getContext());
                }

                // Timeout of 30000 ms per attempt, with Volley's default retry count and backoff
                // multiplier.
                loginReq.setRetryPolicy(new DefaultRetryPolicy(
                    30000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                ));
                volleyQueue.add(loginReq);
            }
        });


        return view;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Unlike the email form, the queue is released on detach; stopping it halts its dispatcher
        // threads, and nulling it lets a later click build a new one.
        if (volleyQueue != null) {
            volleyQueue.stop();
            volleyQueue = null;
        }

    }
}
