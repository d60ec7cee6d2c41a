/*
 * Shows the menu for one event, picked by the "eventID" intent extra, and sends each menu button
 * to a list screen for that event's participants, volunteers, orders, members or event times.
 * onCreate reads the event from Realm, loads its background image, and shows or hides buttons by
 * the event's access level and its per-type counts. Each list button first looks for cached Realm
 * rows of its type; with none it POSTs the stored user token and event id through one static
 * Volley queue to a handler class, otherwise it calls the matching static open method at once. The
 * options menu uploads the app's files directory as logs, and a button shown only at access level
 * 1 sends a request that logs users out of the event.
 */
package com.sysatia.refoundation;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.re_check_in_app_2.R;

import app.handlers.EventDetailsResponseHandler;
import app.handlers.EventMenuOrdersErrorHandler;
import app.handlers.EventMenuOrdersResponseHandler;
import app.handlers.EventMenuResponseHandler;
import app.handlers.EventMenuVolunteersErrorHandler;
import app.handlers.EventTimesResponseHandler;
import app.handlers.MembersErrorHandler2;
import app.handlers.MembersResponseHandler;
import app.handlers.ParticipantsErrorHandler;
import app.handlers.ParticipantsErrorHandler2;
import app.checkin.core.logs.LogUploadErrorHandler;
import app.checkin.core.logs.LogUploadRequest;
import app.checkin.core.logs.LogUploadResponseHandler;
import app.participant.sync.Event;
import app.participant.sync.EventTime;
import app.participant.sync.Job2;
import app.participant.sync.Member;
import app.participant.sync.Order;
import app.participant.sync.Participant;
import app.participant.sync.User;
import app.participant.sync.Volunteer;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Access levels are compared with "<=", so a lower number grants more: 1 sees everything, 2 also
 * sees the point-of-sale button, 3 can still open the lists, and 4 or more only gets a toast.
 */
public class EventMenuActivity extends AppCompatActivity {

    public Button qrScanningButton;
    public Button refreshButton;
    public Button topMenuButton;
    public Button bottomMenuButton;
    public Button middleMenuButton;
    public View activityBar;
    /**
     * Holds the application context, not the activity, so intents and toasts built from it don't
     * keep this activity alive.
     */
    public Context context;
    public ImageView backgroundImage;
    public Button secondMenuButton;
    public Button posMenuButton;
    public Button nukeButton;

    public String backgroundImgUrl;
    /**
     * Managed Realm object read from realm; it stays readable only while realm is open, that is
     * until onDestroy.
     */
    public Event event;

    public int eventId;
    /**
     * The endpoint fields start empty and are filled in onCreate from the siteURL string resource,
     * so they are only valid after onCreate has run.
     */
    public String siteUrl = "";
    public String logoutUrl = "";
    public String participantUrl = "";
    public String volunteerUrl = "";
    public String ticketUrl = "";
    public String eventTimesUrl = "";
    public String memberUrl = "";
    /**
     * Opened in onCreate and closed in onDestroy; every query on this screen and the event field
     * depend on it.
     */
    public Realm realm;

    public int accessLevel;

    // BEGIN: Glide Options
    public RequestOptions requestOptions = RequestOptions
            .diskCacheStrategyOf(DiskCacheStrategy.ALL)
            .placeholder(R.drawable.background_blured)
            .error(R.drawable.background);
    // END: Glide Options

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be opened before the Event query below, which reads through this instance.
        realm = Realm.getDefaultInstance();

        siteUrl = getString(R.string.siteURL);
        // Each endpoint is the site root plus a path, e.g. a siteURL of "X" gives
        // "X/ticket/get-event-times" for event times.
        logoutUrl = siteUrl + "/logout/event";
        participantUrl = siteUrl + "/participant";
        volunteerUrl = siteUrl + "/volunteer";
        ticketUrl = siteUrl + "/ticket";
        eventTimesUrl = siteUrl + "/ticket/get-event-times";
        memberUrl = siteUrl + "/member";

        setContentView(R.layout.activity_event_menu);

        activityBar = findViewById(R.id.activity_bar);

        qrScanningButton = (Button)findViewById(R.id.qrscanning_btn);
        refreshButton = (Button)findViewById(R.id.refresh_btn);
        posMenuButton = (Button)findViewById(R.id.pos_menu_btn);
        secondMenuButton = (Button)findViewById(R.id.second_menu_btn);
        SearchView searchEvent = (SearchView)findViewById(R.id.search_view);

