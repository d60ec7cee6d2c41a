/*
 * Handles the click on one cart row's delete button by passing the index captured when the row was
 * bound to the DeleteListener. The holder is used only for its log tag.
 */
package app.checkin.adapters;

import android.util.Log;
import android.view.View;

public class DeleteClickListener implements View.OnClickListener{

    public final CartItemsAdapter.CartItemsViewHolder holder;
    public final int position;
    public final CartItemsAdapter.DeleteListener listener;

    public DeleteClickListener(CartItemsAdapter.CartItemsViewHolder holder, CartItemsAdapter.DeleteListener listener, int position) {
        this.listener = listener;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        Log.d(holder.tag,"onClick: delete item called");
        listener.removeCartItem(position);
    }
}
