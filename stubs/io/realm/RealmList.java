// Stand-in for Realm's class of the same name (in-memory, for running on the JVM).
package io.realm;

import java.util.ArrayList;

/**
 * A list field of a model. Storing an object stores a copy of its lists, so the list given to
 * copyToRealm can be cleared and reused afterwards.
 */
public class RealmList<E> extends ArrayList<E> implements OrderedRealmCollection<E> {
    public RealmList() {
    }
}
