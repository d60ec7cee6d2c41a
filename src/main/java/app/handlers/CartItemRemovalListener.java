package app.handlers;

import android.util.Log;

import com.sysatia.refoundation.NativePOSActivity;

import app.checkin.adapters.CartItemsAdapter;
import app.participant.sync.Merchandise;
import app.participant.sync.MerchandiseOption;

import app.member.y0;

import io.realm.RealmQuery;

/**
 * Removes a cart line and, for options with a stock limit, gives its quantity back to the option's
 * total.
 */
public class CartItemRemovalListener implements CartItemsAdapter.DeleteListener{

    public final NativePOSActivity activity;

    public CartItemRemovalListener(NativePOSActivity activity){
        this.activity = activity;
    }

    @Override
    public void removeCartItem(final int position) {
        // position must be a valid index into cartItems; every lookup reads it before the removal
        // at the end.
        RealmQuery beforeQuery = activity.items.g();
        beforeQuery.a("itemId", Integer.valueOf(activity.cartItems.get(position).itemId));
        Log.d("NativePOSActivity", "onCall: " + activity.cartItems.get(position).name + " before has a limit of " + ((MerchandiseOption) ((Merchandise) beforeQuery.c()).getOptions().get(activity.cartItems.get(position).optionIndex)).getTotal());
        RealmQuery limitQuery = activity.items.g();
        limitQuery.a("itemId", Integer.valueOf(activity.cartItems.get(position).itemId));
        // -1 marks an option without a stock limit
        if(((MerchandiseOption) ((Merchandise) limitQuery.c()).getOptions().get(activity.cartItems.get(position).optionIndex)).getTotal()!=-1){
            // Example: a total of 3 and a cart quantity of 2 store a total of 5.
            try (y0 realm = y0.p()) {
                realm.a(new y0.a() {
                    @Override
                    public void a(y0 realm) {
                        RealmQuery optionQuery = activity.items.g();
                        optionQuery.a("itemId", Integer.valueOf(activity.cartItems.get(position).itemId));
                        MerchandiseOption option = (MerchandiseOption) ((Merchandise) optionQuery.c()).getOptions().get(activity.cartItems.get(position).optionIndex);
                        RealmQuery totalQuery = activity.items.g();
                        totalQuery.a("itemId", Integer.valueOf(activity.cartItems.get(position).itemId));
                        // The total is re-read inside the callback so the quantity adds to the
                        // stored value.
                        option.setTotal(((MerchandiseOption) ((Merchandise) totalQuery.c()).getOptions().get(activity.cartItems.get(position).optionIndex)).getTotal() + activity.cartItems.get(position).quantity);
                    }
                });
            }
        }
        RealmQuery afterQuery = activity.items.g();
        afterQuery.a("itemId", Integer.valueOf(activity.cartItems.get(position).itemId));
        Log.d("NativePOSActivity", "onCall: " + activity.cartItems.get(position).name + " after has a limit of " + ((MerchandiseOption) ((Merchandise) afterQuery.c()).getOptions().get(activity.cartItems.get(position).optionIndex)).getTotal());
        // Removal comes after the stock update because position indexes cartItems.
        activity.cartItems.remove(position);
        activity.cartAdapter.notifyItemRemoved(position);
        // Rebinds the rows after position so they pick up their shifted positions.
        activity.cartAdapter.notifyItemRangeChanged(position, activity.cartItems.size());
        // Only a count of exactly 1 uses the singular; 0 reads as "0 Items".
        if (activity.getCartItemCount() == 1) {
            activity.cartOrderInfo.setText(activity.getCartItemCount() + " Item in your cart");
            activity.cartFab.setText(activity.getCartItemCount() + " Item");
        } else {
            activity.cartOrderInfo.setText(activity.getCartItemCount() + " Items in your cart");
            activity.cartFab.setText(activity.getCartItemCount() + " Items");
        }
    }
}