        // Scanning, refresh and search controls from the shared layout are not used here;
        // posMenuButton starts hidden and is shown below only for access level 2 or lower.
        qrScanningButton.setVisibility(View.GONE);
        refreshButton.setVisibility(View.GONE);
        searchEvent.setVisibility(View.GONE);

        posMenuButton.setVisibility(View.GONE);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        myToolbar.setOverflowIcon(getDrawable(R.drawable.ic_ellipsis_solid));
        setSupportActionBar(myToolbar);

        // Assumes setSupportActionBar above succeeded, so getSupportActionBar is not null.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        context = getApplicationContext();

        // Requires the starting intent to carry an int extra "eventID"; without extras getExtras
        // returns null and this line throws.
        eventId = getIntent().getExtras().getInt("eventID");

        RealmQuery<Event> mQuery = realm.where(Event.class);
        mQuery.equalTo("eventID", eventId);
        // findFirst gives null when no Event has this id, and the next line then fails, so an
        // Event row for eventId must already be stored.
        event = mQuery.findFirst();

        accessLevel = event.getAccessLevel();
        backgroundImage = (ImageView)findViewById(R.id.background);

        // Load the background image
        backgroundImgUrl = event.getBackgroundImageUrl();
        // If url is valid, load it; else, load generic background image
        RequestBuilder<Drawable> tt = null;
        // A null or empty URL falls back to the bundled background drawable, so Glide always gets
        // a source.
        if (backgroundImgUrl != null && !backgroundImgUrl.isEmpty()) {
            String s3BaseUrl = "https://s3.us-west-2.amazonaws.com/";

            // The event stores only a relative image path, so it is appended to a fixed storage
            // base URL here.
            tt = Glide.with(getApplicationContext()).load(s3BaseUrl + backgroundImgUrl);
        } else {
            tt = Glide.with(getApplicationContext()).load(R.drawable.background);
        }
        // requestOptions caches both source and resized images on disk, shows the blurred
        // placeholder while loading and the plain background if loading fails.
        tt.apply(requestOptions)
        .into((ImageView)backgroundImage);

        TextView backView = (TextView)findViewById(R.id.back_btn);

        backView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        bottomMenuButton = (Button)findViewById(R.id.botton_menu_btn);
        topMenuButton = (Button)findViewById(R.id.top_menu_btn);
        middleMenuButton = (Button)findViewById(R.id.middle_menu_btn);

         // For example, accessLevel 2 shows the point-of-sale button while 3 keeps it hidden, even
         // though level 3 may still press the other menu buttons.
         if(accessLevel <=2){
             posMenuButton.setVisibility(View.VISIBLE);
         }


        bottomMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The same check guards every list button: with accessLevel above 3 no request is
                // made and only the toast appears.
                if (accessLevel <= 3) {
                    // Loading
                    activityBar.setVisibility(View.VISIBLE);

                    // Participants are first looked up locally for this event; any cached row
                    // skips the network call.
                    RealmQuery qr = realm.where(Participant.class);
                    qr.equalTo("eventID", eventId);
                    RealmResults rr = qr.findAll();

                    if (rr.isEmpty()) {
                        final Context c = view.getContext();

                        // The first stored User supplies the token; a User row must exist or
                        // getToken fails on null.
                        User rUser = realm.where(User.class).findFirst();

                        new Participant();

                        JSONObject postJson = new JSONObject();
                        try {
                            postJson.put("token", rUser.getToken());
                            // Only the participants request sends this "merchandise" flag; the
                            // other list requests send just token and event_year_id.
                            postJson.put("merchandise", 1);
                            postJson.put("event_year_id", eventId);
                        } catch (JSONException e) {
                            // Do nothing
                        }
                        // Both handlers get this activity, so they can reach it, for example to
                        // call openParticipants once a response arrives.
                        Request participantRequest =
                                new JsonObjectRequest(Request.Method.POST, participantUrl, postJson,
                                        new EventDetailsResponseHandler(EventMenuActivity.this),
                                        new ParticipantsErrorHandler2(EventMenuActivity.this, rUser,c));

                        RequestQueue requestQueue = getSharedRequestQueue();
                        // 30000 ms initial timeout, one retry, backoff multiplier 1: Volley adds
                        // timeout times multiplier on retry, so the retry waits 60000 ms and a
                        // dead server can take about 90 s to fail.
                        participantRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));
                        requestQueue.add(participantRequest);
                    } else {
                        // Cached rows exist, so the list opens straight away and openParticipants
                        // hides the loading bar shown above.
                        openParticipants(EventMenuActivity.this);
                    }
                }else{
                    Toast.makeText(getApplicationContext(), "Insufficient permissions", Toast.LENGTH_SHORT).show();

                }

            }
        });

        secondMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                if (accessLevel <= 3) {
                    // Loading
                    activityBar.setVisibility(View.VISIBLE);

                    // Members are cached by eventID like the other types; an empty result means
                    // the server must be asked.
                    RealmQuery qr = realm.where(Member.class);
                    qr.equalTo("eventID", eventId);
                    RealmResults rr = qr.findAll();

                    if (rr.isEmpty()) {
                        final Context c = view.getContext();

                        User rUser = realm.where(User.class).findFirst();

                        JSONObject postJson = new JSONObject();
                        try {
                            postJson.put("token", rUser.getToken());
                            postJson.put("event_year_id", eventId);
                        } catch (JSONException e) {
                            // Do nothing
                        }

                        // The token is left out of the log
                        Log.d("Event Menu", "requestMembers: event_year_id=" + eventId);

                        // The members request pairs MembersResponseHandler with
                        // ParticipantsErrorHandler, so member failures go through that error
                        // handler.
                        Request membersRequest =
                                new JsonObjectRequest(Request.Method.POST, memberUrl, postJson,
                                        new MembersResponseHandler(EventMenuActivity.this),
                                        new ParticipantsErrorHandler(EventMenuActivity.this, rUser,c));

                        RequestQueue requestQueue = getSharedRequestQueue();
                        membersRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));
                        requestQueue.add(membersRequest);
                    } else {
                        // openMembers does not pass the background URL, unlike the participant,
                        // volunteer and order screens.
                        openMembers(EventMenuActivity.this);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Insufficient permissions", Toast.LENGTH_SHORT).show();
                }
            }
        });

        middleMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                if (accessLevel <= 3) {
                    // Loading
                    activityBar.setVisibility(View.VISIBLE);

                    // Volunteers for this event; the middle button is the one hidden when the
                    // second count is zero.
                    RealmQuery qr = realm.where(Volunteer.class);
                    qr.equalTo("eventID", eventId);
                    RealmResults rr = qr.findAll();

                    if (rr.isEmpty()) {
                        final Context c = view.getContext();

                        User rUser = realm.where(User.class).findFirst();

                        new Volunteer();
                        new Job2();

                        JSONObject postJson = new JSONObject();
                        try {
                            postJson.put("token", rUser.getToken());
                            postJson.put("event_year_id", eventId);
                        } catch (JSONException e) {
                            // Do nothing
                        }
                        // Volunteer replies go to EventMenuResponseHandler, which receives this
                        // activity as its first argument.
                        Request volunteerRequest =
                                new JsonObjectRequest(Request.Method.POST, volunteerUrl, postJson,
                                        new EventMenuResponseHandler(EventMenuActivity.this),
                                        new EventMenuVolunteersErrorHandler(EventMenuActivity.this, rUser,c));

                        RequestQueue requestQueue = getSharedRequestQueue();
                        volunteerRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));
                        requestQueue.add(volunteerRequest);
                    } else {
                        showVolunteers(EventMenuActivity.this);
                    }
                }else{
                    Toast.makeText(getApplicationContext(), "Insufficient permissions", Toast.LENGTH_SHORT).show();

                }
            }
        });

        topMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (accessLevel <= 3) {
                    // Loading
                    activityBar.setVisibility(View.VISIBLE);

                    // Orders are fetched from ticketUrl, and the top button is tied to the third
                    // count.
                    RealmQuery qr = realm.where(Order.class);
                    qr.equalTo("eventID", eventId);
                    RealmResults rr = qr.findAll();

                    if (rr.isEmpty()) {
                        final Context c = view.getContext();

                        User rUser = realm.where(User.class).findFirst();

                        JSONObject postJson = new JSONObject();
                        try {
                            postJson.put("token", rUser.getToken());
                            postJson.put("event_year_id", eventId);
                        } catch (JSONException e) {
                            // Do nothing
                        }

                        // Uses the same token, event id body and retry settings as the other list
                        // requests; only the URL and handlers differ.
                        Request ordersRequest =
                                new JsonObjectRequest(Request.Method.POST, ticketUrl, postJson,
                                        new EventMenuOrdersResponseHandler(EventMenuActivity.this),
                                        new EventMenuOrdersErrorHandler(EventMenuActivity.this, rUser,c));

                        RequestQueue requestQueue = getSharedRequestQueue();
                        ordersRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));
                        requestQueue.add(ordersRequest);
                    } else {
                        openOrders(EventMenuActivity.this);
                    }
                }else{
                    Toast.makeText(getApplicationContext(), "Insufficient permissions", Toast.LENGTH_SHORT).show();

                }
            }
        });

        posMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (accessLevel <= 3) {
                    // Loading
                    activityBar.setVisibility(View.VISIBLE);

                    // Event times back the point-of-sale button, which only levels 1 and 2 can
                    // see, though this click checks the wider level 3 limit.
                    RealmQuery qr = realm.where(EventTime.class);
                    qr.equalTo("eventID", eventId);
                    RealmResults rr = qr.findAll();
                    // If list is empty, request the event times from the server
                    if (rr.isEmpty()) {
                        final Context c = view.getContext();

                        User rUser = realm.where(User.class).findFirst();
                        new EventTime();


                        JSONObject postJson = new JSONObject();
                        try {
                            postJson.put("token", rUser.getToken());
                            postJson.put("event_year_id", eventId);
                        } catch (JSONException e) {
                            // Do nothing
                        }

                        // The token is left out of the log
                        Log.d("Event Menu", "requestTimes: event_year_id=" + eventId);
                        Log.d("Event Menu", "requestPoSEventTimes url: " + eventTimesUrl);

                        // The body goes to eventTimesUrl and the reply to
                        // EventTimesResponseHandler; errors go to MembersErrorHandler2.
                        Request membersRequest =
                                new JsonObjectRequest(Request.Method.POST, eventTimesUrl, postJson,
                                        new EventTimesResponseHandler(EventMenuActivity.this),
                                        new MembersErrorHandler2(EventMenuActivity.this, rUser, c));

                        RequestQueue requestQueue = getSharedRequestQueue();
                        membersRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));
                        requestQueue.add(membersRequest);
                    } else {
                       openEventTimes(EventMenuActivity.this);
                    }
                }else{
                    Toast.makeText(getApplicationContext(), "Insufficient permissions", Toast.LENGTH_SHORT).show();

                }
            }
        });

        nukeButton = (Button)findViewById(R.id.nuke_btn);
        nukeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogoutPinDialog(v.getContext());
            }
        });

        // The logout-users button is read from event directly, not from the accessLevel copy, and
        // appears only for level 1.
        if(event.getAccessLevel()==1){
            nukeButton.setVisibility(View.VISIBLE);
        }

        // Hide the menu buttons whose count is zero, unless the first three counts are all zero
        if(!event.getCounts().isEmpty()){
            // Counts are read by position: 0 is participants (bottom), 1 volunteers (middle), 2
            // orders (top), 3 members (second); the single & evaluates all three reads.
            boolean isAllZero = ((event.getCounts().get(0)==0)&(event.getCounts().get(1)==0)&(event.getCounts().get(2)==0));
            // When the first three counts are all zero, no button is hidden at all; e.g. counts
            // [0,0,0,7] leave all four visible, while [5,0,3,0] hide the middle and second
            // buttons.
            if(!isAllZero){
                if(event.getCounts().get(0) == 0){
                    bottomMenuButton.setVisibility(View.GONE);
                }
                if(event.getCounts().get(1) == 0){
                    middleMenuButton.setVisibility(View.GONE);

                }
                if(event.getCounts().get(2) == 0){
                    topMenuButton.setVisibility(View.GONE);

                }
                // The fourth count is read only here, so once any of the first three is nonzero
                // the counts list must hold at least four entries.
                if(event.getCounts().get(3) == 0){
                    secondMenuButton.setVisibility(View.GONE);

                }
            }
        }


    }

    @Override
    protected void onDestroy() {
        // Closing realm ends access to the managed event object, so the static open methods must
        // not run for this activity after this point.
        realm.close();
        super.onDestroy();
    }

    /**
     * Static, so one queue is shared by every instance of this activity and outlives each of them;
     * it is built from the application context to avoid holding an activity.
     */
    private static RequestQueue sharedRequestQueue;

    /**
     * Creates the queue lazily on first use; later calls return the same queue, so all requests on
     * this screen share its worker threads.
     */
    private RequestQueue getSharedRequestQueue() {
        if (sharedRequestQueue == null) {
            sharedRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return sharedRequestQueue;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.options_menu, menu);
        // Returning true makes the inflated options menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        switch(id) {
            // Only the send-logs item is handled here; every other item falls through to the
            // superclass.
            case R.id.send_logs: {
                Toast.makeText(EventMenuActivity.this, "Sending logs. Please wait...",  Toast.LENGTH_SHORT).show();

                // Despite the variable name, this is the app's private internal files directory,
                // which LogUploadRequest receives as the source of the upload.
                File sdCard = getFilesDir();

                String urlString = getString(R.string.siteURL) + "/runner/multipart_log_submission";

                Log.d("UploadSupport", "uploadLogFiles url: " + urlString);

                // Device build details are written to the debug log right before the upload
                // request is queued.
                Log.d("SystemInfo", "MODEL: " + android.os.Build.MODEL);
                Log.d("SystemInfo", "Manufacture: " + android.os.Build.MANUFACTURER);
                Log.d("SystemInfo", "ID: " + android.os.Build.ID);
                Log.d("SystemInfo", "brand: " + android.os.Build.BRAND);
                Log.d("SystemInfo", "type: " + android.os.Build.TYPE);
                Log.d("SystemInfo", "user: " + android.os.Build.USER);
                Log.d("SystemInfo", "BASE: " + android.os.Build.VERSION_CODES.BASE);
                Log.d("SystemInfo", "INCREMENTAL " + android.os.Build.VERSION.INCREMENTAL);
                Log.d("SystemInfo", "BOARD: " + android.os.Build.BOARD);
                Log.d("SystemInfo", "BRAND " + android.os.Build.BRAND);
                Log.d("SystemInfo", "HOST " + android.os.Build.HOST);
                Log.d("SystemInfo", "FINGERPRINT: " + android.os.Build.FINGERPRINT);
                Log.d("SystemInfo", "Version Code: " + android.os.Build.VERSION.RELEASE);

                // The multipart request keeps the library's default retry policy, unlike the JSON
                // requests, which set theirs explicitly.
                Request multipartRequest = new LogUploadRequest(Request.Method.POST,
                        urlString, new LogUploadResponseHandler(EventMenuActivity.this),
                        new LogUploadErrorHandler(EventMenuActivity.this), sdCard);

                getSharedRequestQueue().add(multipartRequest);

                // Returning true marks the item as consumed so the superclass does not handle it
                // again.
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reuses the PIN login layout as a confirmation dialog: the PIN field is hidden and the title
     * changed, so no PIN is asked for before logout.
     */
    public final void showLogoutPinDialog(Context context) {
        LayoutInflater inflater = LayoutInflater.from(EventMenuActivity.this);
        View alertNukeDialog = inflater.inflate(R.layout.dialog_pin_login, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(EventMenuActivity.this);
        alertDialogBuilder.setView(alertNukeDialog );

        final EditText userInput = (EditText) alertNukeDialog .findViewById(R.id.pin);
        userInput.setVisibility(View.GONE);
        final TextView title = (TextView) alertNukeDialog.findViewById(R.id.pin_title);
        title.setText("Logout Users");

        // User pressed Logout Users button
        DialogInterface.OnClickListener logoutListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // A separate Realm instance is opened inside the click because this listener runs
                // later; it is closed as soon as the token has been read.
                Realm realm = Realm.getDefaultInstance();

                JSONObject postJson = new JSONObject();
                try {
                    // The User lookup sits inside the try, but only JSONException is caught, so a
                    // missing User still fails with a null pointer.
                    User rUser = realm.where(User.class).findFirst();
                    postJson.put("token", rUser.getToken());
                    postJson.put("event_year_id", eventId);
                } catch (JSONException e) {
                    // Do nothing

                }
                // Safe to close before sending because only the token string was copied into
                // postJson, not a live Realm object.
                realm.close();

                Request logoutRequest =
                        new JsonObjectRequest(Request.Method.POST, logoutUrl, postJson,
                                new Response.Listener() {
                                    @Override
                                    public void onResponse(Object object) {
                                        JSONObject jsonRsp = (JSONObject) object;
                                        // Display success
                                        Toast.makeText(EventMenuActivity.this.context,
                                                "Users were logged out successfully",
                                                Toast.LENGTH_SHORT).show();

                                    }
                                }, new Response.ErrorListener()
                        {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                                // A ParseError means the server answered but the body was not a
                                // JSON object, and this code treats that as a successful logout.
                                if (error instanceof ParseError) {
                                    Toast.makeText(EventMenuActivity.this.context,
                                            "Users were logged out successfully",
                                            Toast.LENGTH_SHORT).show();

                                } else if (error instanceof AuthFailureError) {
                                    // context here is the method parameter, not the field; any
                                    // exception from showing the expired-token dialog is swallowed
                                    // so the toast below still appears.
                                    try {
                                        User rUser = new User();
                                        rUser.showTokenExpiredDialog(context);
                                    } catch (Exception e) {
                                        // Do nothing
                                    }

                                    // Wrong credentials: the token expired dialog is shown
                                    Toast.makeText(EventMenuActivity.this.context,
                                            "Wrong credentials",
                                            Toast.LENGTH_SHORT).show();
                                } else if ((error instanceof NoConnectionError) ||
                                        (error instanceof NetworkError)) {
                                    // Connection problem; ask the user to check the connection
                                    Toast.makeText(EventMenuActivity.this.context, "Please, check your internet connection.",
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                );

                // Logout uses the same shared queue and the same 30 s / one retry policy as the
                // menu requests; any other error type produces no message.
                RequestQueue requestQueue = getSharedRequestQueue();
                logoutRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));
                requestQueue.add(logoutRequest);
            }
        };
        alertDialogBuilder.setPositiveButton("Logout Users", logoutListener);

        // User pressed Cancel button
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                // Stop showing dialog
            }
        };
        // Cancel is a neutral button with an empty listener; clicking any AlertDialog button
        // dismisses the dialog, so nothing else is needed.
        alertDialogBuilder.setNeutralButton("Cancel", cancelListener);

        // create alert dialog
        AlertDialog alert = alertDialogBuilder.create();
        // show it
        alert.show();
    }

    /**
     * Static and taking the activity as an argument, so it can be called with an instance from
     * outside this class; it hides the loading bar before starting the next screen.
     */
    public static void openParticipants(EventMenuActivity eventMenuActivity) {
        // Loading
        eventMenuActivity.activityBar.setVisibility(View.GONE);
        // Start participants list activity
        Intent intent = new Intent(eventMenuActivity.context, ParticipantsListActivity.class);
        intent.putExtra("eventID", eventMenuActivity.eventId);
        // Reads the managed event, so the activity's realm must still be open when this runs.
        intent.putExtra("backgroundImgUrl", eventMenuActivity.event.getBackgroundImageUrl());
        eventMenuActivity.startActivity(intent);
    }

    /**
     * Passes only the event id, so the members screen gets no background URL.
     */
    public static void openMembers(EventMenuActivity eventMenuActivity) {
        // Loading
        eventMenuActivity.activityBar.setVisibility(View.GONE);
        // Start members list activity

        Intent intent = new Intent(eventMenuActivity.context, MembersListActivity.class);
        intent.putExtra("eventID", eventMenuActivity.eventId);
        eventMenuActivity.startActivity(intent);
    }

    /**
     * Same pattern as openParticipants, opening the volunteers list with the id and background
     * URL.
     */
    public static void showVolunteers(EventMenuActivity eventMenuActivity) {
        // Loading
        eventMenuActivity.activityBar.setVisibility(View.GONE);
        // Start volunteers list activity

        Intent intent = new Intent(eventMenuActivity.context, VolunteersListActivity.class);
        intent.putExtra("eventID", eventMenuActivity.eventId);
        intent.putExtra("backgroundImgUrl", eventMenuActivity.event.getBackgroundImageUrl());
        eventMenuActivity.startActivity(intent);
    }

    /**
     * Opens the orders list with the id and background URL, and likewise needs the activity's
     * realm still open.
     */
    public static void openOrders(EventMenuActivity eventMenuActivity) {
        // Loading
        eventMenuActivity.activityBar.setVisibility(View.GONE);
        // Start orders list activity
        Intent intent = new Intent(eventMenuActivity.context, OrdersListActivity.class);
        intent.putExtra("eventID", eventMenuActivity.eventId);
        intent.putExtra("backgroundImgUrl", eventMenuActivity.event.getBackgroundImageUrl());
        eventMenuActivity.startActivity(intent);
    }

    /**
     * Like openMembers, passes only the event id to the event times list.
     */
    public static void openEventTimes(EventMenuActivity eventMenuActivity) {
        // Loading
        eventMenuActivity.activityBar.setVisibility(View.GONE);
        // Start event times list activity
        Intent intent = new Intent(eventMenuActivity.context, EventTimesListActivity.class);
        intent.putExtra("eventID", eventMenuActivity.eventId);
        eventMenuActivity.startActivity(intent);
    }

}
