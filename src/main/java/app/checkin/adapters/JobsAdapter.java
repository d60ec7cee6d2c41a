/*
 * Shows jobs from a live Realm collection as tappable names, highlighted when checked in. A tap
 * looks for a Volunteer whose volunteerID equals the job's id. It then flips the job's check-in
 * flag in a transaction, redraws the highlight, and calls submitCheckIn with that volunteer's
 * event-year id. If no such volunteer exists, the tap does nothing.
 */
package app.checkin.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.re_check_in_app_2.R;

import app.participant.sync.Job2;
import app.participant.sync.Volunteer;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmRecyclerViewAdapter;

public class JobsAdapter extends RealmRecyclerViewAdapter<Job2, RecyclerView.ViewHolder> {

    /**
     * Used for the volunteer lookup. The toggle itself writes through a separate
     * Realm.getDefaultInstance() instance.
     */
    public Realm realm;

    public JobsAdapter(Realm realm, OrderedRealmCollection<Job2> data) {
        // Auto-update and refresh-on-modification are on, so a committed flag change also redraws
        // the row through the adapter.
        super(data, true, true);
        this.realm = realm;
    }



    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View contactView  = LayoutInflater.from(parent.getContext()).inflate(R.layout.containter_jobs, parent, false);

        return new JobViewHolder(contactView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Job2 job = getData().get(position);
        ((JobViewHolder) holder).bind(job);
    }

    public class JobViewHolder extends RecyclerView.ViewHolder {

        public TextView jobName;
        public ConstraintLayout container;

        public JobViewHolder(View itemView) {
            super(itemView);
            jobName = (TextView) itemView.findViewById(R.id.job_name);
            container = (ConstraintLayout) itemView.findViewById(R.id.container_job);
        }

        /**
         * Both branches set text colour and background, so a recycled row never keeps the other
         * state's look.
         */
        public final void setHighlighted(Boolean selected){
            if (selected){
                TextView text = jobName;
                jobName.setTextColor(ContextCompat.getColor(text.getContext(), R.color.barText));
                container.setBackgroundResource(R.drawable.layout_border_green);

            }else {


                TextView text = jobName;
                jobName.setTextColor(ContextCompat.getColor(text.getContext(), R.color.black));
                container.setBackgroundResource(R.drawable.layout_border);
            }
        }

        public void bind(final Job2 job) {
            String jobname = job.getDescription();
            // Only a flag of exactly 1 highlights the row; 0 or any other value draws the plain
            // border.
            setHighlighted(job.getCheckedIn()==1);
            jobName.setText(jobname);

            jobName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // look up the volunteer with this job's volunteerID
                    Volunteer volunteer = realm.where(Volunteer.class).equalTo("volunteerID", job.getId()).findFirst();
                    // Returning here leaves the flag, the highlight and the server untouched.
                    if (volunteer == null) {
                        return;
                    }

                    // The try-with-resources closes this instance once the transaction has
                    // committed.
                    try (Realm realm = Realm.getDefaultInstance()){
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                // toggle the check-in flag
                               job.setCheckedIn(job.getCheckedIn() ^ 1);
                            }
                        });

                    }
                    // The flag is read after the commit, so the highlight matches the newly stored
                    // value.
                    setHighlighted(job.getCheckedIn()==1);

                    // The id is sent as a decimal string, e.g. 42 becomes "42".
                    job.submitCheckIn(v.getContext(), String.valueOf(volunteer.getEventYearId()));

                }
            });

        }
    }
}
