// Stand-in for Realm's interface of the same name (in-memory, for running on the JVM).
package io.realm;

/**
 * Called after a committed transaction changed what it listens to.
 */
public interface RealmChangeListener<T> {
    void onChange(T t);
}
