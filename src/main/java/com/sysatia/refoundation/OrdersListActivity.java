/*
 * Shows one event's orders from the local Realm database in a list over a blurred background
 * image. Contact-info search narrows the list, and buttons go back, start a ticket sync or open
 * the camera scanner in order mode. The event id and background image path come from the launching
 * intent's extras. One Realm instance, opened when the activity object is built, backs the query
 * results and every adapter, and onDestroy closes it. Each search change or submit replaces both
 * the result set and the adapter rather than updating the old adapter.
 */
package com.sysatia.refoundation;

import android.content.Intent;
import android.os.Bundle;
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

import app.checkin.adapters.OrdersAdapter;
import app.participant.sync.Order;
import app.participant.sync.Ticket;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmResults;

import jp.wasabeef.glide.transformations.BlurTransformation;

public class OrdersListActivity extends AppCompatActivity {
    /**
     * Event whose orders are listed. It is read from the "eventID" extra, and Bundle.getInt yields
     * 0 when that key is absent.
     */
    public int eventId;
    /**
     * Opened when the activity object is constructed and shared by every query and adapter here.
     * onDestroy closes it, so no result taken from it may be read after that.
     */
    public Realm realm = Realm.getDefaultInstance();
    public RecyclerView recyclerView;
    public RecyclerView.Adapter adapter;
    public RecyclerView.LayoutManager layoutManager;
    /**
     * Current query result; the search listeners replace it with a new RealmResults on every
     * query.
     */
    public RealmResults<Order> results;
    public String backgroundImgUrl;
    public RequestOptions backgroundRequest;
    public Button backButton;
    public Button refreshButton;
    public Button qrScanButton;
    public Button scanTicketsButton;
    public ImageView backgroundImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders_list);
        final TextView titleView;
        SearchView searchView = findViewById(R.id.search_view);
        Intent extras = getIntent();
        // getExtras() is dereferenced directly, so this screen must be started with an extras
        // bundle; a missing "eventID" key reads as 0.
        this.eventId = extras.getExtras().getInt("eventID");
        this.backgroundImgUrl = extras.getExtras().getString("backgroundImgUrl");
        // Realm results are live, so orders for this event written to the default Realm later
        // appear in this same result.
        this.results =
                this.realm.where(Order.class).equalTo("eventID", eventId).findAll();

        // Background image options: disk-cache all data Glide fetches, blur with radius 25 and
        // sampling 3, and show a placeholder while the image loads.
        RequestOptions options24 = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL);
        options24 = options24.bitmapTransform(new BlurTransformation(25,3));
        // Spinner drawable in the app's three theme colors, started here so it is already
        // animating when shown.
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

        this.recyclerView = findViewById(R.id.ordersList);
        // Lets RecyclerView skip re-measuring itself when the adapter's contents change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.adapter = new OrdersAdapter(this.realm, results);
        this.recyclerView.setAdapter(adapter);

        titleView = findViewById(R.id.title);
        this.backButton = findViewById(R.id.back_btn);
        this.refreshButton = findViewById(R.id.refresh_btn);
        this.qrScanButton = findViewById(R.id.qrscanning_btn);
        this.scanTicketsButton = findViewById(R.id.scan_tickets);
        this.backgroundImage = findViewById(R.id.background);

        titleView.setText(getResources().getText(R.string.ordersText));

        // Only a non-empty path is loaded: it is appended to a fixed storage host, so "bg/1.jpg"
        // becomes that host followed by "bg/1.jpg". With a null or empty path the layout's own
        // background stays. Using the application context ties the load to the application
        // lifecycle, not to this activity's.
        if(this.backgroundImgUrl != null && !this.backgroundImgUrl.isEmpty()) {
            Glide.with(getApplicationContext())
                    .load("https://s3.us-west-2.amazonaws.com/".concat(backgroundImgUrl))
                    .apply(this.backgroundRequest)
                    .into(this.backgroundImage);
        }
        // While the search field is open, the back button, ticket-scan button and title are
        // hidden; onClose below shows them again.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backButton.setVisibility(View.GONE);
                scanTicketsButton.setVisibility(View.GONE);
                titleView.setVisibility(View.GONE);
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                backButton.setVisibility(View.VISIBLE);
                scanTicketsButton.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.VISIBLE);
                // Returning false keeps SearchView's default close behaviour, which clears and
                // collapses the field.
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (!query.isEmpty()) {
                    results = realm.where(Order.class)
                            .equalTo("eventID", eventId)
                            .equalTo("contactInfo", query, Case.INSENSITIVE)
                            .findAll();
                    adapter = new OrdersAdapter(realm, results);
                } else {
                    results = realm.where(Order.class).equalTo("eventID", eventId).findAll();
                    adapter = new OrdersAdapter(realm, results);
                }
                // The new adapter must be attached, or the list keeps showing the previous result.
                recyclerView.setAdapter(adapter);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Runs the same filter on every keystroke, so the list follows the typed text
                // without pressing submit.
                if (!newText.isEmpty()) {
                    results = realm.where(Order.class).equalTo("eventID", eventId)
                            .equalTo("contactInfo", newText, Case.INSENSITIVE).findAll();
                    adapter = new OrdersAdapter(realm, results);
                } else {
                    results = realm.where(Order.class).equalTo("eventID", eventId).findAll();
                    adapter = new OrdersAdapter(realm, results);
                }
                recyclerView.setAdapter(adapter);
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
                Ticket tickets = new Ticket();
                // The sync is requested for this event only, using the clicked view's context.
                tickets.syncTickets(v.getContext(), eventId);
            }
        });

        qrScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), CameraScannerActivity.class);
                intent.putExtra("eventID", eventId);
                // The scanner receives this event's id and the mode string "Orders".
                intent.putExtra("mode", "Orders");
                v.getContext().startActivity(intent);
            }
        });

        scanTicketsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), CameraScannerActivity.class);
                intent.putExtra("eventID", eventId);
                intent.putExtra("mode", "Orders");
                v.getContext().startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the Realm after the superclass teardown; this activity's results and adapters all
        // read from it.
        realm.close();
    }
}
