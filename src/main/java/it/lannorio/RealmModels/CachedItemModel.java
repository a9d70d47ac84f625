package it.lannorio.RealmModels;

import java.util.Date;

import unnamed.PersistedObject;
import unnamed.ManagedObjectProxy;
import unnamed.CachedItemModelProxy;

/**
 * Cached value row: key, data string and the time it was stored, which drives expiry.
 */
public class CachedItemModel extends PersistedObject implements CachedItemModelProxy {

    public String key;
    public String Data;
    public Date ts;

    public CachedItemModel() {
        // Only a managed proxy subclass gets its context injected; a plain instance skips it.
        if (this instanceof ManagedObjectProxy) {
            ((ManagedObjectProxy) this).injectContext();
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

    public void realmSet$Data(String str) {
        Data = str;
    }

    public void realmSet$key(String str) {
        key = str;
    }

    public void realmSet$ts(Date date) {
        ts = date;
    }
}
