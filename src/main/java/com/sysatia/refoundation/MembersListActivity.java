/*
 * Shows the stored members of one event in a vertical list. The event id comes from the launching
 * intent, and Realm is queried for Member rows whose "eventID" matches it. The search view's
 * listeners rebuild that query with a case-insensitive whole-name match and swap in a fresh
 * MemberAdapter. The refresh button posts the first stored user's token and the event id to the
 * members endpoint, and the reply goes to JsonResponseHandler or MembersErrorHandler. One Realm
 * instance, opened when the activity object is created and closed in onDestroy, backs every query
 * and adapter on this screen.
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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.re_check_in_app_2.R;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import app.handlers.JsonResponseHandler;
import app.handlers.MembersErrorHandler;
import app.participant.sync.Member;
import app.participant.sync.RequestQueueSingleton;
import app.participant.sync.User;
import app.checkin.adapters.MemberAdapter;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import org.json.JSONException;
import org.json.JSONObject;

public class MembersListActivity extends AppCompatActivity {

    public RecyclerView membersList;
    public RecyclerView.LayoutManager layoutManager;
    public RecyclerView.Adapter membersAdapter;
    /**
     * Opened by the field initializer, so it exists before onCreate runs; every query and adapter
     * here reads through it, and it must stay open until onDestroy closes it.
     */
    public Realm realm = Realm.getDefaultInstance();
    /**
     * Reassigned by each search, so it always holds the results the current adapter is showing.
     */
    public RealmResults<Member> members;
    public int eventId;
    public String siteUrl;
    public String membersUrl;
    public Button scanMembersButton;
    public View activityBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_members_list);
        final SearchView searchView = findViewById(R.id.search_view);

        Intent intent = getIntent();
        // getExtras() is used without a check, so the launching intent must carry extras;
        // Bundle.getInt returns 0 when "eventID" is absent, and the list would then filter on
        // event 0.
        eventId = intent.getExtras().getInt("eventID");
        RealmQuery membersQuery = realm.where(Member.class);
        members = membersQuery.equalTo("eventID", eventId).findAll();

        if(members.isEmpty()){
            Log.d("Volunteers List", "member list is empty");
        }

        final TextView titleView = findViewById(R.id.title);
        final Button backButton = findViewById(R.id.back_btn);
        final Button refreshButton = findViewById(R.id.refresh_btn);
        final Button qrScanningButton = findViewById(R.id.qrscanning_btn);
        // Kept in a field, unlike the other buttons; its click handler opens the scanner in the
        // same "Membership" mode as the QR button.
        scanMembersButton = findViewById(R.id.scan_members);
        activityBar = findViewById(R.id.activity_bar);
        titleView.setText("Members");

        siteUrl = getString(R.string.siteURL);
        // The endpoint is the configured site URL with "/members" appended; only the refresh
        // button posts to it.
        membersUrl = siteUrl + "/members";

        membersList = findViewById(R.id.members_list);
        // Tells the RecyclerView that changes to its items never change its own size, so it can
        // skip relaying out the container when the data changes.
        membersList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        membersList.setLayoutManager(layoutManager);

        membersAdapter = new MemberAdapter(realm, members);
        membersList.setAdapter(membersAdapter);


        // Both callbacks run the same logic. Non-empty text keeps members of this event whose name
        // equals the text ignoring case; equalTo compares whole values, so "ann" matches "Ann" or
        // "ANN" but not "Anna". Empty text restores the full event list. Each call builds and
        // installs a new adapter, so the list is rebuilt on every keystroke.
        searchView.setOnQueryTextListener( new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String queryText) {
                if (!queryText.isEmpty()) {
                    RealmQuery query = realm.where(Member.class);
                    query.equalTo("eventID", eventId);
                    query.equalTo("name", queryText, Case.INSENSITIVE);
                    members = query.findAll();
                    membersAdapter = new MemberAdapter(realm, members);
                } else {
                    RealmQuery query = realm.where(Member.class);
                    members = query.equalTo("eventID", eventId).findAll();
                    membersAdapter = new MemberAdapter(realm, members);
                }
                membersList.setAdapter(membersAdapter);

                // Returning false lets the SearchView carry out its default submit handling after
                // the list has been updated.
                return false;
            }
            @Override
            public boolean onQueryTextChange(String queryText) {
                if(!queryText.isEmpty()) {
                    RealmQuery query = realm.where(Member.class);
                    query.equalTo("eventID", eventId);
                    query.equalTo("name", queryText, Case.INSENSITIVE);
                    members = query.findAll();
                    membersAdapter = new MemberAdapter(realm, members);
                } else {
                    RealmQuery query = realm.where(Member.class);
                    members = query.equalTo("eventID", eventId).findAll();
                    membersAdapter = new MemberAdapter(realm, members);
                }
                membersList.setAdapter(membersAdapter);
                return false;
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context context = v.getContext();

                // Look up the first stored user
                User user = realm.where(User.class).findFirst();

                // Assumes at least one User is stored; user stays null otherwise. The body
                // carries that user's token and this screen's eventId under "event_year_id".
                JSONObject loginParams = new JSONObject();
                try {
                    loginParams.put("token", user.getToken());
                    loginParams.put("event_year_id", eventId);
                } catch (JSONException e) {
                }
                // The body is sent as JSON. Success goes to JsonResponseHandler bound to this
                // activity, and failure goes to MembersErrorHandler, which also receives the
                // clicked view's context and the user whose token was sent.
                Request request = new JsonObjectRequest(Request.Method.POST, membersUrl, loginParams, new JsonResponseHandler(MembersListActivity.this), new MembersErrorHandler(MembersListActivity.this, context, user));
                // The queue is taken from the shared singleton, obtained through the application
                // context rather than this activity.
                RequestQueue queue = RequestQueueSingleton.getInstance(getApplicationContext()).getRequestQueue();
                // The first attempt times out at 30000 ms, with one retry. Volley adds timeout
                // times the 1.0 multiplier, so the retry waits up to 60000 ms, about 90 seconds in
                // all.
                request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0F));
                queue.add(request);
            }
        });

        qrScanningButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), CameraScannerActivity.class);
                intent.putExtra("mode","Membership");
                v.getContext().startActivity(intent);
            }
        });

        scanMembersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), CameraScannerActivity.class);
                intent.putExtra("mode","Membership");
                v.getContext().startActivity(intent);
            }
        });

        // Expanding the search field hides the back button, QR button and title; the close
        // listener below makes all three visible again.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backButton.setVisibility(View.GONE);
                qrScanningButton.setVisibility(View.GONE);
                titleView.setVisibility(View.GONE);
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                backButton.setVisibility(View.VISIBLE);
                qrScanningButton.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.VISIBLE);
                // Returning false lets the SearchView clear and collapse itself as it normally
                // does on close.
                return false;
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After this close, the RealmResults held in members can no longer be read, so nothing may
        // touch them later.
        realm.close();
    }
}
