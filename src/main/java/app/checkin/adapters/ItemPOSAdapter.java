/*
 * Shows merchandise from a live Realm collection as tiles of photo and description. It hands the
 * tapped Merchandise object to the ItemClickListener supplied at construction. The collection
 * auto-updates, so tiles follow Realm changes without notify calls. Each holder builds its Glide
 * options and spinner once and reuses them on every bind.
 */
package app.checkin.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.re_check_in_app_2.R;

import app.participant.sync.Merchandise;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmRecyclerViewAdapter;

public class ItemPOSAdapter extends RealmRecyclerViewAdapter<Merchandise, RecyclerView.ViewHolder> {

    /**
     * Passed to the holder on each bind rather than stored in the holder.
     */
    public ItemClickListener clickListener;

    /**
     * The listener is told about every tile tap.
     */
    public ItemPOSAdapter(Realm realm, OrderedRealmCollection<Merchandise> data, ItemClickListener listener) {
        // Auto-update and refresh-on-modification are both on, so changes to the stored
        // merchandise redraw the affected tiles.
        super(data, true, true);
        this.clickListener = listener;
    }

    public interface ItemClickListener{
        void onItemClick(Merchandise item);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View contactView  = LayoutInflater.from(parent.getContext()).inflate(R.layout.container_itempos, parent, false);

        return new ItemViewHolder(contactView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Merchandise item = getData().get(position);
        ((ItemViewHolder) holder).bind(item, clickListener);
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public ImageView imageView;
        public View container;
        public RequestOptions imageRequest;
        public Context context;

        public ItemViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.item_name);
            container = itemView.findViewById(R.id.item_container);
            imageView = (ImageView) itemView.findViewById(R.id.item_image);
            // The row's context drives Glide and resolves the spinner colours below.
            context = itemView.getContext();

            // ALL caches both the original and the resized image on disk, so a photo fetched once
            // can load again without the network.
            RequestOptions options = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL);

            // spinner shown while the image loads
            CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
            circularProgressDrawable.setColorSchemeColors(new int[]{ContextCompat.getColor(context, R.color.colorPrimary), ContextCompat.getColor(context, R.color.colorPrimaryDark), ContextCompat.getColor(context, R.color.colorAccent)});
            circularProgressDrawable.invalidateSelf();
            circularProgressDrawable.setCenterRadius(30.0F);
            circularProgressDrawable.invalidateSelf();
            circularProgressDrawable.setStrokeWidth(5.0F);
            circularProgressDrawable.start();

            // The spinner shows while loading and no_image shows on failure. With no fallback set,
            // Glide also shows no_image when the photo is null.
            imageRequest = options.placeholder(circularProgressDrawable).error(R.drawable.no_image);
        }

        public void bind(Merchandise item, ItemClickListener listener){
            String itemName = item.getDescription();
            String itemImage = item.getPhoto();
            // Glide replaces any earlier request on this ImageView, so a recycled tile stops
            // loading the previous item's photo once this one is requested.
            Glide.with(context).load(itemImage).apply(imageRequest).into(imageView);
            nameView.setText(itemName);

            // The listener is replaced on every bind, so a tap always reports the item this tile
            // currently shows.
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // handle clicking the item
                    Log.d("ItemPOSAdapter", "onClick: item name "+item.getDescription());
                    // The whole Merchandise object is passed, not its position.
                    listener.onItemClick(item);
                }
            });
        }
    }
}
