/*
 * Lists one event's participants from the local Realm database over a blurred background image. A
 * search by name narrows the list. Buttons go back, send a status update through a participant, or
 * open the camera scanner in participant mode. The event id and background path come from the
 * launching intent. One Realm instance, opened with the activity, backs the results and adapters
 * and is closed in onDestroy. The results field holds the current query, which the search
 * listeners replace and the refresh button reads, so a refresh acts on the filtered list when a
 * search is active.
 */
package com.sysatia.refoundation;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.re_check_in_app_2.R;

import app.checkin.adapters.ParticipantsAdapter;
import app.participant.sync.Participant;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmResults;

import jp.wasabeef.glide.transformations.BlurTransformation;

public class ParticipantsListActivity extends AppCompatActivity {
    /**
     * Event whose participants are listed; read from the "eventID" extra, which Bundle.getInt
     * turns into 0 when absent.
     */
    public int eventId;
    /**
     * Opened when the activity object is built and shared by every query and adapter here;
     * onDestroy closes it.
     */
    public Realm realm = Realm.getDefaultInstance();
    public RecyclerView recyclerView;
    public RecyclerView.Adapter adapter;
    public RecyclerView.LayoutManager layoutManager;
    /**
     * Current query result. The search listeners replace it, and the refresh button reads its
     * first element.
     */
    public RealmResults<Participant> results;
    public String backgroundImgUrl;
    public RequestOptions backgroundRequest;
    public ImageView backgroundImage;
    public View activityBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_participants_list);
        Intent extras = getIntent();
        this.eventId = extras.getExtras().getInt("eventID");
        this.backgroundImgUrl = extras.getExtras().getString("backgroundImgUrl");

        Log.d("Participants List", "eventID: " + eventId);

        Log.d("Participants List","onCreate backgroundURL: " + this.backgroundImgUrl);

        // Live results: participants of this event written to the default Realm later appear
        // without a new query.
        this.results = this.realm.where(Participant.class).equalTo("eventID", eventId).findAll();

        // Same background options as the other screens: disk-cache everything, blur with radius 25
        // and sampling 3, and show a placeholder while loading.
        RequestOptions options24 = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL);
        options24 = options24.bitmapTransform(new BlurTransformation(25,3));
        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(this);
        circularProgressDrawable.setColorSchemeColors(ContextCompat.getColor(this, R.color.colorPrimary),
                ContextCompat.getColor(this, R.color.colorPrimaryDark),
                ContextCompat.getColor(this, R.color.colorAccent));
        circularProgressDrawable.setCenterRadius(30);
        circularProgressDrawable.setStrokeWidth(5);
        circularProgressDrawable.start();
        options24 = options24.placeholder(circularProgressDrawable);
        options24 = options24.placeholder(R.drawable.background_blured);
        this.backgroundRequest = options24;

        SearchView searchView = findViewById(R.id.search_view);
        TextView titleView = findViewById(R.id.title);
        // The title is hidden from the start here, so only the back button has to give way to the
        // search field.
        titleView.setVisibility(View.GONE);
        this.backgroundImage = findViewById(R.id.background);
        this.activityBar = findViewById(R.id.activity_bar);

        // Progress view, hidden until the refresh button passes it on.
        this.activityBar.setVisibility(View.GONE);

        // Only a non-empty path is loaded, appended to a fixed storage host; a null or empty path
        // leaves the layout's own background.
        if(this.backgroundImgUrl != null && !this.backgroundImgUrl.isEmpty()) {
            Glide.with(getApplicationContext())
                    .load("https://s3.us-west-2.amazonaws.com/".concat(this.backgroundImgUrl))
                    .apply(this.backgroundRequest)
                    .into(this.backgroundImage);
        }

        this.recyclerView = findViewById(R.id.participantList);
        // Lets RecyclerView skip re-measuring itself when the adapter's contents change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.adapter = new ParticipantsAdapter(this.realm, results);
        this.recyclerView.setAdapter(adapter);

        Button backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button refreshButton = findViewById(R.id.refresh_btn);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This takes the first participant of the current results, which may be filtered
                // by an active search, to send the status update. With an empty result set, an
                // unsaved participant of this event sends it.
                Participant participant;
                if (results.isEmpty()) {
                    participant = new Participant();
                    participant.setEventYearId(eventId);
                } else {
                    participant = results.first();
                }
                // The progress view goes along with the context; it starts hidden in onCreate.
                participant.sendStatusUpdate(v.getContext(), activityBar);
            }
        });

        Button qrScanButton = findViewById(R.id.qrscanning_btn);
        qrScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), CameraScannerActivity.class);
                // The scanner receives the mode string "Participants" and this event's id.
                intent.putExtra("mode", "Participants");
                intent.putExtra("eventID", eventId);
                v.getContext().startActivity(intent);
            }
        });

        // Opening the search field hides only the back button; onClose below shows it again.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backButton.setVisibility(View.GONE);
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                backButton.setVisibility(View.VISIBLE);
                // Returning false keeps SearchView's default close behaviour.
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A non-empty query keeps only participants of this event whose name equals the
                // whole query, ignoring case. "jane doe" matches "Jane Doe", but "jane" matches
                // nothing. An empty query restores the full list.
                if (!query.isEmpty()) {
                    results = realm.where(Participant.class)
                            .equalTo("eventID", eventId)
                            .equalTo("name", query, Case.INSENSITIVE)
                            .findAll();
                    adapter = new ParticipantsAdapter(realm, results);
                } else {
                    results = realm.where(Participant.class).equalTo("eventID", eventId).findAll();
                    adapter = new ParticipantsAdapter(realm, results);
                }
                // The new adapter must be attached, or the list keeps showing the previous result.
                recyclerView.setAdapter(adapter);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Applies the same filter on each keystroke, so the list follows the text without
                // a submit.
                if (!newText.isEmpty()) {
                    results = realm.where(Participant.class).equalTo("eventID", eventId)
                            .equalTo("name", newText, Case.INSENSITIVE).findAll();
                    adapter = new ParticipantsAdapter(realm, results);
                } else {
                    results = realm.where(Participant.class).equalTo("eventID", eventId).findAll();
                    adapter = new ParticipantsAdapter(realm, results);
                }
                recyclerView.setAdapter(adapter);
                return false;
            }
        });

        // Starts the scanner with the same extras as the QR button above.
        Button scanParticipant =  findViewById(R.id.scan_participant);
        scanParticipant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), CameraScannerActivity.class);
                intent.putExtra("mode", "Participants");
                intent.putExtra("eventID", eventId);
                v.getContext().startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the Realm after the superclass teardown; the results and adapters here all read
        // from it.
        realm.close();
    }
}
