/*
 * Stand-in for Realm's io.realm.RealmResults (see Realm.java): the rows of a query. While it has
 * change listeners it is live: after each commit on its store it reruns the query on its looper,
 * replaces its rows and calls the listeners still registered at that time. Iterating it while
 * deleting objects is safe: the rows change only on a refresh.
 */
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm.Store store;
    private final RealmQuery<E> query;
    private final Looper looper;
    private final List<OrderedRealmCollectionChangeListener<RealmResults<E>>> listeners = new ArrayList<>();
    volatile List<E> rows = Collections.emptyList();

    RealmResults(Realm.Store store, RealmQuery<E> query, Looper looper) {
        this.store = store;
        this.query = query;
        this.looper = looper;
    }

    @Override
    public E get(int location) {
        return rows.get(location);
    }

    @Override
    public int size() {
        return rows.size();
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        if (looper == null) {
            throw new IllegalStateException("Change listeners need a Looper thread.");
        }
        listeners.add(listener);
        synchronized (store) {
            if (!store.liveResults.contains(this)) {
                store.liveResults.add(this);
            }
        }
    }

    public void removeChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        // A null listener is ignored here; Realm throws IllegalArgumentException.
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            synchronized (store) {
                store.liveResults.remove(this);
            }
        }
    }

    public void removeAllChangeListeners() {
        listeners.clear();
        synchronized (store) {
            store.liveResults.remove(this);
        }
    }

    /** Reruns the query later on this results' looper and tells the listeners. */
    void scheduleRefresh() {
        new Handler(looper).post(new Runnable() {
            @Override
            public void run() {
                rows = query.run();
                for (OrderedRealmCollectionChangeListener<RealmResults<E>> listener : new ArrayList<>(listeners)) {
                    if (listeners.contains(listener)) {
                        listener.onChange(RealmResults.this, null);
                    }
                }
            }
        });
    }
}
