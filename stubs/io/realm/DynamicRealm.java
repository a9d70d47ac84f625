/*
 * Stand-in for Realm's io.realm.DynamicRealm (see Realm.java): what a migration receives; only
 * its schema is used.
 */
package io.realm;

public class DynamicRealm {

    private final RealmSchema schema = new RealmSchema();

    public RealmSchema getSchema() {
        return schema;
    }
}
