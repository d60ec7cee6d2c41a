/*
 * Lists Merchandise2 records as rows showing each item's description, with a green border and
 * bar-text colour when its fulfillment status is 1 and a plain border otherwise. Tapping a
 * description looks up the matching Participant, flips the item's status between 0 and 1 in a
 * Realm transaction, repaints the row, and reports the change with the participant's remote id.
 */
package app.checkin.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.re_check_in_app_2.R;

import app.participant.sync.Merchandise2;
import app.participant.sync.Participant;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmRecyclerViewAdapter;

public class JobsAdapter2 extends RealmRecyclerViewAdapter<Merchandise2, RecyclerView.ViewHolder> {

    /**
     * Realm used only for the Participant lookup on tap; the toggle itself opens its own default
     * instance.
     */
    public Realm realm;

    public JobsAdapter2(Realm realm, OrderedRealmCollection<Merchandise2> data) {
        // Both flags are on, so the adapter follows changes to the collection and also rebinds
        // rows whose objects are modified; a toggled status repaints on its own once Realm
        // notifies.
        super(data, true, true);
        this.realm = realm;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        return new JobViewHolder(inflater.inflate(R.layout.containter_jobs, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Merchandise2 merch = getData().get(position);
        // The cast holds because onCreateViewHolder only ever returns a JobViewHolder.
        JobViewHolder jobViewHolder = (JobViewHolder)holder;

        jobViewHolder.bind(merch);
    }

    public class JobViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;

        public ConstraintLayout container;

        public JobViewHolder(View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.job_name);
            container = itemView.findViewById(R.id.container_job);
        }

        public void bind ( final Merchandise2 merch) {

            String name = merch.getDescription();
            boolean isFulfilled = merch.getFulfillmentStatus() == 1;

            updateStatus(isFulfilled);

            nameView.setText(name);

            nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    //retrieve participant to get their ID
                    // This is the adapter's field, not the instance closed by the try below.
                    Participant participant = realm.where(Participant.class)
                            .equalTo("participantID", merch.getParticipantId())
                            .findFirst();
                    // Without a matching participant there is no remote id to report, so the tap
                    // does nothing and the stored status stays as it was.
                    if (participant == null) {
                        return;
                    }

                    //toggle fulfilled status in local db
                    try (Realm realm = Realm.getDefaultInstance()) {
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm backgroundRealm) {
                                // XOR with 1 swaps the values, so 0 becomes 1 and 1 becomes 0.
                                merch.setFulfillmentStatus(merch.getFulfillmentStatus() ^ 1);
                            }
                        });
                    }

                    //refresh the displayed status
                    updateStatus(merch.getFulfillmentStatus() == 1);

                    // Runs after the commit, so the item passed on already holds the new status;
                    // the remote id goes as text, e.g. 57 becomes "57".
                    merch.updateFulfillmentStatus(v.getContext(), String.valueOf(participant.getRemoteId()));
                }
            });

        }

        public final void updateStatus(Boolean fulfilled) {
            if (fulfilled) {
                nameView.setTextColor(ContextCompat.getColor(nameView.getContext(), R.color.barText));
                container.setBackgroundResource(R.drawable.layout_border_green);
            } else {
                nameView.setTextColor(ContextCompat.getColor(nameView.getContext(), R.color.black));
                container.setBackgroundResource(R.drawable.layout_border);
            }
        }
    }
}
