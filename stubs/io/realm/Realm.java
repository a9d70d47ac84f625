/*
 * Stand-in for Realm (io.realm.Realm): Realm's native library cannot load on a JVM. This keeps an
 * in-process object store per configuration name (no file), keyed by each model's @PrimaryKey
 * field and read by reflection, with write transactions (one writer at a time; nested begin on
 * the same thread throws IllegalStateException, as Realm does) and queries (RealmQuery).
 * Objects returned by queries are the stored ("managed") instances; commitTransaction refreshes
 * the live results that have change listeners, on their looper.
 */
package io.realm;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import io.realm.annotations.PrimaryKey;

public class Realm {

    private static final Map<String, Store> stores = new HashMap<>();
    private static Context applicationContext;

    final Store store;

    private Realm(Store store) {
        this.store = store;
    }

    public static synchronized void init(Context context) {
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        if (applicationContext == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        Store store = stores.get(configuration.name);
        if (store == null) {
            store = new Store();
            stores.put(configuration.name, store);
        }
        return new Realm(store);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz);
    }

    public void beginTransaction() {
        if (store.writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        store.writeLock.lock();
    }

    public void commitTransaction() {
        store.checkInTransaction();
        store.writeLock.unlock();
        store.notifyLiveResults();
    }

    /** Ends the transaction; changes already made to stored objects are not rolled back. */
    public void cancelTransaction() {
        // Unlike Realm, whose cancelTransaction discards every change made since beginTransaction.
        store.checkInTransaction();
        store.writeLock.unlock();
    }

    /** Upserts by primary key: an existing row takes the object's values, else a copy is stored. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        store.checkInTransaction();
        if (object.realmStore == store) {
            return object;
        }
        Field key = primaryKey(object.getClass());
        Object id = fieldValue(object, key);
        // A null key throws here; Realm accepts a null value for a String or boxed-number key.
        if (id == null) {
            throw new IllegalArgumentException("Primary key " + key.getName() + " of " + object.getClass().getSimpleName() + " is null.");
        }
        synchronized (store) {
            Map<Object, RealmObject> table = store.table(object.getClass());
            @SuppressWarnings("unchecked")
            E managed = (E) table.get(id);
            if (managed == null) {
                try {
                    managed = (E) object.getClass().getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("Cannot create " + object.getClass().getName(), e);
                }
                managed.realmStore = store;
                table.put(id, managed);
            }
            // Shallow: referenced model objects are kept as the same references, unlike Realm,
            // which copies the whole object graph.
            for (Field field : fields(object.getClass())) {
                try {
                    field.set(managed, field.get(object));
                } catch (IllegalAccessException e) {
                    throw new IllegalArgumentException(e);
                }
            }
            return managed;
        }
    }

    /** An unmanaged copy of a stored object: its fields, apart from the store. */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyFromRealm(E realmObject) {
        if (realmObject.realmStore != store) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
        try {
            E copy = (E) realmObject.getClass().getDeclaredConstructor().newInstance();
            for (Field field : fields(realmObject.getClass())) {
                // Field values are shared, not copied; Realm's copyFromRealm also copies related
                // objects and lists.
                field.set(copy, field.get(realmObject));
            }
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot copy " + realmObject.getClass().getName(), e);
        }
    }

    /** Nothing to release: objects read from this instance stay readable, as callers expect. */
    public void close() {
    }

    // ---- reflection helpers for the store and the queries

    /** The model's own persisted fields (not static or transient), up to RealmObject. */
    static List<Field> fields(Class<?> clazz) {
        List<Field> result = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod)) {
                    field.setAccessible(true);
                    result.add(field);
                }
            }
        }
        return result;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Field '" + name + "' does not exist in " + clazz.getSimpleName() + ".");
    }

    static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        throw new IllegalArgumentException(clazz.getSimpleName() + " has no primary key defined.");
    }

    static Object fieldValue(Object object, Field field) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** One configuration's data: class -> rows by primary key, the writer lock, live results. */
    static final class Store {
        final Map<Class<?>, LinkedHashMap<Object, RealmObject>> tables = new HashMap<>();
        final ReentrantLock writeLock = new ReentrantLock();
        final List<RealmResults<?>> liveResults = new ArrayList<>();

        LinkedHashMap<Object, RealmObject> table(Class<?> clazz) {
            LinkedHashMap<Object, RealmObject> table = tables.get(clazz);
            if (table == null) {
                table = new LinkedHashMap<>();
                tables.put(clazz, table);
            }
            return table;
        }

        void checkInTransaction() {
            if (!writeLock.isHeldByCurrentThread()) {
                throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
            }
        }

        void delete(RealmObject object) {
            checkInTransaction();
            synchronized (this) {
                table(object.getClass()).remove(fieldValue(object, primaryKey(object.getClass())));
            }
            // The fields stay readable after deletion, unlike Realm, where reading a deleted
            // object throws IllegalStateException.
            object.realmStore = null;
        }

        void notifyLiveResults() {
            List<RealmResults<?>> live;
            synchronized (this) {
                live = new ArrayList<>(liveResults);
            }
            for (RealmResults<?> results : live) {
                results.scheduleRefresh();
            }
        }
    }
}
