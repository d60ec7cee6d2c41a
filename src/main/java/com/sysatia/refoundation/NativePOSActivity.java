/*
 * Runs a point-of-sale screen. It lists the event's merchandise from the local Realm database in a
 * two-column grid and lets the user pick an option and a quantity in a full-screen item dialog.
 * The picks are kept in an in-memory cart, which is posted to the site's merchandise endpoints.
 * Picks flow from showItemDialog through a CartItem into cartItems, whose summed counts label the
 * cart button. submitCart then opens a WebView at the returned payment URL, reloads stock after an
 * oversell reply, or requests a fresh order after a client error. All requests share one lazily
 * built Volley queue, which onDestroy tears down together with the activity's Realm instance;
 * fields are public, and static helpers forward to instance methods.
 */
package com.sysatia.refoundation;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.re_check_in_app_2.R;

import app.handlers.CancelClickListener;
import app.handlers.CartCheckoutClickListener;
import app.handlers.CartItemRemovalListener;
import app.handlers.DialogDismissClickListener;
import app.handlers.LoadingWebViewClient;
import app.handlers.NativePosErrorHandler;
import app.handlers.NativePosOrderResponseHandler;
import app.handlers.NativePosResponseHandler;
import app.handlers.PosActivityCloseListener;
import app.handlers.PosCancelClickListener;
import app.handlers.PosDialogHolder;
import app.handlers.PosItemsUpdateListener;
import app.handlers.PosProcessedListener;
import app.handlers.PosRetryClickListener;
import app.checkin.adapters.CartItemsAdapter;
import app.checkin.adapters.ItemOptionsArrayAdapter;
import app.checkin.adapters.ItemPOSAdapter;
import app.participant.sync.Merchandise;
import app.participant.sync.User;
import app.checkin.scan.PaypalWebBridge;

import io.realm.Realm;
import io.realm.RealmResults;

import it.sephiroth.android.library.numberpicker.NumberPicker;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all POS state on the activity itself: the cart list, the quantity chosen in the picker,
 * the last HTTP status seen by submitCart, and the dialogs and views built once in onCreate.
 */
public class NativePOSActivity extends AppCompatActivity {

    public RecyclerView itemsList, cartItemsView;
    public SearchView searchView;
    /**
     * Typed as the base adapter; onCreate fills it with an ItemPOSAdapter over items.
     */
    public RecyclerView.Adapter itemsAdapter;
    public CartItemsAdapter cartAdapter;
    public RecyclerView.LayoutManager itemsLayoutManager;
    public LinearLayoutManager cartLayoutManager;

    public Context context;

    /**
     * Opened when the activity object is built and kept for its whole life; onDestroy closes it,
     * so no query on this field may run after that.
     */
    public Realm realm = Realm.getDefaultInstance();

    /**
     * Created on first use by posRequestQueue, so every request of this activity sits in one queue
     * that onDestroy can cancel and stop.
     */
    private RequestQueue requestQueue;

    /**
     * Live query results for Merchandise rows whose eventID equals eventId, set in onCreate and
     * handed to the item grid's adapter.
     */
    public RealmResults<Merchandise> items;

    public ExtendedFloatingActionButton cartFab;

    public Button backButton, refreshButton, qrScanButton, dialogAddButton, cartCheckoutButton;
    /**
     * Created once in onCreate and reused for every item and every cart view; they are shown and
     * cancelled, never rebuilt.
     */
    public Dialog itemDialog, cartDialog;
    public TextView dialogLimitValue, dialogItemDescription, cartOrderInfo;
    public View dialogBackground, dialogItemOptionBox, activityBar, cartBackground;

    // number picker logic
    public int selectedCount = 1;
    public NumberPicker numberPicker;
    /**
     * The first User's token, read once in onCreate and sent by requestItems; the other requests
     * read the token from Realm again each time.
     */
    public String token;
    /**
     * Read from the launching intent's eventID extra and sent to the server as event_year_id.
     */
    public int eventId;

    /**
     * Built once by setupProgressDialog as a non-cancelable message; submitCart's listeners cancel
     * it when a checkout reply or a non-client error arrives.
     */
    public AlertDialog progressDialog;

    /**
     * Each entry is one item/option pair with its quantity; entries are matched by title, so
     * adding the same pair again raises its count instead of adding a row.
     */
    public List<CartItem> cartItems;

