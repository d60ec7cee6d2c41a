/*
 * Lists the volunteers of the event named by the "eventID" extra, narrows them by name from a
 * SearchView, and on refresh posts unsent jobs to the site's "/volunteer/sync" endpoint. The
 * queries and adapters use the activity's Realm field, which onDestroy closes, while the refresh
 * handler opens and closes its own instance. The QR button is hidden but still gets a listener
 * that starts the scanner in "Volunteers" mode.
 */
package com.sysatia.refoundation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.re_check_in_app_2.R;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;

import app.checkin.adapters.VolunteersAdapter;
import app.participant.sync.ErrorHandler;
import app.participant.sync.Job2;
import app.participant.sync.RequestQueueSingleton;
import app.participant.sync.ResponseHandler;
import app.participant.sync.User;
import app.participant.sync.Volunteer;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmResults;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VolunteersListActivity extends AppCompatActivity {

    /**
     * Set from the extras in onCreate, then read by both search callbacks and by the refresh
     * handler.
     */
    public int eventId;
    public RecyclerView volunteersRecyclerView;
    public RecyclerView.Adapter<?> adapter;
    public RecyclerView.LayoutManager layoutManager;
    public RealmResults<Volunteer> volunteers;
    public Realm realm = Realm.getDefaultInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_volunteers_list);
        SearchView searchViewView = findViewById(R.id.search_view);

        Bundle extras = getIntent().getExtras();
        eventId = extras.getInt("eventID");

        // The starting list holds every volunteer of the event, unfiltered.
        volunteers = realm.where(Volunteer.class).equalTo("eventID", eventId).findAll();
        volunteers.isEmpty();

        TextView titleView = findViewById(R.id.title);
        Button qrScannerBtnView = findViewById(R.id.qrscanning_btn);

        titleView.setVisibility(View.GONE);
        qrScannerBtnView.setVisibility(View.GONE);
        // Get a handle to the RecyclerView.
        volunteersRecyclerView = findViewById(R.id.volunteerList);
        volunteersRecyclerView.setHasFixedSize(true);
        // Vertical list (1 is VERTICAL), not reversed.
        layoutManager = new LinearLayoutManager(this, 1, false);
        volunteersRecyclerView.setLayoutManager(layoutManager);

        adapter = new VolunteersAdapter(realm, volunteers);
        volunteersRecyclerView.setAdapter(adapter);

        // Both callbacks rebuild the query and set a fresh adapter on every call instead of
        // updating the existing one.
        searchViewView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A non-empty query keeps only exact, case-insensitive name matches, so "anna"
                // matches "Anna" but not "Annabel"; an empty query restores the whole event list.
                if (!query.isEmpty()) {
                    volunteers = realm.where(Volunteer.class).equalTo("eventID", eventId).equalTo("name", query, Case.INSENSITIVE).findAll();
                    adapter = new VolunteersAdapter(realm, volunteers);
                } else {
                    volunteers = realm.where(Volunteer.class).equalTo("eventID", eventId).findAll();
                    adapter = new VolunteersAdapter(realm, volunteers);
                }
                volunteersRecyclerView.setAdapter(adapter);
                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // This runs the same exact-match filter on each keystroke, so partial text such as
                // "An" shows nobody until the full name is typed.
                if (!newText.isEmpty()) {
                    volunteers = realm.where(Volunteer.class).equalTo("eventID", eventId).equalTo("name", newText, Case.INSENSITIVE).findAll();
                    adapter = new VolunteersAdapter(realm, volunteers);
                } else {
                    volunteers = realm.where(Volunteer.class).equalTo("eventID", eventId).findAll();
                    adapter = new VolunteersAdapter(realm, volunteers);
                }
                volunteersRecyclerView.setAdapter(adapter);
                return false;
            }
        });

        Button buttonView = findViewById(R.id.back_btn);
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button refreshVolunteersView = findViewById(R.id.refresh_btn);
        refreshVolunteersView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts the jobs with sendStatus 0 together with the user's token for this event.
                Job2 job2 = new Job2();
                Context context = v.getContext();
                int eventID = eventId;
                Volunteer volunteer = new Volunteer();
                // The endpoint is the siteURL string resource followed by "/volunteer/sync".
                String postUrl = context.getString(R.string.siteURL) + "/volunteer/sync";
                // This instance is separate from the activity's field and lives only while the
                // request body is built.
                Realm realm = Realm.getDefaultInstance();
                // It selects jobs with sendStatus 0 from any event, since the query has no eventID
                // condition.
                RealmResults<Job2> jobs = realm.where(Job2.class).equalTo("sendStatus", 0).findAll();
                JSONArray j_array = new JSONArray();
                JSONObject postData = new JSONObject();
                try {
                    // The token comes from the first stored User only.
                    User user = realm.where(User.class).findFirst();
                    postData.put("token", user.getToken());
                    postData.put("event_year_id", eventID);
                    // Add jobs, if any.
                    for (Job2 job : jobs)
                        j_array.put(new JSONObject().put("id", job.getId()).put("job_id", job.getJobId())
                                .put("jls_id", job.getJlsId()).put("check_in_status", job.getCheckedIn()));
                    // When there are no unsent jobs, the "jobs" key is left out, so the body
                    // carries only the token and event_year_id.
                    if (j_array.length() > 0)
                        postData.put("jobs", j_array);
                } catch (JSONException e) {
                }
                // It is safe to close here because postData already holds the copied values, and
                // neither jobs nor user is read after this point.
                realm.close();
                // Both the success and error callbacks receive the Job2 instance created at the
                // start of this click, and the error callback also gets the context.
                Request jsObjRequest = new JsonObjectRequest(Request.Method.POST, postUrl, postData, new ResponseHandler(job2), new ErrorHandler(job2, context)
                );

                // Each attempt waits 30000 ms (30 s) at first; the retry count and backoff
                // multiplier are Volley's defaults.
                int MY_SOCKET_TIMEOUT_MS = 30000;
                jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                        MY_SOCKET_TIMEOUT_MS,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // Volley sends the queued request asynchronously, so the click returns at once and
                // the result arrives later through the handlers.
                RequestQueue requestQueue = RequestQueueSingleton.getInstance(context).getRequestQueue();
                requestQueue.add(jsObjRequest);
            }
        });

        Button scan_btn = findViewById(R.id.qrscanning_btn);
        scan_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the scanner in "Volunteers" mode without finishing this activity.
                Intent intent = new Intent(v.getContext(), CameraScannerActivity.class);
                intent.putExtra("mode", "Volunteers");
                v.getContext().startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the field's Realm is closed here; the refresh handler closes its own instance on
        // each click.
        realm.close();
    }
}
