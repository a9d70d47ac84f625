/*
 * Stand-in for the accessor interface that Realm's annotation processor generates for
 * it.lannorio.RealmModels.CachedItemModel (see Realm.java); the model implements it on its fields.
 */
package io.realm;

import java.util.Date;

public interface it_lannorio_RealmModels_CachedItemModelRealmProxyInterface {
    String realmGet$key();
    void realmSet$key(String value);
    String realmGet$Data();
    void realmSet$Data(String value);
    Date realmGet$ts();
    void realmSet$ts(Date value);
}
