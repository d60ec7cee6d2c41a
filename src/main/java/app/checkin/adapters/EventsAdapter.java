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

import androidx.appcompat.app.AlertController;
import androidx.recyclerview.widget.RecyclerView;

import com.sysatia.refoundation.EventMenuActivity;
import com.re_check_in_app_2.R;

import app.participant.sync.Event;
import app.participant.sync.User;

import h.a.b.u;

import app.member.u1;
import app.member.y0;

import io.realm.OrderedRealmCollection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists events. Tapping one opens its menu, or first asks for a PIN when the event is not logged
 * in.
 */
public class EventsAdapter extends u1<Event, RecyclerView.ViewHolder> {

    public Context context;
    public String siteUrl = "";

    public EventsAdapter(y0 realm, OrderedRealmCollection<Event> data, Context context) {
        super(data, true, true);
        this.context = context;
        // Built once per adapter as the siteURL string resource with "/login/pin" appended.
        siteUrl = context.getString(R.string.siteURL) + "/login/pin";
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View contactView  = LayoutInflater.from(parent.getContext()).inflate(R.layout.container_events, parent, false);
        return new EventViewHolder(contactView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Event event = g_4.get(position);
        ((EventViewHolder) holder).bind(event);
    }

    public class EventViewHolder extends RecyclerView.ViewHolder {

        public Button eventNameButton;
        public ImageView eventLogo;
        public h.c.a.t.f_2 logoRequest;

        /**
         * The progress drawable and logoRequest are built once per holder, and every bind reuses
         * them.
         */
        public EventViewHolder(final View itemView) {
            super(itemView);
            h.c.a.t.a options = h.c.a.t.f_2.b(h.c.a.p.n.k_2.a_4);

            // spinner shown while the logo loads
            g.t.a.c_2 circularProgressDrawable = new g.t.a.c_2(context);
            circularProgressDrawable.f.a(new int[]{R.color.colorPrimary, R.color.colorPrimaryDark, R.color.colorAccent});
            circularProgressDrawable.f.a(0);
            circularProgressDrawable.invalidateSelf();
            circularProgressDrawable.f.q = 30.0F;
            circularProgressDrawable.invalidateSelf();
            circularProgressDrawable.a(5.0F);
            circularProgressDrawable.start();

            logoRequest = ((h.c.a.t.f_2) options.a(circularProgressDrawable)).a(R.drawable.logo);

            eventNameButton = (Button) itemView.findViewById(R.id.event_name);
            eventLogo = (ImageView) itemView.findViewById(R.id.event_logo);
        }

        public void bind(Event event) {
            String eventName = event.getName();
            String logoFileName = event.getLogo();

           // A null or empty logo name falls back to the bundled logo drawable. Otherwise the name
           // is used as the path after the fixed storage host.
           if(logoFileName!=null && !logoFileName.isEmpty()){
                String logoUrl = "https://s3.us-west-2.amazonaws.com/"+logoFileName;
                h.c.a.b.c(itemView.getContext()).a(logoUrl).a(logoRequest).a(eventLogo);
            }else{
                h.c.a.b.c(itemView.getContext()).a(Integer.valueOf(R.drawable.logo)).a(logoRequest).a(eventLogo);
            }

            eventNameButton.setText(eventName);
            eventNameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only exactly 0 counts as not logged in. Any other value goes straight to the
                    // event menu.
                    if (event.getLoggedIn() == 0){
                        // ask for pin number
                        LayoutInflater inflater = LayoutInflater.from(v.getContext());
                        View pinDialog = inflater.inflate(R.layout.dialog_pin_login, null);


                        ContextThemeWrapper context = new ContextThemeWrapper(v.getContext(),R.style.Theme_AppCompat_Light_Dialog);
                        g.b.k.h_2.a builder = new g.b.k.h_2.a(v.getContext());
                        builder.a(pinDialog);

                        final EditText pinField = (EditText) pinDialog.findViewById(R.id.pin);

                        // Back and outside taps do not close the dialog, so only Submit or Cancel
                        // end it.
                        builder.a.mCancelable = false;
                        AlertController.AlertParams positiveParams = builder.a;
                        positiveParams.mPositiveButtonText = "Submit";
                        positiveParams.mPositiveButtonListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The PIN is sent as typed, so an empty field still produces a
                                // request.
                                String enteredPin = pinField.getText().toString();
                                submitPin(enteredPin, event);
                            }
                        };
                        AlertController.AlertParams negativeParams = builder.a;
                        negativeParams.mNegativeButtonText = "Cancel";
                        negativeParams.mNegativeButtonListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        };

                        g.b.k.h_2 dialog = builder.a();
                        dialog.show();
                    }else {
                        startEventMenu(event.getId());
                    }
                }
            });
        }

        /**
         * Posts the PIN and event id as JSON. A success reply saves the user and events, then
         * opens the event menu.
         */
        public void submitPin(String enteredPin, final Event event) {
            JSONObject postData = new JSONObject();
            // put() throws only on a null key or a non-finite number. Neither can happen with
            // these literal keys and String/int values.
            try {
                postData.put("pin", enteredPin);
                postData.put("event_year_id", event.getId());
            } catch (JSONException e) {

            }

            h.a.b.o_2 req = new h.a.b.x.h_2(1, siteUrl, postData,
                    new h.a.b.q.b() {
                        @Override
                        public void a(Object o) {
                            JSONObject response = (JSONObject) o;
                            // The instance from y0.p() is closed when this block ends, including
                            // on exception.
                            try (y0 realm = y0.p()) {
                                User user = new User();
                                user.saveUser(response, realm);
                                Event.parseEvents(response, realm);
                            } catch (JSONException e) {

                            } finally {
                                // Runs in finally, so the menu opens whenever a success reply
                                // arrives, even if saving or parsing failed partway.
                                startEventMenu(event.getId());
                            }
                        }
                    }, new h.a.b.q.a() {
                @Override
                public void a(u error) {
                    // The non-short-circuit | gives the same result as || here. Any error type not
                    // listed is dropped without a message.
                    if(error instanceof h.a.b.m_2 | error instanceof h.a.b.k_2){
                        Toast.makeText(context, "Please, check your internet connection.", Toast.LENGTH_SHORT).show();
                    }else if(error instanceof h.a.b.a){
                        Toast.makeText(context, "Wrong credentials", Toast.LENGTH_SHORT).show();
                    }else {
                        return;
                    }
                }
            });

            h.a.b.p queue = f.a.a.a.a.b(context);
            // 30 s timeout, 1 retry, backoff multiplier 1
            req.s = new h.a.b.f_2(30000, 1, 1.0F);

            queue.a(req);
        }

        public final void startEventMenu(int eventID){
            Intent intent = new Intent(context, EventMenuActivity.class);
            // The stored context may not be an Activity. Starting an activity from such a context
            // requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("eventID", eventID);
            context.startActivity(intent);
        }
    }
}
