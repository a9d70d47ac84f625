/*
 * Stand-in for Realm's io.realm.OrderedCollectionChangeSet (see Realm.java). The stand-in does
 * not compute fine-grained changes: listeners receive null and reread the whole results.
 */
package io.realm;

public interface OrderedCollectionChangeSet {
}
