// Stand-in for Realm's enum of the same name (in-memory, for running on the JVM).
package io.realm;

/**
 * Whether string comparisons in a query respect letter case.
 */
public enum Case {
    SENSITIVE,
    INSENSITIVE
}
