/*
 * Stand-in for Realm's io.realm.exceptions.RealmError (see ../Realm.java): an unrecoverable error
 * in the store.
 */
package io.realm.exceptions;

public final class RealmError extends Error {
    public RealmError(String detailMessage) {
        super(detailMessage);
    }
}
