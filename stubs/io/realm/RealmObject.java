/*
 * Stand-in for Realm's io.realm.RealmObject, the base of the stored models (see Realm.java).
 * A stored (managed) object knows its store, so deleteFromRealm can remove it.
 */
package io.realm;

public abstract class RealmObject {

    transient Realm.Store realmStore;

    /** Removes this stored object; must run inside a write transaction. */
    public final void deleteFromRealm() {
        if (realmStore == null) {
            throw new IllegalStateException("Object not managed by Realm, so it cannot be removed.");
        }
        realmStore.delete(this);
    }
}
