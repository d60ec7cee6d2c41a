/*
 * Removes the cart entry at a given position and hands its units back to stock. It looks up the
 * entry's Merchandise by itemId and the option by optionKey. If that option's total is not the
 * no-limit value, it adds the entry's count back to the total inside a Realm transaction. It then
 * drops the entry from the activity's cartItems, tells cartAdapter, and rewrites both item-count
 * labels. A Merchandise with that itemId and an option under that optionKey must exist, or the
 * lookups throw.
 */
package app.handlers;

import android.util.Log;

import com.sysatia.refoundation.NativePOSActivity;

import app.checkin.adapters.CartItemsAdapter;
import app.participant.sync.Merchandise;
import app.participant.sync.MerchandiseOption;

import io.realm.Realm;
import io.realm.RealmQuery;

public class CartItemRemovalListener implements CartItemsAdapter.DeleteListener{

    public final NativePOSActivity activity;

    public CartItemRemovalListener(NativePOSActivity activity){
        this.activity = activity;
    }

    @Override
    public void removeCartItem(final int position) {
        // This lookup only feeds the log line; each later step repeats the same itemId and
        // optionKey lookup.
        RealmQuery beforeQuery = activity.items.where();
        beforeQuery.equalTo("itemId", activity.cartItems.get(position).itemId);
        Log.d("NativePOSActivity", "onCall: " + activity.cartItems.get(position).title + " before has a limit of " + ((MerchandiseOption) ((Merchandise) beforeQuery.findFirst()).getOptions().get(activity.cartItems.get(position).optionKey)).getTotal());
        RealmQuery limitQuery = activity.items.where();
        limitQuery.equalTo("itemId", activity.cartItems.get(position).itemId);
        // -1 marks an option without a stock limit
        if(((MerchandiseOption) ((Merchandise) limitQuery.findFirst()).getOptions().get(activity.cartItems.get(position).optionKey)).getTotal()!=-1){
            // executeTransaction runs the block before returning, so the entry at position is
            // still in cartItems when the block reads it.
            try (Realm realm = Realm.getDefaultInstance()) {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        RealmQuery optionQuery = activity.items.where();
                        optionQuery.equalTo("itemId", activity.cartItems.get(position).itemId);
                        MerchandiseOption option = (MerchandiseOption) ((Merchandise) optionQuery.findFirst()).getOptions().get(activity.cartItems.get(position).optionKey);
                        RealmQuery totalQuery = activity.items.where();
                        totalQuery.equalTo("itemId", activity.cartItems.get(position).itemId);
                        // Puts the removed units back: a total of 5 with a cart count of 2 becomes
                        // 7.
                        option.setTotal(((MerchandiseOption) ((Merchandise) totalQuery.findFirst()).getOptions().get(activity.cartItems.get(position).optionKey)).getTotal() + activity.cartItems.get(position).count);
                    }
                });
            }
        }
        RealmQuery afterQuery = activity.items.where();
        afterQuery.equalTo("itemId", activity.cartItems.get(position).itemId);
        Log.d("NativePOSActivity", "onCall: " + activity.cartItems.get(position).title + " after has a limit of " + ((MerchandiseOption) ((Merchandise) afterQuery.findFirst()).getOptions().get(activity.cartItems.get(position).optionKey)).getTotal());
        // Removal comes after every read of cartItems.get(position); doing it earlier would make
        // those reads see the next entry, or fail at the end of the list.
        activity.cartItems.remove(position);
        activity.cartAdapter.notifyItemRemoved(position);
        // Rebinds the rows from position onward, since each of them moved up one place.
        activity.cartAdapter.notifyItemRangeChanged(position, activity.cartItems.size());
        // A count of exactly one gets the singular wording; any other count, zero included, gets
        // the plural.
        if (activity.getCartItemCount() == 1) {
            activity.cartOrderInfo.setText(activity.getCartItemCount() + " Item in your cart");
            activity.cartFab.setText(activity.getCartItemCount() + " Item");
        } else {
            activity.cartOrderInfo.setText(activity.getCartItemCount() + " Items in your cart");
            activity.cartFab.setText(activity.getCartItemCount() + " Items");
        }
    }
}
