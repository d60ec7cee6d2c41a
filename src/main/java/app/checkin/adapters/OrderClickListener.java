/*
 * Opens OrderInfoActivity for the tapped order, passing its event year id as "eventID" and its
 * order id as "orderID"; the holder given to the constructor is not kept.
 */
package app.checkin.adapters;

import android.content.Intent;
import android.view.View;

import com.sysatia.refoundation.OrderInfoActivity;

import app.participant.sync.Order;

public class OrderClickListener implements View.OnClickListener {

    public final Order order;

    public OrderClickListener(OrdersAdapter.OrderViewHolder holder, Order order) {
        this.order = order;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(v.getContext(), OrderInfoActivity.class);
        intent.putExtra("eventID", order.getEventYearId());
        intent.putExtra("orderID", order.getOrderId());
        v.getContext().startActivity(intent);
    }
}
