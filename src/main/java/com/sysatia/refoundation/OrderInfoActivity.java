/*
 * Shows the tickets of one order, read from Realm by the intent's "orderID", and prints them on
 * request. The print button calls printOrder, which runs requestReceipt. That method posts the
 * first stored user's token, the event year id and the order id to the print-receipt endpoint. On
 * success it opens a dialog whose Bluetooth and USB buttons pass the returned JSON to click
 * listeners. printTicketsBluetooth and printTicketsUsb each print the "tickets" array entry by
 * entry. The activity owns a Realm instance, a UsbPrinter and a ThermalPrinter, all released in
 * onDestroy.
 */
package com.sysatia.refoundation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.re_check_in_app_2.R;

import app.participant.sync.Order;
import app.participant.sync.RequestQueueSingleton;
import app.participant.sync.Ticket;
import app.participant.sync.User;
import app.checkin.scan.UsbPrinter;
import app.checkin.scan.ThermalPrinter;
import app.handlers.OrderInfoPrintClickListener;
import app.handlers.OrderInfoSaveClickListener;
import app.checkin.adapters.TicketsAdapter;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderInfoActivity extends AppCompatActivity {

    public RecyclerView ticketList;
    public RecyclerView.LayoutManager layoutManager;
    public RecyclerView.Adapter ticketAdapter;
    /**
     * Looked up in onCreate; the search listeners toggle the back and print buttons.
     */
    public Button backButton, refreshButton, qrScanningButton, printButton;
    public Realm realm = Realm.getDefaultInstance();
    public RealmResults<Ticket> tickets;
    public int orderId;
    public int eventId;
    /**
     * Holds the activity itself, set in onCreate. requestReceipt and its callbacks use it for
     * strings, toasts, the dialog and the request queue, so it must be set before any printing
     * starts.
     */
    public Context context;
    /**
     * Both printers are created in onCreate and closed in onDestroy; the static print helpers
     * reach them through the activity passed in.
     */
    public UsbPrinter usbPrinter;
    public ThermalPrinter bluetoothPrinter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order_info);
        final SearchView searchView = findViewById(R.id.search_view);

        Intent intent = getIntent();
        // Both ids are read from extras that must exist; a missing key yields 0 from
        // Bundle.getInt.
        orderId = intent.getExtras().getInt("orderID");
        eventId = intent.getExtras().getInt("eventID");
        this.context = this;
        usbPrinter = new UsbPrinter(this);
        bluetoothPrinter = new ThermalPrinter(this.context);

        RealmQuery ticketsQuery = realm.where(Ticket.class);
        tickets = ticketsQuery.equalTo("orderID", orderId).findAll();
        if(!tickets.isEmpty()) {
            // When tickets exist, eventId is replaced by the event year id of the ticket returned
            // by tickets.first(), so it can differ from the intent's value.
            eventId = tickets.first().getEventYearId();
        }

        final TextView titleView = findViewById(R.id.title);
        titleView.setText("Tickets");

        ticketList = findViewById(R.id.ticketList);
        ticketList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        ticketList.setLayoutManager(layoutManager);
        ticketAdapter = new TicketsAdapter(realm, tickets);
        ticketList.setAdapter(ticketAdapter);

        backButton = findViewById(R.id.back_btn);
        refreshButton = findViewById(R.id.refresh_btn);
        qrScanningButton = findViewById(R.id.qrscanning_btn);
        printButton = findViewById(R.id.print_btn);

        // The search view starts hidden; the listeners below filter tickets only while it is shown
        // and used.
        searchView.setVisibility(View.GONE);

        // Opening search hides the back button, title and print button, and closing it restores
        // all three.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backButton.setVisibility(View.GONE);
                titleView.setVisibility(View.GONE);
                printButton.setVisibility(View.GONE);
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                backButton.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.VISIBLE);
                printButton.setVisibility(View.VISIBLE);
                return false;
            }
        });


        // Follows the same pattern as the member list. Non-empty text keeps tickets of this order
        // whose "ticketInfo" equals the text ignoring case, as a whole value. Empty text restores
        // every ticket of the order. Each call installs a new TicketsAdapter.
        searchView.setOnQueryTextListener( new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String queryText) {
                if (!queryText.isEmpty()) {
                    RealmQuery query = realm.where(Ticket.class);
                    query.equalTo("orderID", orderId);
                    query.equalTo("ticketInfo", queryText, Case.INSENSITIVE);
                    tickets = query.findAll();
                    ticketAdapter = new TicketsAdapter(realm, tickets);
                } else {
                    RealmQuery query = realm.where(Ticket.class);
                    tickets = query.equalTo("orderID", orderId).findAll();
                    ticketAdapter = new TicketsAdapter(realm, tickets);
                }
                ticketList.setAdapter(ticketAdapter);

                return false;
            }
            @Override
            public boolean onQueryTextChange(String queryText) {
                if(!queryText.isEmpty()) {
                    RealmQuery query = realm.where(Ticket.class);
                    query.equalTo("orderID", orderId);
                    query.equalTo("ticketInfo", queryText, Case.INSENSITIVE);
                    tickets = query.findAll();
                    ticketAdapter = new TicketsAdapter(realm, tickets);
                } else {
                    RealmQuery query = realm.where(Ticket.class);
                    tickets = query.equalTo("orderID", orderId).findAll();
                    ticketAdapter = new TicketsAdapter(realm, tickets);
                }
                ticketList.setAdapter(ticketAdapter);
                return false;
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(v.getContext(), "Print order", Toast.LENGTH_SHORT).show();
                // Passing the activity lets the static helper call requestReceipt on this
                // instance.
                printOrder(OrderInfoActivity.this);
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sync is keyed by the first ticket's event year id, or by the eventId field
                // when the order has no stored tickets.
                if (!tickets.isEmpty()) {
                    tickets.first().syncTickets(v.getContext(), tickets.first().getEventYearId());
                } else {
                    // With no stored ticket to call through, a new unmanaged Ticket serves only as
                    // the receiver for syncTickets, which is given the eventId field.
                    new Ticket().syncTickets(v.getContext(), eventId);
                }
            }
        });

        qrScanningButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), CameraScannerActivity.class);
                // The scanner receives "Orders" mode and eventId, which onCreate may already have
                // replaced with the first ticket's event year id.
                intent.putExtra("mode","Orders");
                intent.putExtra("eventID",eventId);
                v.getContext().startActivity(intent);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The USB printer is closed unconditionally, but the Bluetooth socket is closed only if
        // one was opened. Failures there are only logged, so the Realm below still closes.
        usbPrinter.close();

        if (bluetoothPrinter.socket != null) {
            // close the connection
            try {
                bluetoothPrinter.socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        realm.close();
    }

    /**
     * Static entry point used by the print button; it only forwards to requestReceipt on the given
     * activity.
     */
    public static void printOrder(OrderInfoActivity context) {
        context.requestReceipt();
    }

    public final void requestReceipt() {
        Order order = new Order();
        final String siteUrl = this.context.getString(R.string.siteURL) + "/ticket/print-receipt";

        // A Realm separate from the activity's field, opened and closed within this method. The
        // user's token is copied into the body before the close below, so no managed object is
        // read after it.
        Realm realm = Realm.getDefaultInstance();
        RealmResults<Ticket> pendingTickets = realm.where(Ticket.class).equalTo("sendStatus", 0).findAll();
        JSONArray jsonPendingTickets = new JSONArray(pendingTickets);

        JSONObject loginParams = new JSONObject();
        try {
            // Look up the first stored user
            User user = realm.where(User.class).findFirst();
            // The body has the same token and event_year_id keys as the members refresh, plus
            // "order_id"; eventId may be the value replaced in onCreate.
            loginParams.put("token", user.getToken());
            loginParams.put("event_year_id", this.eventId);
            loginParams.put("order_id", this.orderId);
            Log.d("Refresh request","refreshRequest: " + loginParams.toString());
        } catch (JSONException e) {
        }
        realm.close();
        // The response JSON is kept whole and handed to both dialog buttons, so printing starts
        // only after a printer is chosen.
        Request request = new JsonObjectRequest(Request.Method.POST, siteUrl, loginParams, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Context context = OrderInfoActivity.this.context;

                LayoutInflater inflater = LayoutInflater.from(context);

                // Inflated with no parent, because the AlertDialog supplies its own container
                // through setView.
                final View textEntryView = inflater.inflate(R.layout.dialog_print, null);

                Context contextThemeWrapper = new ContextThemeWrapper(context, R.style.Theme_AppCompat_Light_Dialog);
                AlertDialog.Builder alert = new AlertDialog.Builder(context);

                alert.setView(textEntryView);
                alert.setCancelable(true);

                // The positive button is the Bluetooth choice and the negative button is the USB
                // choice. Both listeners receive this activity and the response. Since the dialog
                // is cancelable, dismissing it runs neither listener.
                alert.setPositiveButton("Bluetooth printer", new OrderInfoSaveClickListener(OrderInfoActivity.this, jsonObject));


                alert.setNegativeButton("USB printer", new OrderInfoPrintClickListener(OrderInfoActivity.this, jsonObject));

                alert.create().show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only three error types get feedback: NoConnectionError, ParseError (shown as "No
                // tickets found"), and AuthFailureError, which Volley raises for 401 and 403
                // replies. Other types, such as TimeoutError or ServerError, end with no message.
                if (error instanceof NoConnectionError) {
                    Toast.makeText(OrderInfoActivity.this.context, "Please, check your internet connection.", Toast.LENGTH_SHORT).show();
                } else if(error instanceof ParseError) {
                    Toast.makeText(OrderInfoActivity.this.context, "No tickets found" , Toast.LENGTH_SHORT).show();
                    Log.d("Refresh request", "No participants parse error: " + error.toString());
                } else if (error instanceof AuthFailureError) {
                    try {
                        // A fresh User is used only to show the token-expired dialog. Any
                        // exception from it is swallowed, so the "Wrong credentials" toast still
                        // appears.
                        final User user = new User();
                        user.showTokenExpiredDialog(OrderInfoActivity.this.context);
                    } catch (Exception e) {}
                    Toast.makeText(OrderInfoActivity.this.context, "Wrong credentials", Toast.LENGTH_SHORT).show();
                }
            }
        });
        RequestQueue queue = RequestQueueSingleton.getInstance(this.context).getRequestQueue();
        // Same policy as the members refresh: 30000 ms for the first attempt, and one retry
        // allowed up to 60000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0F));
        queue.add(request);
    }

    public static void printTicketsBluetooth(OrderInfoActivity context, JSONObject jObject) throws JSONException {

        // The printer is connected and initialised before the JSON is read, so a response without
        // "tickets" throws JSONException to the caller after the connection is already open.
        context.bluetoothPrinter.connectPrinter();
        context.bluetoothPrinter.initPrinter();
        JSONArray tickets = jObject.getJSONArray("tickets");
        try {
            // For each ticket, the "item_data" text is printed, then feedLines(2), then the
            // "qr_data" QR code and feedLines(2) again; for 3 tickets that is 3 text blocks, 3
            // codes and 6 feed calls.
            for (int i = 0; i < tickets.length(); i++) {
                JSONObject jTicket = tickets.getJSONObject(i);
                Log.d("Tickets List", "printTicketBT: trying to print");
                context.bluetoothPrinter.printText(jTicket.getString("item_data"));
                context.bluetoothPrinter.feedLines(2);
                context.bluetoothPrinter.printQrCode(jTicket.getString("qr_data"));
                context.bluetoothPrinter.feedLines(2);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same per-ticket layout as the Bluetooth path, but with no connect step and no
     * IOException handling; only initPrinter runs before the loop.
     */
    public static void printTicketsUsb(OrderInfoActivity context, JSONObject jObject) throws JSONException {
        context.usbPrinter.initPrinter();
        JSONArray tickets = jObject.getJSONArray("tickets");
        for (int i = 0; i < tickets.length(); i++) {
            // A missing "item_data" or "qr_data" throws JSONException out of the loop, leaving the
            // earlier tickets printed and the rest unprinted.
            JSONObject jTicket = tickets.getJSONObject(i);
            Log.d("Tickets List", "printTicketUSB: trying to print");
            context.usbPrinter.printText(jTicket.getString("item_data"));
            context.usbPrinter.feedLines(2);
            context.usbPrinter.printQrCode(jTicket.getString("qr_data"));
            context.usbPrinter.feedLines(2);
        }
    }

}