    /**
     * Written by submitCart's parseNetworkResponse override and read back through
     * getResponseStatusCode in its listener; 0 until the first checkout reply.
     */
    public int responseStatusCode = 0;

    /**
     * Passed to each CartItemsAdapter; the cart button rebuilds the adapter with this listener
     * every time the cart opens.
     */
    public CartItemsAdapter.DeleteListener cartChangeListener;

/*
 *
 *
 * cart management commands section
 *
 *
 * */

    public int getCartItemCount() {
        // Sums the quantity of every entry, not the number of entries: two entries with counts 2
        // and 3 give 5, and an empty cart gives 0.
        int count = 0;
        for (CartItem item : cartItems) {
            count += item.count;
        }
        return count;
    }

    /**
     * Returns the index of the first entry whose title equals title ignoring case, or -1 when none
     * does or the list is empty; the parameter hides the field, so any list can be searched.
     */
    public final int findCartItemIndex(String title, List<CartItem> cartItems) {
        int result = -1;
        for (int i = 0; i < cartItems.size(); i++) {
            if ((cartItems.get(i)).title.equalsIgnoreCase(title)) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Inner, non-static class, so selectOption can reset the activity's selectedCount and write
     * dialogLimitValue. The title joins the item and option descriptions and serves as the cart's
     * matching key.
     */
    public class CartItem {
        public String title, optionKey;
        public int count, itemId, optionId;

        public CartItem(Merchandise item, String optionKey) {
            // A new entry starts at 0; the add button sets the real quantity before the entry
            // enters the cart.
            this.count = 0;
            this.title = item.getDescription() + " - " + item.getOptions().get(optionKey).getDescription();
            this.itemId = item.getItemId();
            this.optionKey = optionKey;
            // Option keys are strings; a numeric key such as "12" becomes optionId 12, and a key
            // that does not parse falls back to 0 instead of failing construction.
            try {
                this.optionId = Integer.valueOf(optionKey);
            } catch (Exception e) {
                e.printStackTrace();
                this.optionId = 0;
            }

            item.markSynced();
        }

        /**
         * Called when the user picks another option in the dialog: retargets this entry to that
         * option, resets the quantity to 1 and caps the picker by that option's stock.
         */
        public final void selectOption(Merchandise item, String optionKey, NumberPicker numberPicker) {
            this.title = item.getDescription() + " - " + item.getOptions().get(optionKey).getDescription();
            this.optionKey = optionKey;
            try {
                this.optionId = Integer.valueOf(optionKey);
            } catch (Exception e) {
                e.printStackTrace();
                this.optionId = 0;
            }

            numberPicker.setProgress(1);
            selectedCount = 1;

            // Stock rules: 0 shows Sold out with a cap of 1, -1 or anything above 99 caps at 99,
            // and other values cap at the stock, so a total of 7 gives a maximum of 7 and "7
            // available".
            if (item.getOptions().get(optionKey).getTotal() == 0) {
                dialogLimitValue.setText("Sold out");
                numberPicker.setMaxValue(1);
            } else if (item.getOptions().get(optionKey).getTotal() == -1 || item.getOptions().get(optionKey).getTotal() > 99) {
                numberPicker.setMaxValue(99);
                dialogLimitValue.setText("99+ available");
            } else {
                numberPicker.setMaxValue(item.getOptions().get(optionKey).getTotal());
                dialogLimitValue.setText(item.getOptions().get(optionKey).getTotal() + " available");
            }
        }

    }

    /**
     * Not cancelable, so neither a tap outside nor the back key dismisses it; only Ok, which
     * finishes the activity and so reaches onDestroy, or Cancel closes it.
     */
    public final void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Exit Point of Sale");
        builder.setMessage("Your current order won't be saved and your card reader will be disconnected after a short while");

        builder.setCancelable(false);

        builder.setPositiveButton(
                "Ok",
                (dialog, id) -> {
                    finish();
                });

        builder.setNegativeButton(
                "Cancel",
                (dialog, id) -> {
                    // Simply dismiss the dialog
                });

        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * Shown by submitCart when checkout fails with anything other than a client error; it only
     * informs, and the cart is left as it was.
     */
    public void showCheckoutError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Checkout error");
        builder.setMessage("An error raised creating an order. Please go back to the cart and try again. If the Error persists, please contact our support team");

        builder.setCancelable(true);

        builder.setPositiveButton(
                "Ok",
                (dialog, id) -> {
                    // Simply dismiss the dialog
                });

        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * Informational dialog with a single dismissing button; it changes no cart or order state.
     */
    public void showOrderCreationError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Order creation error.");
        builder.setMessage("An error raised creating an order. Please exit the Point of Sale and try again. If the Error persists, please contact our support team");

        builder.setCancelable(true);

        builder.setPositiveButton(
                "Ok",
                (dialog, id) -> {
                    // Simply dismiss the dialog
                });

        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * Posts the cart to create_cart with token, event_year_id, order_id taken from the stored
     * user's status, and a cart array; an entry with itemId 4, option key "2" and count 3 becomes
     * {item_id: 4, option_id: 2, option_count: 3}. The reply decides between the payment WebView,
     * a stock reload or a new order request.
     */
    public void submitCart() {
        String checkoutURL = getString(R.string.siteURL) + "/merchandise/create_cart";
        JSONObject json = new JSONObject();
        JSONArray cartArray = new JSONArray();
        JSONObject cartItem = new JSONObject();

        // A JSONException here is only printed, so the request still goes out with whatever fields
        // were added before it.
        try {
            for (int i = 0; i < cartItems.size(); i++) {
                cartItem = new JSONObject();
                cartItem.put("item_id", cartItems.get(i).itemId);
                cartItem.put("option_id", cartItems.get(i).optionId);
                cartItem.put("option_count", cartItems.get(i).count);
                cartArray.put(cartItem);
            }

            json.put("token", realm.where(User.class).findFirst().getToken());
            json.put("event_year_id", eventId);
            json.put("order_id", realm.where(User.class).findFirst().getStatus());
            json.put("cart", cartArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // only the cart is logged, the request also carries the user's token
        Log.d("NativePOSActivity", "getCheckoutURL: generated json: " + cartArray.toString());

        JsonObjectRequest up = new JsonObjectRequest(Request.Method.POST, checkoutURL, json, response -> {

            // parseNetworkResponse ran before this listener and stored the status in
            // responseStatusCode, so this reads the status of this same reply.
            int statusCode = getResponseStatusCode(this);
            try {
                // Volley sends non-2xx replies to the error listener, so the else branch handles
                // accepted statuses other than 200, which the code treats as an oversell reply
                // carrying fresh stock.
                if (statusCode == 200) {

                    // getString throws JSONException when url is absent; the catch below only
                    // prints it, and the progress dialog is still cancelled afterwards.
                    String url = response.getString("url");

                    Log.d("NativePOSActivity", "onResponse: site url: " + url);

                    // open the iFrame with the PayPal button
                    showPaymentIframe(url, activityBar, cartDialog);

                } else {

                    // update localDB
                    Merchandise.parseMerchandise(response, realm, new PosItemsUpdateListener(this));

                    // Uses the context field, which onCreate set to this activity. Not cancelable,
                    // so the user must press OK, whose listener receives this activity.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Checkout error");
                    builder.setMessage("Some of the items in your cart were oversold. Please try again.");

                    builder.setCancelable(false);

                    builder.setPositiveButton(
                            "OK",
                            new PosRetryClickListener(this)
                    );

                    AlertDialog alert11 = builder.create();
                    alert11.show();


                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Sits after the try/catch, so a JSON failure in either branch does not leave the
            // waiting dialog up.
            progressDialog.cancel();
        }, error -> {
            Log.d("NativePOSActivity", "onErrorResponse: " + error.toString());

            // On a 4xx reply the cart button is disabled and a fresh order is requested from
            // create_order; its reply goes to NativePosOrderResponseHandler and its failure to
            // PosActivityCloseListener.
            if (error instanceof ClientError) {
                cartFab.setEnabled(false);
                JSONObject orderJson = new JSONObject();
                String orderURL = getString(R.string.siteURL) + "/merchandise/create_order";

                try {
                    orderJson.put("token", realm.where(User.class).findFirst().getToken());
                    orderJson.put("event_year_id", eventId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JsonObjectRequest orderRequest = new JsonObjectRequest(Request.Method.POST, orderURL, orderJson,
                        new NativePosOrderResponseHandler(this), new PosActivityCloseListener(this));

                RequestQueue queue = posRequestQueue();
                // 30000 ms timeout with Volley's default retry count and backoff; with one retry
                // and a multiplier of 1, the second attempt waits up to 60000 ms.
                orderRequest.setRetryPolicy(new DefaultRetryPolicy(
                        30000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                queue.add(orderRequest);

            } else {
                // Any other failure, such as a timeout, no connection or a server error, closes
                // the waiting dialog and shows the generic checkout error.
                progressDialog.cancel();
                showCheckoutError();
            }
        }
        ) {
            // Records the HTTP status before the normal JSON parsing, so the success listener can
            // branch on it.
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                responseStatusCode = response.statusCode;
                Log.d("NativePOSActivity", "parseNetworkResponse status code: " + responseStatusCode);
                return super.parseNetworkResponse(response);
            }
        };

        // The request runs asynchronously on the shared queue, so submitCart returns before any
        // reply arrives.
        RequestQueue queue = posRequestQueue();
        up.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(up);

    }

    /**
     * Downloads the event's merchandise, stores it through Merchandise.parseMerchandise and shows
     * a toast; a failure only shows a toast chosen by the Volley error type and writes nothing.
     */
    public final void requestItems() {
        Log.d("NativePOSActivity", "requestPOSItems: called");

        String URL = getString(R.string.siteURL) + "/merchandise";

        JSONObject postParams = new JSONObject();
        // A JSONException is ignored, so the request is still sent with the fields put so far.
        try {
            postParams.put("token", token);
            postParams.put("event_year_id", eventId);
        } catch (JSONException e) {
        }

        JsonObjectRequest up = new JsonObjectRequest(Request.Method.POST, URL, postParams,
                response -> {

                    Realm y;

                    try {
                        // Opens a separate Realm instance for the write and closes it in finally,
                        // even when parsing throws; the activity's realm field is not used here.
                        y = Realm.getDefaultInstance();
                        try {

                            Merchandise.parseMerchandise(response, y, new PosProcessedListener(this));

                            Log.d("NativePOSActivity", "request orders: " + response.toString());

                            Toast.makeText(context, "Item's list has been updated", Toast.LENGTH_SHORT).show();

                        } finally {
                            if (y != null) {
                                y.close();
                            }
                        }
                    } catch (JSONException e) {
                        Log.d("NativePOSActivity", "request orders json exception: " + e.toString());
                    }

                }, error -> {
            String msg;

            // Checked in order: a ParseError means the reply was not usable JSON and is reported
            // as no items, and NoConnectionError and NetworkError both map to the connection
            // message; anything else gets the generic text.
            if (error instanceof ParseError) {
                msg = "No Items found.";
            } else if (error instanceof NoConnectionError | error instanceof NetworkError) {
                msg = "Please, check your internet connection.";
            } else if (error instanceof AuthFailureError) {
                msg = "Wrong credentials";
            } else {
                msg = "Network error.";
            }

            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();

        });

        RequestQueue queue = posRequestQueue();
        up.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(up);

    }

    /**
     * Only builds the dialog; showing it is left to the caller, and submitCart's listeners cancel
     * it.
     */
    public void setupProgressDialog() {
        Log.d("NativePOSActivity", "setupSpinnerProgressBar: called");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Connecting to the server.\nPlease wait...");

        builder.setCancelable(false);

        progressDialog = builder.create();
    }

    /**
     * Builds the queue on the first call and returns the same one afterwards, so onDestroy finds
     * every request in one place.
     */
    private RequestQueue posRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }

    /**
     * Cancels every queued or running request (the filter accepts all), so their listeners are not
     * delivered afterwards, and stops the queue before closing the activity's Realm.
     */
    @Override
    protected void onDestroy() {
        if (requestQueue != null) {
            requestQueue.cancelAll(request -> true);
            requestQueue.stop();
        }
        realm.close();
        super.onDestroy();
    }

    /**
     * Builds the whole screen once: reads the event id and the stored user, asks for location
     * permission if needed, and wires the item grid, the item and cart dialogs and the buttons.
     * Requires intent extras and at least one stored User.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_native_posactivity);

        // getExtras() is used directly, so the launching intent must carry extras; a missing
        // eventID reads as 0.
        eventId = getIntent().getExtras().getInt("eventID");

        items = realm.where(Merchandise.class)
                .equalTo("eventID", eventId)
                .findAll();

        token = realm.where(User.class).findFirst().getToken();


        Log.d("NativePOSActivity", "checkLocationPermissions: called");

        // Only fine location is checked; when it is not granted the explanation dialog is shown,
        // and the screen keeps loading either way.
        int hasLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (hasLocationPermission != PackageManager.PERMISSION_GRANTED) {
            Log.d("NativePOSActivity", "checkLocationPermissions: permission are absent");
            showLocationPermissionDialog(this);

        }

        // requestOrder, submitCart and the add button's toast read this field; it is assigned
        // before any of them can run.
        context = this;

        if (items.isEmpty()) {
            Log.d("NativePOSActivity", "onCreate: Items list is empty");
        }

        // The cart lives only in memory; leaving the activity discards it, as the exit dialog
        // warns.
        cartItems = new LinkedList<>();

        TextView title = findViewById(R.id.title);
        title.setText("POS");

        String siteURL = getString(R.string.siteURL);

        // keeps the screen awake
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setupProgressDialog();

        activityBar = findViewById(R.id.activity_bar);

        cartFab = findViewById(R.id.fab_cart);

        backButton = findViewById(R.id.back_btn);

        qrScanButton = findViewById(R.id.qrscanning_btn);

        searchView = findViewById(R.id.search_view);

        refreshButton = findViewById(R.id.refresh_btn);


        /*
         *
         * item's list section
         *
         */

        itemsList = findViewById(R.id.items_list);
        // Two columns per row.
        itemsLayoutManager = new GridLayoutManager(this, 2);
        itemsList.setLayoutManager(itemsLayoutManager);

        // A tap on a grid cell opens the shared item dialog for that merchandise row.
        itemsAdapter = new ItemPOSAdapter(realm, items, new ItemPOSAdapter.ItemClickListener() {
            @Override
            public void onItemClick(Merchandise clickedItem) {
                Log.d("NativePOSActivity", "onCall: Item clicked " + clickedItem.getDescription());
                showItemDialogFor(NativePOSActivity.this, clickedItem);
            }
        });
        itemsList.setAdapter(itemsAdapter);

        // hides the QR code button and the search view
        qrScanButton.setVisibility(View.GONE);
        searchView.setVisibility(View.GONE);


        /*
         *
         * item dialog section
         *
         */


        itemDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        // Full-screen translucent dialog built once and reused; showItemDialog rebinds its text,
        // options, picker and add button for each tapped item.
        itemDialog.setContentView(R.layout.dialog_item_options);

        numberPicker = itemDialog.findViewById(R.id.dialog_number_picker);

        dialogLimitValue = itemDialog.findViewById(R.id.dialog_limit_value);

        dialogBackground = itemDialog.findViewById(R.id.dialog_background);

        dialogAddButton = itemDialog.findViewById(R.id.dialog_add_btn);

        dialogItemDescription = (TextView) itemDialog.findViewById(R.id.dialog_item_description);

        dialogItemOptionBox = itemDialog.findViewById(R.id.dialog_item_option_box);

        // keeps taps on the option box from reaching the background,
        // which closes the dialog
        dialogItemOptionBox.setClickable(true);

        // A tap on the dimmed area outside the option box goes to PosCancelClickListener, which
        // receives this activity.
        dialogBackground.setOnClickListener(new PosCancelClickListener(this));


        /*
         *
         * cart dialog section
         *
         */

        cartDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        // Feature 1 is Window.FEATURE_NO_TITLE; it has to be requested before setContentView,
        // which is why it comes first.
        cartDialog.requestWindowFeature(1);
        cartDialog.setContentView(R.layout.dialog_cart);

        cartItemsView = cartDialog.findViewById(R.id.cart_items);
        cartLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        cartItemsView.setLayoutManager(cartLayoutManager);

        cartAdapter = new CartItemsAdapter(cartItems, this, cartChangeListener);
        cartChangeListener = new CartItemRemovalListener(this);

        cartItemsView.setAdapter(cartAdapter);

        cartCheckoutButton = cartDialog.findViewById(R.id.cart_checkout);
        cartOrderInfo = cartDialog.findViewById(R.id.cart_order_info);

        cartBackground = cartDialog.findViewById(R.id.dialog_background);

        // A tap outside the cart panel goes to CancelClickListener and the checkout button goes to
        // CartCheckoutClickListener; both receive this activity.
        cartBackground.setOnClickListener(new CancelClickListener(this));

        cartCheckoutButton.setOnClickListener(new CartCheckoutClickListener(this));


        /*
         *
         * action buttons section
         *
         */

        backButton.setOnClickListener(new View.OnClickListener() {
            // The toolbar back button and the system back press, handled by the callback below,
            // both open the same exit confirmation instead of leaving directly.
            @Override
            public void onClick(View v) {
                requestExit(NativePOSActivity.this);
            }
        });

        // listener for back button press
        OnBackPressedCallback backCallback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                requestExit(NativePOSActivity.this);

            }
        };
        // Added without a lifecycle owner and enabled, so it intercepts every back press until
        // removed.
        getOnBackPressedDispatcher().addCallback(backCallback);

        cartFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("NativePOSActivity", "onClick: Cart called");

                // A fresh adapter is attached each time the cart opens, so the list shows
                // cartItems as they are now.
                cartAdapter = new CartItemsAdapter(cartItems, NativePOSActivity.this, cartChangeListener);
                cartItemsView.setAdapter(cartAdapter);

                // The label uses the summed quantity: one entry with count 1 reads "1 Item",
                // entries with counts 2 and 3 read "5 Items", and an empty cart reads "0 Items".
                if (getCartItemCount() == 1) {
                    cartOrderInfo.setText(getCartItemCount() + " Item in your cart");
                } else {
                    cartOrderInfo.setText(getCartItemCount() + " Items in your cart");
                }

                cartDialog.show();

                for (CartItem item : cartItems) {
                    Log.d("NativePOSActivity", "cartDialogShow: item - " + item.title + " count - " + item.count);
                }

            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setTitle("Refresh item's list");
                builder.setMessage("Re-download the list?");

                builder.setPositiveButton(
                        "Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Confirming empties the cart first and relabels the button, which
                                // then reads "0 Items", before re-downloading the items.
                                cartItems.clear();
                                cartFab.setText(NativePOSActivity.this.getCartItemCount() + " Items");
                                refreshItems(NativePOSActivity.this);
                            }
                        });

                builder.setNegativeButton(
                        "Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // requests a new order when the stored user's status is 0

        if (realm.where(User.class).findFirst().getStatusValue() == 0) {
            requestOrder();
        }
    }

    // asks the server for a new order; its id is stored in the user's status
    public final void requestOrder() {
        // Disables the cart button, then posts the token and event id to create_order; the reply
        // goes to NativePosResponseHandler and a failure to NativePosErrorHandler, each given this
        // activity. Reads the context field, which onCreate sets before calling this.
        cartFab.setEnabled(false);
        JSONObject json = new JSONObject();

        String url = context.getString(R.string.siteURL) + "/merchandise/create_order";
        try {
            json.put("token", realm.where(User.class).findFirst().getToken());
            json.put("event_year_id", eventId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest orderRequest = new JsonObjectRequest(Request.Method.POST, url, json,
                new NativePosResponseHandler(this), new NativePosErrorHandler(this));

        RequestQueue queue = posRequestQueue();
        orderRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(orderRequest);
    }

    /**
     * Rebinds the shared item dialog to clickedItem and shows it. Option keys are sorted as
     * strings, so "10" comes before "9"; optionsArray and optionsDescriptionArray are parallel,
     * and a menu position indexes both. Each call makes a fresh CartItem for the first sorted
     * option and replaces the menu and add-button listeners, so nothing carries over from the
     * previous item.
     */
    public final void showItemDialog(Merchandise clickedItem) {
        Log.d("NativePOSActivity", "itemDialog: " + clickedItem.getDescription());

        dialogItemDescription.setText(clickedItem.getDescription());

        // option keys in sorted order
        Object[] sortedKeys = clickedItem.getOptions().keySet().stream().sorted().toArray();
        String[] optionsArray = new String[sortedKeys.length];
        for (int i = 0; i < sortedKeys.length; i++) {
            optionsArray[i] = sortedKeys[i].toString();
            Log.d("NativePOSActivity", "getOptionsArray: position: " + i + " - key: " + sortedKeys[i].toString());
        }

        String[] optionsDescriptionArray = new String[optionsArray.length];
        for (int i = 0; i < optionsArray.length; i++) {
            optionsDescriptionArray[i] = clickedItem.getOptions().get(optionsArray[i]).getDescription();
            Log.d("NativePOSActivity", "getOptionsDescriptionArray: position: " + i + " - key: "
                    + clickedItem.getOptions().get(optionsArray[i]).getDescription());
        }

        // Both loops above do nothing for an empty map; returning here keeps the code below from
        // indexing optionsArray[0], and the dialog is not shown.
        if (optionsArray.length == 0) {
            Log.d("NativePOSActivity", "itemDialog: error");
            return;
        } else {
            Log.d("NativePOSActivity", "itemDialog: optionsArray length " + optionsArray.length);
        }

        final CartItem item = new CartItem(clickedItem, optionsArray[0]);

        // bind menu options
        ItemOptionsArrayAdapter itemOptionsAdapter = new ItemOptionsArrayAdapter(this, R.layout.container_array_adapter, optionsDescriptionArray, optionsArray, clickedItem);

        // listener for menu options
        AutoCompleteTextView optionsMenu = itemDialog.findViewById(R.id.dialog_option_menu_auto);

        // The menu's initial text marks the first option as sold out when its stock is 0.
        optionsMenu.setText(clickedItem.getOptions().get(optionsArray[0]).getTotal() == 0 ?
                "Sold out - " + clickedItem.getOptions().get(optionsArray[0]).getDescription() :
                clickedItem.getOptions().get(optionsArray[0]).getDescription());
        optionsMenu.setAdapter(itemOptionsAdapter);

        optionsMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("NativePOSActivity", "onItemClick: int - " + position + " long - " + id);
                Log.d("NativePOSActivity", "onItemClick: option: " + optionsArray[position]);
                // switches the cart item to the selected option
                item.selectOption(clickedItem, optionsArray[position], numberPicker);
            }
        });

        dialogAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stock is checked for the option currently on the entry, which selectOption may
                // have changed since the dialog opened.
                if (clickedItem.getOptions().get(item.optionKey).getTotal() == 0) {
                    Toast.makeText(context, "The item is sold out", Toast.LENGTH_SHORT).show();
                } else {
                    // Matching by title merges the same item and option: the existing entry's
                    // count grows by the picked quantity, so 2 already in the cart plus 3 picked
                    // gives 5.
                    int index = findCartItemIndex(item.title, cartItems);
                    // check if there is already an element in the cart with same ID and OptionID
                    if (index != -1) {
                        cartItems.get(index).count = cartItems.get(index).count + selectedCount;
                    } else {
                        // Otherwise this dialog's own entry is added with the picked quantity;
                        // later dialogs build their own CartItem, so they do not alter it.
                        item.count = selectedCount;
                        cartItems.add(item);
                    }

                    // updates the total of items in the cart
                    if (getCartItemCount() == 1) {
                        cartFab.setText(NativePOSActivity.this.getCartItemCount() + " Item");
                    } else {
                        cartFab.setText(NativePOSActivity.this.getCartItemCount() + " Items");
                    }
                    // The dialog closes only after a successful add; on a sold-out option it stays
                    // open.
                    itemDialog.cancel();
                }
            }
        });

        // re-sets count
        selectedCount = 1;

        // number picker logic
        numberPicker.setProgress(selectedCount);
        // Progress is set to 1 before the bounds for the first option are applied, matching the
        // reset in selectOption.
        Log.d("NativePOSActivity", "itemDialogShow: number picker progress - " + numberPicker.getProgress() + " number picker count - " + selectedCount);

        numberPicker.setMinValue(1);

        // Same limits as selectOption in a different check order; the cases do not overlap, so a
        // stock of 150 gives 99 and "99+ available", and 0 gives Sold out with a cap of 1.
        if (clickedItem.getOptions().get(optionsArray[0]).getTotal() == -1 || clickedItem.getOptions().get(optionsArray[0]).getTotal() > 99) {
            numberPicker.setMaxValue(99);
            dialogLimitValue.setText("99+ available");
        } else if (clickedItem.getOptions().get(optionsArray[0]).getTotal() == 0) {
            dialogLimitValue.setText("Sold out");
            numberPicker.setMaxValue(1);
        } else {
            numberPicker.setMaxValue(clickedItem.getOptions().get(optionsArray[0]).getTotal());
            dialogLimitValue.setText(clickedItem.getOptions().get(optionsArray[0]).getTotal() + " available");
        }

        // Each reported change is copied into selectedCount, which the add button reads.
        numberPicker.setNumberPickerChangeListener(new NumberPicker.OnNumberPickerChangeListener() {
            @Override
            public void onProgressChanged(NumberPicker picker, int progress, boolean fromUser) {
                setSelectedCount(NativePOSActivity.this, progress);
            }

            @Override
            public void onStartTrackingTouch(NumberPicker picker) {
            }

            @Override
            public void onStopTrackingTouch(NumberPicker picker) {
            }
        });

        itemDialog.show();


    }

