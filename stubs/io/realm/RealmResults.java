// Stand-in for Realm's class of the same name (in-memory, for running on the JVM).
package io.realm;

import java.util.AbstractList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

/**
 * The live result of a query: read after the store changed, it runs its query again, so it shows
 * new, changed and deleted objects. It cannot be modified directly.
 */
public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    private final Realm.Store store;
    private final Class<E> type;
    private final List<Predicate<Object>> filters;
    private List<E> rows = Collections.emptyList();
    private long seenVersion = -1;

    RealmResults(Realm.Store store, Class<E> type, List<Predicate<Object>> filters) {
        this.store = store;
        this.type = type;
        this.filters = filters;
    }

    List<E> query() {
        return store.select(type, filters);
    }

    private List<E> rows() {
        store.lock.lock();
        try {
            if (seenVersion != store.version) {
                rows = query();
                seenVersion = store.version;
            }
            return rows;
        } finally {
            store.lock.unlock();
        }
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    public E first() {
        List<E> current = rows();
        if (current.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return current.get(0);
    }

    /** A query over these results, to narrow them further. */
    public RealmQuery<E> where() {
        return new RealmQuery<>(store, type, filters);
    }

    /**
     * Calls the listener, on the Looper of the adding thread (directly after the commit on a
     * thread without one), after each committed transaction that changed these results.
     */
    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        store.watch(this, listener);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        store.unwatch(this, listener);
    }
}
