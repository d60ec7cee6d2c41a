// Stand-in for Realm's class of the same name (in-memory, for running on the JVM).
package io.realm.exceptions;

/**
 * Thrown when copyToRealm is given an object whose primary key value is already stored.
 */
public class RealmPrimaryKeyConstraintException extends RuntimeException {
    public RealmPrimaryKeyConstraintException(String message) {
        super(message);
    }
}
