/*
 * Lists EventTime records by name and routes a tap by the time's event mode: mode 1 goes to
 * merchandise, while mode 2 and every other mode go to the time navigator. For mode 1, merchandise
 * already stored for the event year opens at once. Otherwise it is requested from the server with
 * the first stored user's token and parsed into Realm, and MerchandiseCheckHandler then opens it
 * or reports that none exists. Request failures become toasts chosen by error type.
 */
package app.checkin.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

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
import com.re_check_in_app_2.R;

import app.listeners.PairListener;

import app.participant.sync.EventTime;
import app.participant.sync.Merchandise;
import app.participant.sync.RequestQueueSingleton;
import app.participant.sync.User;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmRecyclerViewAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class TimesAdapter extends RealmRecyclerViewAdapter<EventTime, RecyclerView.ViewHolder> {

    private static final String TAG = "TimesListAdapter ";

    /**
     * Realm used for the local merchandise check and for reading the User whose token is sent.
     */
    public Realm realm;

    /**
     * Used for the site URL string, toasts, the token dialog and the request queue;
     * MerchandiseCheckHandler also reads it for its toast.
     */
    public Context context;
    /**
     * Receives (eventYearId, 1) when merchandise for an event year is available, either here or
     * from MerchandiseCheckHandler.
     */
    public PairListener merchandiseNavigator;
    /**
     * Receives an id and the event mode for every mode other than 1.
     */
    public PairListener timeNavigator;

    public TimesAdapter(Realm realm, OrderedRealmCollection<EventTime> data, Context context, PairListener merchandiseNavigator, PairListener timeNavigator) {
        super(data, true, true);

        this.realm = realm;
        this.context = context;
        this.merchandiseNavigator = merchandiseNavigator;
        this.timeNavigator = timeNavigator;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        return new TimeViewHolder(inflater.inflate(R.layout.container_times, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        EventTime time = getData().get(position);
        TimeViewHolder timeViewHolder = (TimeViewHolder) holder;

        timeViewHolder.bind(time);
    }

    public class TimeViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public View container;

        public TimeViewHolder(View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.time_name);
            container = itemView.findViewById(R.id.time_container);
        }

        public void bind (final EventTime time) {

            String name = time.getName();

            nameView.setText(name);

            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (time.getEventMode()) {
                        case 1:
                            // Any stored Merchandise row for this event year skips the network
                            // call; only an empty result triggers a request.
                            RealmQuery<Merchandise> query = realm.where(Merchandise.class);
                            query.equalTo("eventID", time.getEventYearId());
                            if (query.findAll().isEmpty()) {
                                requestMerchandise(time.getEventYearId());
                            } else {
                                merchandiseNavigator.onValues(time.getEventYearId(), 1);
                            }
                            break;
                        case 2:
                            // Mode 2 is keyed by the event year id, e.g. year 12 in mode 2 gives
                            // onValues(12, 2).
                            timeNavigator.onValues(time.getEventYearId(), time.getEventMode());
                            break;
                        default:
                            // Other modes pass the time's own id instead, e.g. id 42 in mode 0
                            // gives onValues(42, 0).
                            timeNavigator.onValues(time.getId(), time.getEventMode());
                            break;
                    }
                }
            });
        }

        /**
         * Posts the stored token and the event year id to the merchandise endpoint. The response
         * is parsed into Realm and checked by MerchandiseCheckHandler, while errors become toasts.
         */
        public final void requestMerchandise(final int eventYearId) {

            Log.d(TAG, "requestPOSItems: called");

            // Look up the first stored user
            // No condition is added to this query, so the first row found supplies the token.
            final User user = realm.where(User.class).findFirst();

            String url = context.getString(R.string.siteURL) + "/merchandise";

            final JSONObject json = new JSONObject();
            try {
                json.put("token", user.getToken());
                json.put("event_year_id", eventYearId);
            } catch (JSONException e) {

            }

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Opens a default instance for the parse and the follow-up check; the
                            // try closes it when the block exits.
                            try (Realm realm = Realm.getDefaultInstance()) {
                                final JSONObject data = (JSONObject) response;
                                // The handler is built with this adapter, the same Realm and the
                                // event year id, so its check queries the rows just parsed.
                                Merchandise.parseMerchandise(data, realm, new MerchandiseCheckHandler(TimesAdapter.this, realm, eventYearId));

                                Log.d(TAG, "request orders: " + data.toString());
                            } catch (JSONException e) {
                                Log.d(TAG, "request orders json exception: " + e.toString());
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    String message;
                    if (error instanceof ParseError) {
                        message = "No Items found.";
                    } else if (error instanceof NoConnectionError | error instanceof NetworkError) {
                        message = "Please, check your internet connection.";
                    } else if (error instanceof AuthFailureError) {
                        // Any exception from showing the token dialog is swallowed, so the toast
                        // below still appears.
                        try {
                            user.showTokenExpiredDialog(context);
                        } catch (Exception e) {
                            // Do nothing
                        }
                        message = "Wrong credentials";
                    } else {
                        message = "Network error.";
                    }
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            });

            RequestQueue queue = RequestQueueSingleton.getInstance(context).getRequestQueue();
            // The first timeout is 30000 ms, with one retry and a multiplier of 1.0. The retry's
            // timeout grows by 30000 × 1.0, so it waits up to 60000 ms, for two attempts in all.
            request.setRetryPolicy(new DefaultRetryPolicy(
                    30000,
                    1,
                    1.0f
            ));
            queue.add(request);
        }
    }
}
