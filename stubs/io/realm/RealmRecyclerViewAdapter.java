// Stand-in for Realm's class of the same name (io.realm:android-adapters; in-memory, for running on the JVM).
package io.realm;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter over stored objects. With autoUpdate, while it is attached to a
 * RecyclerView it redraws after each committed transaction that changed its results; without
 * updateOnModification only added, removed or reordered objects count as a change.
 */
public abstract class RealmRecyclerViewAdapter<T extends RealmModel, S extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<S> {
    private final boolean hasAutoUpdates;
    private final boolean updateOnModification;
    private final RealmChangeListener<RealmResults<T>> listener;
    private OrderedRealmCollection<T> adapterData;
    private List<T> shownRows = new ArrayList<>();
    private boolean attached;

    public RealmRecyclerViewAdapter(OrderedRealmCollection<T> data, boolean autoUpdate) {
        this(data, autoUpdate, true);
    }

    public RealmRecyclerViewAdapter(OrderedRealmCollection<T> data, boolean autoUpdate,
            boolean updateOnModification) {
        this.adapterData = data;
        this.hasAutoUpdates = autoUpdate;
        this.updateOnModification = updateOnModification;
        this.listener = results -> {
            List<T> rows = new ArrayList<>(results);
            if (this.updateOnModification || !rows.equals(shownRows)) {
                shownRows = rows;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (!attached) {
            attached = true;
            listen(adapterData);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (attached) {
            attached = false;
            stopListening(adapterData);
        }
    }

    @Override
    public int getItemCount() {
        return adapterData == null ? 0 : adapterData.size();
    }

    public T getItem(int index) {
        return adapterData == null ? null : adapterData.get(index);
    }

    public OrderedRealmCollection<T> getData() {
        return adapterData;
    }

    /** Shows other data, e.g. the results of a new query. */
    public void updateData(OrderedRealmCollection<T> data) {
        if (attached) {
            stopListening(adapterData);
            listen(data);
        }
        adapterData = data;
        notifyDataSetChanged();
    }

    private void listen(OrderedRealmCollection<T> data) {
        if (hasAutoUpdates && data instanceof RealmResults) {
            shownRows = new ArrayList<>(data);
            ((RealmResults<T>) data).addChangeListener(listener);
        }
    }

    private void stopListening(OrderedRealmCollection<T> data) {
        if (hasAutoUpdates && data instanceof RealmResults) {
            ((RealmResults<T>) data).removeChangeListener(listener);
        }
    }
}
