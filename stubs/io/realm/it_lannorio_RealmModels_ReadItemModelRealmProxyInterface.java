/*
 * Stand-in for the accessor interface that Realm's annotation processor generates for
 * it.lannorio.RealmModels.ReadItemModel (see Realm.java); the model implements it on its fields.
 */
package io.realm;

import java.util.Date;

public interface it_lannorio_RealmModels_ReadItemModelRealmProxyInterface {
    String realmGet$url();
    void realmSet$url(String value);
    String realmGet$Category();
    void realmSet$Category(String value);
    String realmGet$Feed();
    void realmSet$Feed(String value);
    String realmGet$Img();
    void realmSet$Img(String value);
    Date realmGet$PubDate();
    void realmSet$PubDate(Date value);
    String realmGet$Title();
    void realmSet$Title(String value);
    Date realmGet$ts();
    void realmSet$ts(Date value);
    Boolean realmGet$isStarred();
    void realmSet$isStarred(Boolean value);
    Date realmGet$lastStarred();
    void realmSet$lastStarred(Date value);
    Boolean realmGet$isReadLater();
    void realmSet$isReadLater(Boolean value);
    Date realmGet$lastReadLater();
    void realmSet$lastReadLater(Date value);
    String realmGet$murl();
    void realmSet$murl(String value);
}
