/*
 * Shows one volunteer's name and email plus that volunteer's jobs, found in the default Realm by
 * the "volunteerID" int extra from the starting Intent. The layout's QR, refresh and search
 * controls are hidden, and the back button finishes the activity. One Realm instance, opened when
 * the activity is created, serves both queries and the jobs adapter, and onDestroy closes it.
 */
package com.sysatia.refoundation;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.re_check_in_app_2.R;

import app.checkin.adapters.JobsAdapter;
import app.participant.sync.Job2;
import app.participant.sync.Volunteer;

import io.realm.Realm;
import io.realm.RealmResults;

public class VolunteerInfoActivity extends AppCompatActivity {
    public int volunteerId;
    public Volunteer volunteer;
    public RealmResults<Job2> jobs;
    public TextView nameView;
    public TextView emailView;
    public TextView titleView;
    public Button backButton;

    public RecyclerView jobsRecyclerView;
    public RecyclerView.Adapter<?> jobsAdapter;
    public RecyclerView.LayoutManager layoutManager;
    /**
     * Opened at instantiation and kept open for the activity's life, because the results handed to
     * the adapter read from it.
     */
    public Realm realm = Realm.getDefaultInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_volunteer_info);

        nameView = findViewById(R.id.volunteer_name);
        emailView = findViewById(R.id.volunteer_email);
        titleView = findViewById(R.id.title);
        Button qrScannerBtnView = findViewById(R.id.qrscanning_btn);
        Button refreshVolunteersView = findViewById(R.id.refresh_btn);
        backButton = findViewById(R.id.back_btn);
        SearchView searchViewView = findViewById(R.id.search_view);

        // These controls get no listeners on this screen, so they are hidden.
        qrScannerBtnView.setVisibility(View.GONE);
        refreshVolunteersView.setVisibility(View.GONE);
        searchViewView.setVisibility(View.GONE);

        Bundle extras = getIntent().getExtras();
        // The key must match the one the caller put in the Intent; Bundle.getInt returns 0 when
        // the key is absent.
        volunteerId = extras.getInt("volunteerID");
        volunteer = realm.where(Volunteer.class).equalTo("volunteerID", volunteerId).findFirst();
        
        nameView.setText("Name: " + volunteer.getName());
        emailView.setText("E-Mail: " + volunteer.getEmail());
        titleView.setText("Info");

        // Every job whose volunteerID matches, passed to the adapter as Realm results rather than
        // as a copied list.
        jobs = realm.where(Job2.class).equalTo("volunteerID", volunteerId).findAll();
        jobs.isEmpty();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });



        jobsRecyclerView = findViewById(R.id.volunteer_jobs);
        jobsRecyclerView.setHasFixedSize(true);
        // Orientation 1 is LinearLayoutManager.VERTICAL, and false keeps the order not reversed.
        layoutManager = new LinearLayoutManager(this, 1, false);
        jobsRecyclerView.setLayoutManager(layoutManager);

        jobsAdapter = new JobsAdapter(realm, jobs);
        jobsRecyclerView.setAdapter(jobsAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Realm results taken from this instance, including those held by the adapter, must not be
        // read after this close.
        realm.close();
    }
}
