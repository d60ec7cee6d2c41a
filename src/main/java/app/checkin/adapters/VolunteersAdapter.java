/*
 * Lists Volunteer records by name; tapping a name opens VolunteerInfoActivity with the volunteer's
 * id under "volunteerID". The list follows the live Realm collection passed in, and the
 * constructor's Realm itself is not used.
 */
package app.checkin.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sysatia.refoundation.VolunteerInfoActivity;
import com.re_check_in_app_2.R;

import app.participant.sync.Volunteer;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmRecyclerViewAdapter;

public class VolunteersAdapter extends RealmRecyclerViewAdapter<Volunteer, RecyclerView.ViewHolder> {

        public VolunteersAdapter(Realm realm, OrderedRealmCollection<Volunteer> data) {
            // Auto-update and update-on-modification are both on, so added, removed or edited
            // volunteers re-render without manual notify calls.
            super(data, true, true);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            return new VolunteerViewHolder(inflater.inflate(R.layout.container_volunteers, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Volunteer volunteer = getData().get(position);
            // The cast holds because onCreateViewHolder only builds VolunteerViewHolder.
            VolunteerViewHolder volunteerViewHolder = (VolunteerViewHolder) holder;

            volunteerViewHolder.bind(volunteer);
        }

        public class VolunteerViewHolder extends RecyclerView.ViewHolder {
            public TextView nameView;

            public VolunteerViewHolder(View itemView) {
                super(itemView);

                // Looks up the name view once per holder, so later binds reuse it instead of
                // searching the layout again.
                nameView = itemView.findViewById(R.id.volunteer_name);
            }

            /**
             * Called on every bind, so the click listener is replaced for whichever volunteer the
             * recycled row now shows.
             */
            public void bind (final Volunteer volunteer) {

                String name = volunteer.getName();

                nameView.setText(name);

                nameView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(v.getContext(), VolunteerInfoActivity.class);
                        intent.putExtra("volunteerID", volunteer.getVolunteerId());
                        v.getContext().startActivity(intent);
                    }
                });
            }
        }
    }
