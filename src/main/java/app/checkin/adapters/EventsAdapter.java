/*
 * Lists events from a live Realm collection as logo-and-name buttons. Tapping an event whose
 * logged-in flag is 0 opens a PIN dialog. submitPin then posts the PIN and the event-year id to
 * the site's PIN login endpoint, saves the returned user and events into the default Realm, and
 * opens EventMenuActivity. An event already logged in goes straight to that menu. The adapter's
 * stored context is used to launch the activity, show the toasts and reach the request queue.
 */
package app.checkin.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import com.sysatia.refoundation.EventMenuActivity;
import com.re_check_in_app_2.R;

import app.participant.sync.Event;
import app.participant.sync.RequestQueueSingleton;
import app.participant.sync.User;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmRecyclerViewAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class EventsAdapter extends RealmRecyclerViewAdapter<Event, RecyclerView.ViewHolder> {

    public Context context;
    /**
     * Built once in the constructor from the siteURL string resource followed by "/login/pin".
     * Every PIN submit posts to this address.
     */
    public String siteUrl = "";

    public EventsAdapter(Realm realm, OrderedRealmCollection<Event> data, Context context) {
        // The two true flags turn on auto-update and refresh rows when an object in the collection
        // changes. Events saved after a PIN login therefore appear without manual notify calls.
        super(data, true, true);
        this.context = context;
        siteUrl = context.getString(R.string.siteURL) + "/login/pin";
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View contactView  = LayoutInflater.from(parent.getContext()).inflate(R.layout.container_events, parent, false);
        return new EventViewHolder(contactView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // getData() is the live collection passed to the constructor.
        Event event = getData().get(position);
        ((EventViewHolder) holder).bind(event);
    }

    public class EventViewHolder extends RecyclerView.ViewHolder {

        public Button eventNameButton;
        public ImageView eventLogo;
        public RequestOptions logoRequest;

        public EventViewHolder(final View itemView) {
            super(itemView);
            // ALL caches both the downloaded original and the resized result on disk, so a logo
            // fetched once can load again without the network.
            RequestOptions options = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL);

            // spinner shown while the logo loads
            CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
            circularProgressDrawable.setColorSchemeColors(new int[]{ContextCompat.getColor(context, R.color.colorPrimary), ContextCompat.getColor(context, R.color.colorPrimaryDark), ContextCompat.getColor(context, R.color.colorAccent)});
            circularProgressDrawable.invalidateSelf();
            circularProgressDrawable.setCenterRadius(30.0F);
            circularProgressDrawable.invalidateSelf();
            circularProgressDrawable.setStrokeWidth(5.0F);
            circularProgressDrawable.start();

            // Each holder owns its own spinner, and these options serve every bind of the holder.
            // The spinner shows while loading, and the bundled logo shows if the load fails.
            logoRequest = options.placeholder(circularProgressDrawable).error(R.drawable.logo);

            eventNameButton = (Button) itemView.findViewById(R.id.event_name);
            eventLogo = (ImageView) itemView.findViewById(R.id.event_logo);
        }

        public void bind(Event event) {
            String eventName = event.getName();
            String logoFileName = event.getLogoUrl();

           // A null or empty logo name skips the network and loads the bundled logo drawable
           // through the same options.
           if(logoFileName!=null && !logoFileName.isEmpty()){
                // The stored logo name is treated as a path appended to a fixed storage host
                // prefix.
                String logoUrl = "https://s3.us-west-2.amazonaws.com/"+logoFileName;
                Glide.with(itemView.getContext()).load(logoUrl).apply(logoRequest).into(eventLogo);
            }else{
                Glide.with(itemView.getContext()).load(Integer.valueOf(R.drawable.logo)).apply(logoRequest).into(eventLogo);
            }

            eventNameButton.setText(eventName);
            eventNameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a value of exactly 0 asks for a PIN; any other value counts as logged
                    // in.
                    if (event.getLoggedIn() == 0){
                        // ask for pin number
                        LayoutInflater inflater = LayoutInflater.from(v.getContext());
                        View pinDialog = inflater.inflate(R.layout.dialog_pin_login, null);


                        ContextThemeWrapper context = new ContextThemeWrapper(v.getContext(),R.style.Theme_AppCompat_Light_Dialog);
                        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                        builder.setView(pinDialog);

                        final EditText pinField = (EditText) pinDialog.findViewById(R.id.pin);

                        // With cancelable off, back presses and outside taps leave the dialog
                        // open; only Submit or Cancel close it.
                        builder.setCancelable(false);
                        builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The PIN is sent exactly as typed, including an empty string.
                                // Nothing checks it before the request.
                                String enteredPin = pinField.getText().toString();
                                submitPin(enteredPin, event);
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }else {
                        startEventMenu(event.getEventYearId());
                    }
                }
            });
        }

        public void submitPin(String enteredPin, final Event event) {
            // The request body has the form {"pin": ..., "event_year_id": ...}.
            JSONObject postData = new JSONObject();
            try {
                postData.put("pin", enteredPin);
                postData.put("event_year_id", event.getEventYearId());
            } catch (JSONException e) {

            }

            // Volley delivers both listeners on the main thread, so they can show toasts and start
            // the activity directly.
            Request req = new JsonObjectRequest(Request.Method.POST, siteUrl, postData,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject o) {
                            JSONObject response = (JSONObject) o;
                            // The instance from getDefaultInstance() is closed when this block ends, including
                            // on exception.
                            try (Realm realm = Realm.getDefaultInstance()) {
                                // If saveUser or parseEvents throws JSONException, control jumps
                                // to the catch. The menu is then skipped and only the toast
                                // appears.
                                User user = new User();
                                user.saveUser(response, realm);
                                Event.parseEvents(response, realm);
                                // The menu opens only once the user and events are saved.
                                startEventMenu(event.getEventYearId());
                            } catch (JSONException e) {
                                Toast.makeText(context, "Unexpected server response.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The non-short-circuit | gives the same result as || here. Any error type not
                    // listed shows a generic message.
                    if(error instanceof NoConnectionError | error instanceof NetworkError){
                        Toast.makeText(context, "Please, check your internet connection.", Toast.LENGTH_SHORT).show();
                    }else if(error instanceof AuthFailureError){
                        // Volley raises AuthFailureError for a 401 or 403 status, so a PIN
                        // rejected by the server lands here.
                        Toast.makeText(context, "Wrong credentials", Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(context, "Login failed, please try again.", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            RequestQueue queue = RequestQueueSingleton.getInstance(context).getRequestQueue();
            // 30 s timeout, 1 retry, backoff multiplier 1
            req.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0F));

            queue.add(req);
        }

        public final void startEventMenu(int eventID){
            Intent intent = new Intent(context, EventMenuActivity.class);
            // The flag is needed because the stored context may not be an Activity, and starting
            // an activity from a non-Activity context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The event-year id is passed to the menu under the key "eventID".
            intent.putExtra("eventID", eventID);
            context.startActivity(intent);
        }
    }
}