    /**
     * Explains the need for location and, on OK, asks for fine and coarse location together under
     * request code 100, which identifies this request in the permission result callback; No thanks
     * only dismisses.
     */
    public void showLocationPermissionDialog(Activity activity) {

        Log.d("NativePOSActivity", "requestLocationPermission: called");

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Location permission");
        builder.setMessage("Point of Sale requires your device\u2019s location for as fraud protection. Please select \"Allow\" or \"Allow at all times\".");

        builder.setCancelable(true);

        builder.setPositiveButton(
                "OK",
                (dialog, id) -> {
                    // request the location permission, on every Android version
                    ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
                });

        builder.setNegativeButton(
                "No thanks",
                (dialog, id) -> {
                    // Simply dismiss the dialog
                });

        AlertDialog alert11 = builder.create();
        alert11.show();

    }

    /**
     * Static forwarders take the activity explicitly, so code holding only a NativePOSActivity
     * reference can reach its instance methods and fields. This one stores the picker's value and
     * returns it unchanged.
     */
    public static int setSelectedCount(NativePOSActivity activity, int selectedCount) {
        activity.selectedCount = selectedCount;
        return selectedCount;
    }

    public static void requestExit(NativePOSActivity activity) {
        activity.showExitDialog();
    }

    public static void showItemDialogFor(NativePOSActivity activity, Merchandise clickedItem) {
        activity.showItemDialog(clickedItem);
    }

