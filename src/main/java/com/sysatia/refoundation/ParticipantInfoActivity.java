/*
 * Shows one participant stored in the local Realm database: category, name, age, bib number, short
 * info and the merchandise rows stored under that participant's id, over a blurred background. Bib
 * controls stay visible only for one site configuration. There a bib can be typed and posted to
 * the server's check-bib endpoint through a BibNumberController, or captured by opening the camera
 * scanner in participant mode. The bib label is redrawn by a Realm change listener on the
 * participant and again in onResume. onDestroy removes that listener before closing the activity's
 * Realm instance.
 */
package com.sysatia.refoundation;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.re_check_in_app_2.R;

import app.checkin.adapters.JobsAdapter2;
import app.checkin.scan.BibNumberController;
import app.checkin.scan.BibNumberErrorListener;
import app.checkin.scan.BibNumberRequest;
import app.checkin.scan.BibNumberResponseListener;
import app.participant.sync.Merchandise2;
import app.participant.sync.Participant;
import app.participant.sync.User;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmModel;
import io.realm.RealmResults;

import jp.wasabeef.glide.transformations.BlurTransformation;

import org.json.JSONException;
import org.json.JSONObject;

public class ParticipantInfoActivity extends AppCompatActivity {
    public Button backButton;
    public Button assignBibButton;
    public Button refreshButton;
    public Button qrScanButton;
    public Button scanBibButton;
    public int participantId;
    /**
     * Overwritten from the "backgroundImgUrl" extra, which is null when absent; the image is
     * loaded only for a non-empty value.
     */
    public String backgroundImgUrl = "";
    public TextView categoryView, nameView, ageView, infoView, titleView, bibView;
    public EditText bibEditText;
    public RealmResults<Merchandise2> participantResults;
    public RecyclerView merchList;
    public RecyclerView.Adapter merchAdapter;
    public RequestOptions backgroundRequest;
    public ImageView backgroundImage;
    public RecyclerView.LayoutManager merchLayoutManager;
    /**
     * Opened at construction and shared by the participant lookup, the merchandise query and the
     * change listener; onDestroy closes it.
     */
    public Realm realm = Realm.getDefaultInstance();
    /**
     * Managed Realm object for the shown participant; the bib label, the listener and the bib
     * request all read it.
     */
    public Participant participant;
    public SearchView searchView;
    /**
     * Progress view, hidden at start and handed to the BibNumberController when a bib is
     * submitted.
     */
    public View activityBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_participant_info);

        this.categoryView = findViewById(R.id.participant_category);
        this.nameView = findViewById(R.id.participant_name);
        this.ageView = findViewById(R.id.participant_age);
        this.bibView = findViewById(R.id.participant_bib);
        this.scanBibButton = findViewById(R.id.scan_bib);
        this.bibEditText = findViewById(R.id.text_bib);
        this.assignBibButton = findViewById(R.id.assign_bib);
        this.infoView = findViewById(R.id.participant_info);
        this.titleView = findViewById(R.id.title);
        this.backButton = findViewById(R.id.back_btn);
        this.qrScanButton = findViewById(R.id.qrscanning_btn);
        this.refreshButton = findViewById(R.id.refresh_btn);
        this.searchView = findViewById(R.id.search_view);
        this.backgroundImage = findViewById(R.id.background);
        this.activityBar = findViewById(R.id.activity_bar);

        Intent extras = getIntent();
        // Participant to show; Bundle.getInt yields 0 when the "participantID" extra is absent.
        this.participantId = extras.getExtras().getInt("participantID");
        this.backgroundImgUrl = extras.getExtras().getString("backgroundImgUrl");
        // findFirst returns null when no row has this id. The text setup below reads the result
        // without a check, so the caller must pass an id stored in Realm.
        this.participant = this.realm.where(Participant.class)
                .equalTo("participantID", participantId)
                .findFirst();

        // Live merchandise rows for the same participant id; they feed the JobsAdapter2 list set
        // up at the end of onCreate.
        this.participantResults = this.realm.where(Merchandise2.class)
                .equalTo("participantID", this.participantId)
                .findAll();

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

        // Hidden until a bib request starts.
        this.activityBar.setVisibility(View.GONE);

        this.titleView.setText("Info");
        this.categoryView.setText("Category: " + participant.getCategory());
        this.nameView.setText("Name: " + participant.getName());
        this.ageView.setText("Age: " + participant.getAge());
        // A bib of -1 marks "none": -1 shows "Bib number: unassigned", while 42 shows "Bib number:
        // 42".
        this.bibView.setText("Bib number: " +
                (participant.getBibNumber() == -1?"unassigned":participant.getBibNumber()));
        // Fires after a committed Realm write changes this participant, keeping the bib label
        // current while the screen is open. The label is read through the participant field, which
        // is the same managed object.
        this.participant.addChangeListener(new RealmChangeListener<RealmModel>() {
            @Override
            public void onChange(RealmModel realmModel) {
                Log.d("ParticipantInfoActivity","onChange new bib number " + ((Participant) realmModel).getBibNumber());
                bibView.setText("Bib number: " +
                        (participant.getBibNumber() == -1?"unassigned":participant.getBibNumber()));
            }
        });
        // Any short info that contains the substring "null" anywhere is blanked. Both "null" and
        // "size: null" leave only "Info: " and a line break.
        this.infoView.setText("Info: \n" +
                (participant.getShortInfo().contains("null") ? "" : participant.getShortInfo()));

        if(this.backgroundImgUrl != null && !this.backgroundImgUrl.isEmpty()) {
            Glide.with(getApplicationContext())
                    .load("https://s3.us-west-2.amazonaws.com/".concat(this.backgroundImgUrl))
                    .apply(this.backgroundRequest)
                    .into(this.backgroundImage);
        }

        // List-screen controls that have no use on a single participant are hidden.
        this.refreshButton.setVisibility(View.GONE);
        this.searchView.setVisibility(View.GONE);
        this.qrScanButton.setVisibility(View.GONE);

        // Unless the siteURL string resource contains the marker text checked here, the bib scan
        // button, assign button, text field and bib label are all hidden.
        if (!getApplicationContext().getString(R.string.siteURL).contains("raceentry")) {
            this.scanBibButton.setVisibility(View.GONE);
            this.assignBibButton.setVisibility(View.GONE);
            this.bibEditText.setVisibility(View.GONE);
            this.bibView.setVisibility(View.GONE);
        }

        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        this.scanBibButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the list screens, the scanner gets a participant id instead of an event
                // id, with the mode "Participants".
                Intent intent = new Intent(v.getContext(), CameraScannerActivity.class);
                intent.putExtra("participantID", participantId);
                intent.putExtra("mode", "Participants");
                startActivity(intent);
            }
        });

        this.assignBibButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String bib = bibEditText.getText().toString();
                // Empty text and the exact text "0" are rejected with a toast; any other text goes
                // on to integer parsing.
                if(!bib.isEmpty() && !bib.equals("0")) {
                    // One controller instance carries the context, progress view and participant.
                    // The request and both listeners below receive that same instance.
                    BibNumberController sender = new BibNumberController(
                            v.getContext(),
                            activityBar,
                            participant);
                    int eventYearId = participant.getEventYearId();
                    sender.view.setVisibility(View.VISIBLE);
                    // Separate Realm instance used only to read the user token. It is closed on
                    // the parse-failure return and again once the parameters are built.
                    Realm userRealm = Realm.getDefaultInstance();
                    try {
                        // For example, "125" becomes 125, while "12a" throws and takes the early
                        // return below.
                        sender.bibNumber = Integer.parseInt(bib);
                    } catch (Exception e) {
                        // Non-numeric text is reported through the controller's dialog, and
                        // nothing is sent.
                        sender.dialog.showResult("", 0, 5, "");
                        userRealm.close();
                        return;
                    }
                    // Endpoint is the siteURL resource followed by "/participant/check-bib".
                    String url = sender.context.getString(R.string.siteURL) + "/participant/check-bib";
                    // Request body: user token, event year, participant and the new bib number
                    JSONObject params = new JSONObject();
                    try {
                        // Token of the first stored User row.
                        params.put("token", userRealm.where(User.class).findFirst().getToken());
                        params.put("event_year_id", eventYearId);
                        params.put("id", sender.participant.getParticipantId());
                        params.put("bib_number", sender.bibNumber);
                    } catch (JSONException e) {
                        // the request is sent with the fields set so far
                    }
                    // Closed before sending, since only plain values copied into params are needed
                    // from here on.
                    userRealm.close();
                    Request<?> request = new BibNumberRequest(sender, Request.Method.POST, url, params,
                            new BibNumberResponseListener(sender), new BibNumberErrorListener(sender));
                    // A new Volley queue is created for each click.
                    RequestQueue queue = Volley.newRequestQueue(sender.context);
                    // 10000 ms timeout, 0 retries and backoff multiplier 1.0, so one attempt is
                    // made and Volley reports a timeout to the error listener after about ten
                    // seconds.
                    request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
                    queue.add(request);
                }else{
                    Toast.makeText(v.getContext(), "Invalid Bib Number", Toast.LENGTH_SHORT).show();
                }
            }
        });

        this.merchList = findViewById(R.id.participant_merch);
        this.merchList.setHasFixedSize(true);
        this.merchLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        this.merchList.setLayoutManager(this.merchLayoutManager);
        // The adapter gets the live merchandise results, so rows written later for this
        // participant appear without a new query.
        this.merchAdapter = new JobsAdapter2(this.realm, participantResults);
        this.merchList.setAdapter(this.merchAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the bib label whenever the screen returns to the foreground, for example after
        // the bib scanner started above finishes.
        bibView.setText("Bib number: " +
                (participant.getBibNumber() == -1?"unassigned":participant.getBibNumber()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (participant != null) {
            // The listener is removed while the Realm is still open; the null check covers a
            // participant that was never found.
            participant.removeAllChangeListeners();
        }
        realm.close();
    }

}
