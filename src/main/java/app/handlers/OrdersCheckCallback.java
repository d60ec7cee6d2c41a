/*
 * Result callback for the orders sync. On success it queries the held realm for orders with the
 * activity's event id and either opens the orders screen or hides the progress bar with a "No
 * orders found" toast. On failure it hides the bar and shows a "Could not check orders" toast.
 */
package app.handlers;

import android.view.View;
import android.widget.Toast;

import com.sysatia.refoundation.EventMenuActivity;

import app.participant.sync.Order;

import io.realm.Realm;
import io.realm.RealmQuery;

public class OrdersCheckCallback implements Order.SyncCallback {
   public final EventMenuOrdersResponseHandler parent;
   /**
    * Realm opened by EventMenuOrdersResponseHandler; queries here must run before that handler's
    * transaction callbacks close it.
    */
   public final Realm realm;

   public OrdersCheckCallback(EventMenuOrdersResponseHandler parent, Realm realm){
      this.parent=parent;
      this.realm=realm;
   }
   public void onOrdersChecked(boolean success) {
      // On failure the loading view is hidden and a toast is shown.
      if (success) {
         RealmQuery query = realm.where(Order.class);
         query.equalTo("eventID", this.parent.activity.eventId);
         if (query.findAll().isEmpty()) {
            this.parent.activity.activityBar.setVisibility(View.GONE);
            Toast.makeText(this.parent.activity.context, "No orders found", Toast.LENGTH_SHORT).show();
         } else {
            EventMenuActivity.openOrders(this.parent.activity);
         }
      } else {
         this.parent.activity.activityBar.setVisibility(View.GONE);
         Toast.makeText(this.parent.activity.context, "Could not check orders", Toast.LENGTH_SHORT).show();
      }

   }
}
