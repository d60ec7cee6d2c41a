/*
 * Shows Order records as rows with the contact info and a ticket count line, and opens the order's
 * details when a row is tapped. The constructor takes a Realm, but only the collection is passed
 * on.
 */
package app.checkin.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.re_check_in_app_2.R;

import app.participant.sync.Order;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmRecyclerViewAdapter;

public class OrdersAdapter extends RealmRecyclerViewAdapter<Order, RecyclerView.ViewHolder> {

    public OrdersAdapter(Realm realm, OrderedRealmCollection<Order> data) {
        // Auto-update and update-on-modification are both on, so inserts, deletions and edits to
        // the orders re-render rows.
        super(data, true, true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        return new OrderViewHolder(inflater.inflate(R.layout.container_orders, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Order order = getData().get(position);
        OrderViewHolder orderViewHolder = (OrderViewHolder) holder;

        // Builds two lines, the label from the ordersText string and then the count; e.g. a count
        // of 3 gives the label, a colon, a line break and 3.
        orderViewHolder.ticketsView.setText(
                orderViewHolder.container.getContext().getString(
                        R.string.ordersText) + ":\n" +
                        order.getTicketCount()
        );
        orderViewHolder.orderNameView.setText(order.getContactInfo());
        // A new listener is set on each bind because recycled holders show a different order each
        // time.
        orderViewHolder.container.setOnClickListener(new OrderClickListener(orderViewHolder, order));
    }

    public class OrderViewHolder extends RecyclerView.ViewHolder {
        public TextView orderNameView;
        public TextView ticketsView;

        public ConstraintLayout container;

        public OrderViewHolder(View itemView) {
            super(itemView);

            orderNameView = itemView.findViewById(R.id.order_name);
            ticketsView = itemView.findViewById(R.id.tickets_number);
            container = itemView.findViewById(R.id.container_orders);
        }
    }
}
