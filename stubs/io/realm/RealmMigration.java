/*
 * Stand-in for Realm's io.realm.RealmMigration (see Realm.java). The in-process store has no old
 * file to upgrade, so the stand-in never calls it.
 */
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
