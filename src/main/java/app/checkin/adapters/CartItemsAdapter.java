/*
 * Shows the cart as rows of description and "x" quantity, each with its own delete button. The
 * adapter reads the caller's list in place and does not watch it. Any change to that list needs a
 * RecyclerView notify call before the rows show it. Delete taps go through DeleteClickListener to
 * the DeleteListener given at construction, carrying the row index.
 */
package app.checkin.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sysatia.refoundation.NativePOSActivity;
import com.re_check_in_app_2.R;

import java.util.List;

public class CartItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * This is the same list object the caller passed in, not a copy. getItemCount and binding read
     * it directly.
     */
    public List<NativePOSActivity.CartItem> items ;
    public DeleteListener listener;

    /**
     * The context argument is not kept. The size is logged here, so items must not be null.
     */
    public CartItemsAdapter(List<NativePOSActivity.CartItem> items,Context context, DeleteListener listener ) {
        this.items = items;
        this.listener = listener;
        Log.d("CartItemsAdapter", "CartItemsAdapter: cartList size "+ items.size());
    }

    /**
     * Told which cart row's delete button was tapped.
     */
    public interface DeleteListener{
        void removeCartItem(int position);
    }
    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View contactView  = LayoutInflater.from(parent.getContext()).inflate(R.layout.container_cart_items, parent, false);

        return new CartItemsViewHolder(contactView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
       // The position is fixed into the click listener at bind time. A button therefore reports
       // its list index only until the rows after a removal are bound again.
       NativePOSActivity.CartItem item = items.get(position);
       CartItemsAdapter.CartItemsViewHolder cartItemsViewHolder = (CartItemsAdapter.CartItemsViewHolder) holder;
       CartItemsAdapter.DeleteListener deleteListener = this.listener;
       cartItemsViewHolder.descriptionView.setText(item.title);
       // For example, a count of 3 shows as "x3".
       cartItemsViewHolder.quantityView.setText("x"+item.count);

       cartItemsViewHolder.deleteButton.setOnClickListener(new DeleteClickListener(cartItemsViewHolder,deleteListener,position));

    }

    public class CartItemsViewHolder extends RecyclerView.ViewHolder {
        public TextView quantityView;
        public TextView descriptionView;
        public Button deleteButton;
        public String tag = "CartItemsViewHolder";

        public CartItemsViewHolder(View itemView) {
            super(itemView);
            Log.d(tag, "CartItemsViewHolder: create called");
            descriptionView = (TextView) itemView.findViewById(R.id.item_description);
            deleteButton = (Button) itemView.findViewById(R.id.delete_item_btn);
            quantityView = (TextView) itemView.findViewById(R.id.item_quantity);
        }


    }
}
