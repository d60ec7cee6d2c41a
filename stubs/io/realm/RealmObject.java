// Stand-in for Realm's class of the same name (in-memory, for running on the JVM).
package io.realm;

/**
 * Base class of the models. The stored instances are the ones queries return, so setters called
 * on them inside a transaction change the stored data.
 */
public abstract class RealmObject implements RealmModel {

    /**
     * Calls the listener, on the Looper of the adding thread (directly after the commit on a
     * thread without one), after each committed transaction that changed this object's fields or
     * deleted it.
     */
    public final <E extends RealmModel> void addChangeListener(RealmChangeListener<E> listener) {
        if (!Realm.STORE.isManaged(this)) {
            throw new IllegalArgumentException("Only objects stored in Realm can have change listeners.");
        }
        Realm.STORE.watch(this, listener);
    }

    /** Removes every change listener added to this object. */
    public final void removeAllChangeListeners() {
        Realm.STORE.unwatch(this, null);
    }
}
