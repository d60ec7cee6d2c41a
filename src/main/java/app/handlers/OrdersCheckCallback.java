package app.handlers;

import android.widget.Toast;

import com.sysatia.refoundation.EventMenuActivity;

import app.participant.sync.Order;

import h.a.a.a.a;

import app.member.y0;

import io.realm.RealmQuery;

public class OrdersCheckCallback implements Order.SyncCallback {
   public final EventMenuOrdersResponseHandler parent;
   public final y0 transaction;

   public OrdersCheckCallback(EventMenuOrdersResponseHandler parent, y0 transaction){
      this.parent=parent;
      this.transaction=transaction;
   }
   public void a(boolean success) {
      // On failure nothing is shown, and the loading view is left as it is.
      if (success) {
         y0 realm = this.transaction;
         RealmQuery query = a.a(realm, realm, Order.class);
         query.a("eventID", Integer.valueOf(this.parent.activity.eventId));
         // With no orders for this event, loading is hidden and a toast is shown.
         if (query.b().isEmpty()) {
            this.parent.activity.loadingView.setVisibility(8);
            Toast.makeText(this.parent.activity.context, "No orders found", 0).show();
         } else {
            EventMenuActivity.showOrders(this.parent.activity);
         }
      }

   }
}
