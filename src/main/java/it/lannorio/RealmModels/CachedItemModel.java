/*
 * One cache entry stored as a Realm row. The string key is the primary key, Data holds the
 * payload, and ts holds the time it was stored, which CacheUtils compares against a maximum age.
 * The accessor methods read and write the public fields directly.
 */
package it.lannorio.RealmModels;

import java.util.Date;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;
import io.realm.it_lannorio_RealmModels_CachedItemModelRealmProxyInterface;

public class CachedItemModel extends RealmObject implements it_lannorio_RealmModels_CachedItemModelRealmProxyInterface {

    @PrimaryKey
    public String key;
    public String Data;
    public Date ts;

    /**
     * When the instance is a Realm proxy, this binds it to its Realm context; a plain instance
     * skips the step.
     */
    public CachedItemModel() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public String realmGet$Data() {
        return Data;
    }

    @Override
    public String realmGet$key() {
        return key;
    }

    @Override
    public Date realmGet$ts() {
        return ts;
    }

    public void realmSet$Data(String value) {
        Data = value;
    }

    public void realmSet$key(String value) {
        key = value;
    }

    public void realmSet$ts(Date value) {
        ts = value;
    }
}
