/*
 * Stand-in for Realm's io.realm.internal.RealmObjectProxy (see ../Realm.java): implemented by the
 * classes Realm's annotation processor generates. The stand-in generates none, so the models'
 * `instanceof RealmObjectProxy` checks are false.
 */
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
