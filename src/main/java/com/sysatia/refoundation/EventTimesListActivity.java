/*
 * Lists the stored EventTime records of one event, read from the local Realm by the eventID extra,
 * and lets the user filter them by name, refresh them from the server, or open one. The Realm
 * opened when the activity object is built backs every query and every TimesAdapter, and onDestroy
 * closes it. Row taps go to the two PairListener fields, which start NativePOSActivity or
 * IFrameActivity with the ids the adapter passes. The refresh button posts the stored user's token
 * and the event id to the site's get-event-times endpoint, and the reply or error goes to handler
 * objects that receive this activity.
 */
package com.sysatia.refoundation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.re_check_in_app_2.R;

import app.checkin.adapters.TimesAdapter;
import app.handlers.EventTimesErrorHandler;
import app.handlers.EventTimesResponseHandler2;
import app.listeners.PairListener;
import app.participant.sync.EventTime;
import app.participant.sync.RequestQueueSingleton;
import app.participant.sync.User;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import org.json.JSONException;
import org.json.JSONObject;

public class EventTimesListActivity extends AppCompatActivity {

    public RecyclerView timeList;
    public RecyclerView.Adapter adapter;
    public RecyclerView.LayoutManager layoutManager;

    /**
     * Live results for the current filter; the search listeners replace this reference and build a
     * new adapter rather than changing the old results.
     */
    public RealmResults<EventTime> eventTimes;
    public View activityBar;
    public PairListener posClickListener;
    public PairListener iFrameClickListener;

    public TextView titleView;
    public Button qrScanButton, refreshButton;

    public int eventId;

    public Context context;

    /**
     * Opened during construction, so it belongs to the thread that builds the activity, and it
     * stays open for all queries here until onDestroy.
     */
    public Realm realm = Realm.getDefaultInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_times_list);

        SearchView searchView = (SearchView)findViewById(R.id.search_view);
        qrScanButton =(Button)findViewById(R.id.qrscanning_btn);
        qrScanButton.setVisibility(View.GONE);

        activityBar = findViewById(R.id.activity_bar);
        activityBar.setVisibility(View.GONE);

        titleView = (TextView)findViewById(R.id.title);
        titleView.setText("POS");

        refreshButton =(Button)findViewById(R.id.refresh_btn);

        Bundle bundle;
        bundle = getIntent().getExtras();
        // getInt returns 0 when the extra is absent, so the query below would then match only
        // records with eventID 0.
        eventId = bundle.getInt("eventID");


        context = this;


        RealmQuery query = realm.where(EventTime.class);
        // Starting list with no name filter: every EventTime whose eventID equals the extra.
        eventTimes = query.equalTo("eventID", eventId).findAll();




        posClickListener = new PairListener() {
            @Override
            public void onValues(int id1, int id2) {
                // Only id1 is used and becomes the eventID extra; id2 is ignored for this action.
                Intent intent = new Intent(context, NativePOSActivity.class);

                // With CLEAR_TOP, if the target activity is already in the task, the activities
                // above it are closed and it comes to the front instead of a new copy stacking on
                // top.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("eventID", id1);
                context.startActivity(intent);
            }
        };

        iFrameClickListener= new PairListener() {
            @Override
            public void onValues(int id1, int id2) {
                Intent intent = new Intent(context, IFrameActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // id1 becomes the timeID extra and id2 the mode extra.
                intent.putExtra("timeID", id1);
                intent.putExtra("mode", id2);
                context.startActivity(intent);
            }
        };

        timeList =(RecyclerView)findViewById(R.id.time_list);
        // Tells RecyclerView that adapter changes do not alter its own size, so it can skip
        // measuring itself again.
        timeList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        timeList.setLayoutManager(layoutManager);
        adapter = new TimesAdapter(realm, eventTimes, context, posClickListener, iFrameClickListener);
        timeList.setAdapter(adapter);

        String ticketsandorders = getString(R.string.refresh_url);
        String environment = getString(R.string.environment);
        String access_token = getString(R.string.access_token);

        refreshButton.setOnClickListener(view -> {

            // Read on each click, so the token of whichever user is stored at that moment is sent.
            User myUser = realm.where(User.class).findFirst();

            String refresh_url = getString(R.string.siteURL) + "/ticket/get-event-times";

            // Form the parameters
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("token", myUser.getToken());
                // Sent as event_year_id; it is the same value used as the local eventID filter.
                jsonObject.put("event_year_id", eventId);
            } catch (JSONException e) {
            }

            // Inside this lambda, this is the activity itself, so both response handlers below
            // receive the activity.
            Log.d("EventTimesListActivity", "requestTimes: event_year_id " + eventId);
            Log.d("EventTimesListActivity", "requestPoSEventTimes url: " + refresh_url);

            // Request a JSON object response from the provided URL.
            Request request = new JsonObjectRequest(Request.Method.POST,
                    refresh_url,
                    jsonObject,
                    new EventTimesResponseHandler2(this),
                    new EventTimesErrorHandler(this, myUser));


            RequestQueue queue = null;

            // The shared queue is looked up with the application Context, not the activity.
            queue = RequestQueueSingleton.getInstance(getApplicationContext()).getRequestQueue();

            // A 30000 ms timeout, one retry and multiplier 1: Volley grows the timeout by timeout
            // times multiplier, so the retry waits 30000 + 30000 = 60000 ms.
            request.setRetryPolicy(new DefaultRetryPolicy(
                    30000,
                    1,
                    1f));


            // Queued requests run asynchronously, so the click handler returns at once.
            queue.add(request);

        });

        TextView backButton = (TextView)findViewById(R.id.back_btn);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the back button and title while the search field is open; onClose shows
                // them again.
                backButton.setVisibility(View.GONE);
                titleView.setVisibility(View.GONE);
            }


        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                backButton.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.VISIBLE);
                // Returning false lets SearchView do its default close, clearing the text and
                // collapsing.
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {

                if(!s.isEmpty())
                {
                    // contains and equalTo act on the same query builder, so both apply: for
                    // "pos", a time named "Evening POS" in this event matches, whatever the case.
                    RealmQuery query = realm.where(EventTime.class);
                    query.contains("name",s, Case.INSENSITIVE);
                    eventTimes = query.equalTo("eventID", eventId).findAll();
                    // A new adapter is built over the new results and set below.
                    adapter = new TimesAdapter(realm, eventTimes, context, posClickListener, iFrameClickListener);

                }
                else
                {
                    // Empty text restores the full list for this event.
                    RealmQuery query = realm.where(EventTime.class);
                    eventTimes = query.equalTo("eventID", eventId).findAll();
                    adapter = new TimesAdapter(realm, eventTimes, context, posClickListener, iFrameClickListener);

                }

                timeList.setAdapter(adapter);

                // Returning false leaves the default submit action to SearchView.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Runs on every keystroke, repeating the same query as submit so the list narrows
                // while typing.
                if(!s.isEmpty())
                {
                    RealmQuery query = realm.where(EventTime.class);
                    query.contains("name",s, Case.INSENSITIVE);
                    eventTimes = query.equalTo("eventID", eventId).findAll();
                    adapter = new TimesAdapter(realm, eventTimes, context, posClickListener, iFrameClickListener);

                }
                else
                {
                    RealmQuery query = realm.where(EventTime.class);
                    eventTimes = query.equalTo("eventID", eventId).findAll();
                    adapter = new TimesAdapter(realm, eventTimes, context, posClickListener, iFrameClickListener);

                }
                timeList.setAdapter(adapter);

                return false;
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Results held by the adapters come from this instance and cannot be read after it closes.
        realm.close();
    }
}
