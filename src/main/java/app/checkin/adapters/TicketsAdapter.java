/*
 * Lists Ticket records, showing each ticket's information text and a check-in button whose glyph
 * and colour reflect the checked-in flag. Taps on the button go to CheckInClickListener, which
 * toggles the flag and calls back into updateCheckState on the same holder.
 */
package app.checkin.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.re_check_in_app_2.R;

import app.participant.sync.Ticket;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmRecyclerViewAdapter;

public class TicketsAdapter extends RealmRecyclerViewAdapter<Ticket, RecyclerView.ViewHolder> {

    public TicketsAdapter(Realm realm, OrderedRealmCollection<Ticket> data) {
        // Both flags are on, so Realm changes to the tickets, including the toggled flag, also
        // rebind the affected rows.
        super(data, true, true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        return new TicketViewHolder(inflater.inflate(R.layout.container_tickets, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Ticket ticket = getData().get(position);
        TicketViewHolder ticketViewHolder = (TicketViewHolder)holder;

        ticketViewHolder.nameView.setText(ticket.getTicketInformation());
        // Only a stored 1 shows as checked; any other value shows unchecked.
        ticketViewHolder.updateCheckState(ticket.getCheckedIn() == 1);

        // A fresh listener per bind ties the button to the ticket now shown, since holders are
        // recycled across positions.
        ticketViewHolder.checkButton.setOnClickListener(
                new CheckInClickListener(ticketViewHolder, ticket)
        );
    }

    public class TicketViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public Button checkButton;

        public TicketViewHolder(View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.ticket_name);
            checkButton = itemView.findViewById(R.id.checkedIn_btn);
        }

        /**
         * Public because CheckInClickListener calls it after toggling; checked must not be null,
         * because the if unboxes it.
         */
        public final void updateCheckState(Boolean checked) {
            if (checked) {
                checkButton.setText("\uf14a\ufe0e");
                checkButton.setTextColor(
                        ContextCompat.getColor(checkButton.getContext(), R.color.greenCheckIn)
                );
            } else {
                checkButton.setText("❍");
                checkButton.setTextColor(
                        ContextCompat.getColor(checkButton.getContext(), R.color.greenCheckOut)
                );
            }
        }
    }
}
