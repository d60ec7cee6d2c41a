// Stand-in for Realm's interface of the same name (in-memory, for running on the JVM).
package io.realm;

/**
 * Marks a class whose instances can be stored.
 */
public interface RealmModel {
}
