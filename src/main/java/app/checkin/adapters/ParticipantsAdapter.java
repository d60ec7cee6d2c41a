/*
 * Lists Participant records, each row showing the name and a check-in button. The button flips the
 * participant's checked-in flag between 0 and 1 in a Realm transaction, repaints the button, then
 * calls updateCheckIn with the view's context. Tapping the name opens ParticipantInfoActivity for
 * that participant, and the constructor's Realm is not used.
 */
package app.checkin.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.sysatia.refoundation.ParticipantInfoActivity;
import com.re_check_in_app_2.R;

import app.participant.sync.Participant;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmRecyclerViewAdapter;

public class ParticipantsAdapter extends RealmRecyclerViewAdapter<Participant, RecyclerView.ViewHolder> {

    public ParticipantsAdapter(Realm realm, OrderedRealmCollection<Participant> data) {
        // Both flags are on, so Realm change notifications refresh the list and rebind rows whose
        // participant was modified.
        super(data, true, true);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        return new ParticipantViewHolder(inflater.inflate(R.layout.container_participants, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Participant participant = getData().get(position);
        // The cast holds because onCreateViewHolder only builds ParticipantViewHolder.
        ParticipantViewHolder participantViewHolder = (ParticipantViewHolder) holder;

        participantViewHolder.bind(participant);
    }

    public class ParticipantViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public Button checkButton;

        public ParticipantViewHolder(View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.member_name);
            checkButton = itemView.findViewById(R.id.checkedIn_btn);
        }

        /**
         * Called on every bind of a recycled holder, so both listeners are replaced to point at
         * the current participant.
         */
        public void bind (final Participant participant) {

            String name = participant.getName();
            // Only a stored value of exactly 1 counts as checked in; 0 or any other value shows
            // the unchecked state.
            updateCheckState(participant.getCheckedIn() == 1);

            nameView.setText(name);

            checkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    //toggle checked-in status in local db
                    try (Realm realm = Realm.getDefaultInstance()) {
                        // executeTransaction runs the block synchronously and commits before
                        // returning, so the repaint and updateCheckIn below read the toggled
                        // value.
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm backgroundRealm) {
                                // XOR with 1 maps 0 to 1 and 1 to 0.
                                participant.setCheckedIn(participant.getCheckedIn() ^ 1);
                            }
                        });
                    }

                    //refresh the displayed status
                    updateCheckState(participant.getCheckedIn() == 1);
                    participant.updateCheckIn(v.getContext());
                }
            });

            nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), ParticipantInfoActivity.class);
                    intent.putExtra("participantID", participant.getParticipantId());
                    v.getContext().startActivity(intent);
                }
            });
        }

        /**
         * Sets one glyph and the greenCheckIn colour for checked, and another glyph with
         * greenCheckOut for unchecked; checked must not be null, because the if unboxes it.
         */
        public final void updateCheckState(Boolean checked) {
            if (checked) {
                checkButton.setText("\uf14a\ufe0e");
                checkButton.setTextColor(ContextCompat.getColor(checkButton.getContext(), R.color.greenCheckIn));
            } else {
                checkButton.setText("❍");
                checkButton.setTextColor(ContextCompat.getColor(checkButton.getContext(), R.color.greenCheckOut));
            }
        }
    }
}
