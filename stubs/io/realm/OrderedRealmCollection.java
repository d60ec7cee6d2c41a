// Stand-in for Realm's interface of the same name (in-memory, for running on the JVM).
package io.realm;

import java.util.List;

/**
 * An ordered collection of stored values: query results or a list field.
 */
public interface OrderedRealmCollection<E> extends List<E> {
}
