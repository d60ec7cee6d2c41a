package app.checkin.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sysatia.refoundation.NativePOSActivity;
import com.re_check_in_app_2.R;

import app.participant.sync.Merchandise;

import app.member.u1;
import app.member.y0;

import io.realm.OrderedRealmCollection;

/**
 * Lists merchandise tiles. Tapping a tile hands that item to the listener.
 */
public class ItemPOSAdapter extends u1<Merchandise, RecyclerView.ViewHolder> {

    public ItemClickListener clickListener;

    /**
     * The listener must implement NativePOSActivity.ItemClickHandler. ItemClickListener is empty,
     * and it is cast only at click time.
     */
    public ItemPOSAdapter(y0 realm, OrderedRealmCollection<Merchandise> data, ItemClickListener listener) {
        super(data, true, true);
        this.clickListener = listener;
    }

    public interface ItemClickListener{
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View contactView  = LayoutInflater.from(parent.getContext()).inflate(R.layout.container_itempos, parent, false);

        return new ItemViewHolder(contactView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Merchandise item = g_4.get(position);
        ((ItemViewHolder) holder).bind(item, clickListener);
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public ImageView imageView;
        public View container;
        public h.c.a.t.f_2 imageRequest;
        /**
         * Kept from itemView so that bind can load images without a parent reference.
         */
        public Context context;

        public ItemViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.item_name);
            container = itemView.findViewById(R.id.item_container);
            imageView = (ImageView) itemView.findViewById(R.id.item_image);
            context = itemView.getContext();

            h.c.a.t.a options = h.c.a.t.f_2.b(h.c.a.p.n.k_2.a_4);

            // spinner shown while the image loads
            g.t.a.c_2 circularProgressDrawable = new g.t.a.c_2(context);
            circularProgressDrawable.f.a(new int[]{R.color.colorPrimary, R.color.colorPrimaryDark, R.color.colorAccent});
            circularProgressDrawable.f.a(0);
            circularProgressDrawable.invalidateSelf();
            circularProgressDrawable.f.q = 30.0F;
            circularProgressDrawable.invalidateSelf();
            circularProgressDrawable.a(5.0F);
            circularProgressDrawable.start();

            // Built once per holder and reused for every item this holder shows.
            imageRequest = ((h.c.a.t.f_2) options.a(circularProgressDrawable)).a(R.drawable.no_image);
        }

        public void bind(Merchandise item, ItemClickListener listener){
            String itemName = item.getName();
            String itemImage = item.getImageUrl();
            h.c.a.b.c(context).a(itemImage).a(imageRequest).a(imageView);
            nameView.setText(itemName);

            // Replaced on every bind, so a tap on a recycled tile reports the item bound now, not
            // one from an earlier row.
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // handle clicking the item
                    Log.d("ItemPOSAdapter", "onClick: item name "+item.getName());
                    ((NativePOSActivity.ItemClickHandler) listener).onItemClicked(item);
                }
            });
        }
    }
}
