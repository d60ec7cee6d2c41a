// Stand-in for Realm's class of the same name (in-memory, for running on the JVM).
package io.realm;

import java.util.LinkedHashMap;

/**
 * A map field of a model, keyed by strings. Storing an object stores a copy of its dictionaries,
 * with model values copied into the store as well.
 */
public class RealmDictionary<V> extends LinkedHashMap<String, V> {
    public RealmDictionary() {
    }
}