    /**
     * Returns the status stored by the last parsed checkout reply, or 0 before any.
     */
    public static int getResponseStatusCode(NativePOSActivity activity) {
        return activity.responseStatusCode;
    }

    public static void refreshItems(NativePOSActivity activity) {
        activity.requestItems();
    }

    /**
     * Asks the server for a new order, the same as calling requestOrder.
     */
    public static void resetOrder(NativePOSActivity activity) {
        activity.requestOrder();
    }

    /**
     * Accepts nulls: each dialog is cancelled only if it is given and showing, then the cart is
     * emptied and its button relabelled to match.
     */
    public void resetCart(Dialog phoneDialog, Dialog cartDialog) {

        if (phoneDialog != null && phoneDialog.isShowing()) {
            phoneDialog.cancel();
        }

        if (cartDialog != null && cartDialog.isShowing()) {
            cartDialog.cancel();
        }

        cartItems.clear();
        cartFab.setText("0 Items");

    }

    /**
     * Shows a full-screen WebView dialog that loads url. The page gets the PaypalWebBridge under
     * the JavaScript name "bridge", and the bridge receives the given background view and a
     * PosDialogHolder for the cart and payment dialogs. dialogBackground here is a parameter that
     * hides the field of the same name; submitCart passes the activity bar.
     */
    public void showPaymentIframe(String url, View dialogBackground, Dialog cartDialog) {

        /*
         *
         * JavaScript iFrame section
         *
         */

        Dialog iFrameDialog = new Dialog(NativePOSActivity.this);
        // Feature 1 (no title) is requested before setContentView; the window is then sized to the
        // display's full pixel width and height.
        iFrameDialog.requestWindowFeature(1);
        iFrameDialog.setCancelable(true);
        iFrameDialog.setContentView(R.layout.wrapper_payment_iframe);
        iFrameDialog.getWindow().setLayout(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);

        View wrapperDialog = iFrameDialog.findViewById(R.id.wrap_background);
        Button goBackButton = iFrameDialog.findViewById(R.id.go_back_btn);

        // Go back hands both this activity and the payment dialog to DialogDismissClickListener.
        goBackButton.setOnClickListener(new DialogDismissClickListener(this, iFrameDialog));

        WebView webView = iFrameDialog.findViewById(R.id.wrapper_iframe);

        WebSettings wSettings = webView.getSettings();
        // JavaScript must be on for the page to call the bridge, and addJavascriptInterface takes
        // effect on the next page load, so both are set before loadUrl.
        wSettings.setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new PaypalWebBridge(this, webView, this, null, getString(R.string.client_id), getString(R.string.secret), dialogBackground,
                new PosDialogHolder(this, cartDialog, iFrameDialog)), "bridge");

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        iFrameDialog.show();
        // The client is set after show() but before loadUrl, so LoadingWebViewClient sees the
        // whole load of this page.
        webView.setWebViewClient(new LoadingWebViewClient(this, dialogBackground));
        Log.d("NativePOSActivity", "onCreate iFrame url: " + url);
        webView.loadUrl(url);


    }
}
