/*
 * Stand-in for the accessor interface that Realm's annotation processor generates for
 * it.lannorio.RealmModels.NotifiedItemModel (see Realm.java); the model implements it on its fields.
 */
package io.realm;

import java.util.Date;

public interface it_lannorio_RealmModels_NotifiedItemModelRealmProxyInterface {
    String realmGet$url();
    void realmSet$url(String value);
    Date realmGet$PubDate();
    void realmSet$PubDate(Date value);
    Date realmGet$ts();
    void realmSet$ts(Date value);
}
