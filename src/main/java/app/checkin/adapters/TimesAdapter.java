package app.checkin.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.re_check_in_app_2.R;

import h.a.b.u;

import app.listeners.PairListener;

import app.member.m1;
import app.member.u1;
import app.member.y0;

import app.participant.sync.EventTime;
import app.participant.sync.Merchandise;
import app.participant.sync.User;

import io.realm.OrderedRealmCollection;
import io.realm.RealmQuery;
import io.realm.internal.Table;
import io.realm.internal.TableQuery;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists event times. What a tap does depends on the time's type.
 */
public class TimesAdapter extends u1<EventTime, RecyclerView.ViewHolder> {

    private static final String TAG = "TimesListAdapter ";

    /**
     * Used both for the local merchandise check and for looking up the stored user.
     */
    public y0 realm;

    public Context context;
    public PairListener merchandiseNavigator;
    public PairListener timeNavigator;

    public TimesAdapter(y0 realm, OrderedRealmCollection<EventTime> data, Context context, PairListener merchandiseNavigator, PairListener timeNavigator) {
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
        EventTime time = g_4.get(position);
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
                    // Type 1 opens merchandise. Type 2 navigates by event id, and every other type
                    // navigates by time id.
                    switch (time.getType()) {
                        case 1:
                            realm.c();
                            RealmQuery<Merchandise> query = new RealmQuery<>(realm, Merchandise.class);
                            query.a("eventID", Integer.valueOf(time.getEventId()));
                            // Merchandise is fetched from the server only when none is stored for
                            // this event. Otherwise navigation happens at once, with 1 as the
                            // second value.
                            if (query.b().isEmpty()) {
                                requestMerchandise(time.getEventId());
                            } else {
                                merchandiseNavigator.onValues(time.getEventId(), 1);
                            }
                            break;
                        case 2:
                            timeNavigator.onValues(time.getEventId(), time.getType());
                            break;
                        default:
                            timeNavigator.onValues(time.getTimeId(), time.getType());
                            break;
                    }
                }
            });
        }

        /**
         * The event id passed in is sent to the server under the key event_year_id.
         */
        public final void requestMerchandise(final int eventYearId) {

            Log.d(TAG, "requestPOSItems: called");

            // Look up the first stored user
            realm.c();
            boolean unsupported = !RealmQuery.a(User.class);
            if (unsupported) {
                throw new UnsupportedOperationException("Queries on primitive lists are not yet supported");
            }
            Table table = realm.p.b(User.class).a;
            long nativeWhere = table.nativeWhere(table.f);
            // No condition is added to this query, so the first row found supplies the token.
            TableQuery tableQuery = new TableQuery(table.g, table, nativeWhere);
            realm.c();
            realm.b();
            m1 model = null;
            if (!unsupported) {
                tableQuery.a();
                long nativeFind = tableQuery.nativeFind(tableQuery.g);
                if (nativeFind >= 0L) {
                    model = realm.a(User.class, null, nativeFind);
                }
            }
            final User user = (User) model;

            // The path is appended as is, so a siteURL ending in a slash would produce a double
            // slash.
            String url = context.getString(R.string.siteURL) + "/merchandise";

            final JSONObject json = new JSONObject();
            try {
                json.put("token", user.getToken());
                json.put("event_year_id", eventYearId);
            } catch (JSONException e) {

            }

            h.a.b.x.h_2 request = new h.a.b.x.h_2(1, url, json,
                    new h.a.b.q.b() {
                        @Override
                        public void a(Object response) {
                            try (y0 realm = y0.p()) {
                                final JSONObject data = (JSONObject) response;
                                // The handler receives the instance opened by this try, which
                                // closes once parseMerchandise returns.
                                Merchandise.parseMerchandise(data, realm, new MerchandiseCheckHandler(TimesAdapter.this, realm, eventYearId));

                                Log.d(TAG, "request orders: " + data.toString());
                            } catch (JSONException e) {
                                Log.d(TAG, "request orders json exception: " + e.toString());
                            }
                        }
                    }, new h.a.b.q.a() {
                @Override
                public void a(u error) {
                    String message;
                    if (error instanceof h.a.b.n_2) {
                        message = "No Items found.";
                    } else if (error instanceof h.a.b.m_2 | error instanceof h.a.b.k_2) {
                        message = "Please, check your internet connection.";
                    } else if (error instanceof h.a.b.a) {
                        // Any failure while showing the dialog is ignored, so the toast below
                        // still appears.
                        try {
                            user.showTokenExpiredDialog(context);
                        } catch (Exception e) {
                            // Do nothing
                        }
                        message = "Wrong credentials";
                    } else {
                        message = "Network error.";
                    }
                    // Every error path ends in one short toast with the chosen message.
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            });

            h.a.b.p queue = f.a.a.a.a.b(context);
            request.s = new h.a.b.f_2(
                    30000,
                    1,
                    1.0f
            );
            queue.a(request);
        }
    }
}
