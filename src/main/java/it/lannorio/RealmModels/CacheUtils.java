/*
 * Stores string payloads under string keys in a dedicated Realm file and stamps each with its
 * write time. Every public method opens a Realm through getCacheRealm, which waits for global
 * Realm initialization and builds the configuration once. Each method closes that Realm before
 * returning. Reads return detached copies, and the timed lookup also rejects entries older than a
 * given age. If the Realm cannot be opened, reads return null and writes do nothing.
 */
package it.lannorio.RealmModels;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.exceptions.RealmError;

import it.lannorio.globals.Globals;

import java.util.Date;

public class CacheUtils {

    /**
     * Built on first use and then reused; when the schema changes, the cache file is deleted
     * instead of migrated.
     */
    private static RealmConfiguration cacheRealmConfig;

    private static Realm getCacheRealm() {
        Realm cacheRealm = null;
        try {
            Globals g = Globals.getInstance();
            g.waitRealmInitDone();
            if (cacheRealmConfig == null)
                cacheRealmConfig = new RealmConfiguration.Builder()
                        .deleteRealmIfMigrationNeeded()
                        .name("Cache.realm")
                        .build();
            // Errors from waiting or opening are swallowed, so callers receive null.
            cacheRealm = Realm.getInstance(cacheRealmConfig);
        } catch (Exception | RealmError e) {
        }
        return cacheRealm;
    }

    public static CachedItemModel getCachedObject(String key) {
        Realm realm = getCacheRealm();
        if (realm != null) {
            CachedItemModel cachedObject = getCachedObject(realm, key);
            realm.close();
            return cachedObject;
        }
        return null;
    }

    public static void putCachedObject(String key, String data) {
        Realm realm = getCacheRealm();
        if (realm == null)
            return;
        CachedItemModel co = new CachedItemModel();
        co.realmSet$Data(data);
        co.realmSet$ts(new Date());
        co.realmSet$key(key);
        realm.beginTransaction();
        // Because key is the primary key, writing an existing key replaces its data and timestamp
        // instead of adding a row.
        realm.copyToRealmOrUpdate(co);
        realm.commitTransaction();
        realm.close();
    }

    /** An unmanaged copy, so it stays readable after the Realm is closed. */
    private static CachedItemModel getCachedObject(Realm cacheRealm, String key) {
        if (cacheRealm == null)
            return null;
        CachedItemModel cachedObject = cacheRealm.where(CachedItemModel.class).equalTo("key", key).findFirst();
        return (cachedObject != null) ? cacheRealm.copyFromRealm(cachedObject) : null;
    }

    public static CachedItemModel getCachedObject(String key, int timeInSeconds) {
        Realm realm = getCacheRealm();
        if (realm == null)
            return null;
        CachedItemModel cachedObject = CacheUtils.getCachedObject(realm, key);
        realm.close();
        if (cachedObject == null) return null;
        boolean valid = false;
        // With timeInSeconds 60, an entry 59,000 ms old passes and one 60,000 ms old is rejected.
        if ((new Date()).getTime() - cachedObject.realmGet$ts().getTime()
                < (timeInSeconds * 1000L))
            valid = true;
        if (valid)
            return cachedObject;
        return null;
    }

}
