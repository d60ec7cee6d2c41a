/*
 * Persists event tickets in Realm and keeps them in step with the server over Volley POST
 * requests, which share one lazily built request queue and carry the token of the first stored
 * User. syncTickets uploads every locally pending scan (sendStatus 0) and stores the ticket list
 * the server returns. searchTicket asks for one ticket by hash and reports the outcome through the
 * listener once the rows commit. overwriteScan posts one ticket's check-in state and, on a failure
 * other than a server or auth error, marks it pending so the next sync resends it. Incoming rows
 * are written by parseTickets or TicketSyncTransaction in background transactions.
 */
package app.participant.sync;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.re_check_in_app_2.R;

import app.handlers.TicketScanCallback;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ticket extends RealmObject {
    /**
     * Empty marker type; searchTicket and CallbackForwarder cast the listener to
     * TicketScanCallback, so an implementer that lacks it fails with ClassCastException when a
     * result arrives.
     */
    public interface ResultListener {  }
    /**
     * Empty marker type; SuccessCallback2 and ErrorCallback2 cast it to CallbackForwarder, so only
     * that implementation works with them.
     */
    public interface BooleanCallback {  }

    /**
     * Primary key: copyToRealmOrUpdate replaces the stored row with the same id, and overwriteScan
     * looks rows up by the field name ticketId.
     */
    @PrimaryKey
    public int ticketId;

    @RealmField("orderID")
    public int orderId;

    /**
     * Holds the event the ticket belongs to; its column name is eventID, while the JSON key is
     * event_year_id.
     */
    @RealmField("eventID")
    public int eventYearId;

    public String ticketHash;

    public String ticketPrice;

    @RealmField("ticketInfo")
    public String ticketInformation;

    public String photoUrl;

    public int checkedIn;

    /**
     * Reads sendStatus; setSyncStatus writes it, so sync status and send status name the same
     * field.
     */
    public int getSyncStatus() {
        return sendStatus;
    }

    // 0 marks a scan that still has to be sent to the server
    public int sendStatus;

    public int getScanType() {
        return scanType;
    }

    public int scanType;

    public int scanDay;

    public int valid;

    public int getUploadStatus() {
        return uploadStatus;
    }

    public int uploadStatus;

    public int getScanCount() {
        return scanCount;
    }

    public int scanCount;

    /**
     * Defaults for a fresh instance: sendStatus 1 keeps it out of the pending-scan query in
     * syncTickets, and photoUrl starts empty rather than null. parseTickets and
     * TicketSyncTransaction never set sendStatus, uploadStatus or scanCount, so every row they
     * copy carries these constructor values 1, 0 and 0.
     */
    public Ticket() {
        this.setPhotoUrl("");
        this.setSyncStatus(1);
        this.setScanType(1);
        this.setScanDay(0);
        this.setValid(0);
        this.setUploadStatus(0);
        this.setScanCount(0);
    }

    // Getters and Setters:
    //region
    public int getTicketId() {
        return ticketId;
    }

    public void setTicketId(int ticketId) {
        this.ticketId = ticketId;
    }

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public int getEventYearId() {
        return eventYearId;
    }

    public void setEventYearId(int eventYearId) {
        this.eventYearId = eventYearId;
    }

    public String getTicketHash() {
        return ticketHash;
    }

    public void setTicketHash(String ticketHash) {
        this.ticketHash = ticketHash;
    }

    public String getTicketPrice() {
        return ticketPrice;
    }

    public void setTicketPrice(String ticketPrice) {
        this.ticketPrice = ticketPrice;
    }

    public String getTicketInformation() {
        return ticketInformation;
    }

    public void setTicketInformation(String ticketInformation) {
        this.ticketInformation = ticketInformation;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public int getCheckedIn() {
        return checkedIn;
    }

    public void setCheckedIn(int checkedIn) {
        this.checkedIn = checkedIn;
    }

    public void setSyncStatus(int syncStatus) {
        this.sendStatus = syncStatus;
    }

    public int getScanTypeValue() {
        return getScanType();
    }

    public void setScanType(int scanType) {
        this.scanType = scanType;
    }

    public int getScanDay() {
        return scanDay;
    }

    public void setScanDay(int scanDay) {
        this.scanDay = scanDay;
    }

    public int getValid() {
        return valid;
    }

    public void setValid(int valid) {
        this.valid = valid;
    }

    public void setUploadStatus(int uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    public void setScanCount(int scanCount) {
        this.scanCount = scanCount;
    }
    //endregion

    private static RequestQueue sharedRequestQueue;

    /**
     * Lazily builds one queue shared by every request in this class. It is synchronized so two
     * threads can't both see null and build two queues. It is built from the application context
     * so the queue does not keep the passed context alive.
     */
    private static synchronized RequestQueue getRequestQueue(Context context) {
        if (sharedRequestQueue == null) {
            sharedRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return sharedRequestQueue;
    }

    /**
     * Reads the tickets array on the calling thread, so a response without it throws JSONException
     * here before any write is scheduled. The rows are written later on Realm's background thread,
     * and the method returns before they commit, with no success or error callback.
     */
    public static void parseTickets(JSONObject jsonResponse, Realm realm) throws JSONException {
        JSONArray array = jsonResponse.getJSONArray("tickets");

        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // One unmanaged instance is reused. copyToRealmOrUpdate stores a copy of its current
                // fields (replacing the stored ticket with the same id), and every parsed field is
                // set before each copy. A row with a missing or mistyped key throws before the
                // copy, so that row is skipped and the rest are still stored.
                Ticket ticket = new Ticket();
                for ( int i = 0; i < array.length(); i++ ) {
                    try {
                        JSONObject jObj = array.getJSONObject(i);
                        ticket.setTicketId(jObj.getInt("ticket_id"));
                        ticket.setOrderId(jObj.getInt("order_id"));
                        ticket.setEventYearId(jObj.getInt("event_year_id"));
                        ticket.setTicketHash(jObj.getString("ticket_hash"));
                        ticket.setTicketPrice(jObj.getString("ticket_price"));
                        ticket.setTicketInformation(jObj.getString("ticket_information"));
                        ticket.setPhotoUrl(jObj.getString("photo_url"));
                        ticket.setCheckedIn(jObj.getInt("checked_in"));
                        ticket.setScanType(jObj.getInt("scan_type"));
                        ticket.setScanDay(jObj.getInt("scan_day"));
                        ticket.setValid(jObj.getInt("valid"));
                        realm.copyToRealmOrUpdate(ticket);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, null, null);

    }

    /**
     * Uploads pending scans for one event and stores the server's reply. A stored User row is
     * required, since its token is read through findFirst without a null check.
     */
    public void syncTickets(final Context context, final int eventYearId) {
        String endpoint = "/ticket/sync";
        String url = context.getString(R.string.siteURL) + endpoint;
        Realm realm = Realm.getDefaultInstance();

        // Scans not yet sent to the server
        RealmResults<Ticket> tickets = realm.where(Ticket.class).equalTo("sendStatus", 0).findAll();

        JSONObject json = new JSONObject();
        JSONArray jArray = new JSONArray();
        // A JSONException here is swallowed, and the request is still sent with the keys added so
        // far.
        try {
            // One object per pending scan (a RealmObject has no JSON form; new JSONArray(tickets) held nulls)
            for (Ticket t : tickets) {
                jArray.put(new JSONObject().put("ticket_id", t.getTicketId()).put("check_in_status", t.getCheckedIn())
                        .put("last_scan_date", t.getScanDay()).put("ticket_is_valid", t.getValid())
                        .put("ticket_number_of_scans", t.getUploadStatus()).put("ticket_last_scan_timestamp", t.getScanCount()));
            }
            json.put("token", realm.where(User.class).findFirst().getToken());
            json.put("event_year_id", eventYearId);
            // jobs is left out when nothing is pending, so an idle sync sends only token and
            // event_year_id.
            if (jArray.length() > 0) {
                json.put("jobs", jArray);
            }
        } catch (JSONException e) {
        }
        // Closed only after every pending ticket has been read into JSON, since the query results
        // become unusable once their Realm closes.
        realm.close();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, json,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try (Realm realm = Realm.getDefaultInstance()) {
                            // parseTickets runs first: if the reply has no tickets array it
                            // throws, the catch swallows it, and syncAll is skipped for that
                            // reply.
                            parseTickets(response, realm);
                            SyncDataParser.syncAll(response, realm);
                        } catch (JSONException e) {

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Only these three error types give feedback; a timeout or any other
                        // VolleyError is dropped silently.
                        if (error instanceof NoConnectionError) {
                            Toast.makeText(context,
                                    "Please, check your internet connection.", Toast.LENGTH_SHORT).show();
                        } else if (error instanceof ServerError) {
                            Toast.makeText(context, "No participants found", Toast.LENGTH_SHORT).show();
                        } else if (error instanceof AuthFailureError) {
                            // Any exception from building or showing the dialog is ignored, so the
                            // toast below still appears.
                            try {
                                new User().showTokenExpiredDialog(context);
                            } catch (Exception ignored) {}
                            Toast.makeText(context, "Wrong credentials", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        RequestQueue requestQueue = getRequestQueue(context);
        // Each attempt waits 30000 ms. With Volley's defaults of one retry and multiplier 1, the
        // timeout grows by 30000 × 1, so the single retry waits 60000 ms before the request fails.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Looks up one ticket by hash. The listener must also implement TicketScanCallback and is told
     * true after the returned rows commit, or false on a JSON error, a failed commit or any
     * network error. The caller's realm must still be open when the response arrives, because the
     * write is scheduled on it.
     */
    public void searchTicket(final Context context, final int eventYearId, final String ticketHash, final Realm realm,
                             final ResultListener listener) {
        String url;
        JSONObject json = new JSONObject();
        Log.d("Search request", "searchForTicket: called");
        String endpoint = "/ticket/get-ticket";
        url = context.getString(R.string.siteURL) + endpoint;

        // Short-lived Realm, closed before the request is sent; the caller's realm is kept for the
        // later write.
        try (Realm tempRealm = Realm.getDefaultInstance()) {
            json.put("token", tempRealm.where(User.class).findFirst().getToken());
            json.put("id", ticketHash);
            json.put("event_year_id", eventYearId);
        } catch (JSONException e) {
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, json,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try (Realm tempRealm = Realm.getDefaultInstance()) {
                            Log.d("Search request", "onResponse: " + response.toString());
                            Log.d("Search request", "onResponse: ");
                            // syncAll runs before the ticket write is scheduled; a JSONException
                            // from it or from a missing tickets array reports false, and no write
                            // happens.
                            SyncDataParser.syncAll(response, tempRealm);
                            // The forwarder is shared by both transaction callbacks, which cast it
                            // back and pass true on commit or false on failure to the listener.
                            BooleanCallback callback = new CallbackForwarder(listener);
                            realm.executeTransactionAsync(new TicketSyncTransaction(response.getJSONArray("tickets")),
                                    new SuccessCallback2(callback),
                                    new ErrorCallback2(callback));
                        } catch (JSONException e) {
                            ((TicketScanCallback) listener).onTicketLookup(false);
                            Log.d("Search request", "onResponse: " + response.toString());
                            Log.d("Search request", "json exception: " + e.toString());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ((TicketScanCallback) listener).onTicketLookup(false);
                        // The listener has already been told false for every error type; the
                        // checks below only choose a toast.
                        if (error instanceof NoConnectionError) {
                            Toast.makeText(context,
                                    "Please, check your internet connection.", Toast.LENGTH_SHORT).show();
                        } else if (error instanceof ServerError) {
                            Toast.makeText(context, "No tickets found", Toast.LENGTH_SHORT).show();
                        } else if (error instanceof AuthFailureError) {
                            try {
                                new User().showTokenExpiredDialog(context);
                            } catch (Exception ignored) { }
                            Toast.makeText(context, "Wrong credentials", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        RequestQueue requestQueue = getRequestQueue(context);
        // Same timing as syncTickets: 30000 ms, then one retry at 60000 ms.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Posts this ticket's current check-in state. Field values are read on the calling thread
     * before the request is queued, and no success listener is given, so the server's reply is
     * ignored.
     */
    public void overwriteScan(Context context) {
        Realm realm = Realm.getDefaultInstance();
        String endpoint = "/ticket/overwrite-scan";
        String url = context.getString(R.string.siteURL) + endpoint;
        JSONObject json = new JSONObject();
        try {
            json.put("token", realm.where(User.class).findFirst().getToken());
            json.put("event_year_id", this.getEventYearId());
            json.put("ticket_id", this.getTicketId());
            json.put("check_in_status", this.getCheckedIn());
        } catch (JSONException e) {

        }
        realm.close();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, json, null,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A server error is ignored and an auth error asks for a new login; any
                        // other failure, such as no connection or a timeout, flags the stored
                        // ticket pending.
                        if (error instanceof ServerError) {

                        } else if (error instanceof AuthFailureError) {
                            try {
                                new User().showTokenExpiredDialog(context);
                            } catch (Exception ignored) { }
                            Toast.makeText(context, "Wrong credentials", Toast.LENGTH_SHORT).show();
                        }
                        else {
                            // Copied into a plain int so the background transaction does not touch
                            // this Ticket object from another thread.
                            final int id = getTicketId();
                            try (Realm tempRealm = Realm.getDefaultInstance()) {
                                tempRealm.executeTransactionAsync(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {
                                        Ticket stored = realm.where(Ticket.class).equalTo("ticketId", id).findFirst();
                                        // A ticket deleted since the scan is skipped; otherwise
                                        // sendStatus 0 puts it into the jobs array of the next
                                        // syncTickets.
                                        if (stored != null) {
                                            stored.setSyncStatus(0);
                                        }
                                    }
                                }, null, null);

                            } catch (Exception ignored) {}

                        }
                    }
                });

        RequestQueue requestQueue = getRequestQueue(context);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjectRequest);
    }

}
