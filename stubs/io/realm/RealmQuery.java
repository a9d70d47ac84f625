/*
 * Stand-in for Realm's io.realm.RealmQuery (see Realm.java). Conditions are ANDed; or() joins the
 * group before it with the group after it. A null field matches only equalTo(null). Sorting puts
 * nulls first in ascending order, so last in descending order; ties keep insertion order.
 */
package io.realm;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class RealmQuery<E extends RealmObject> {

    private static final int EQUAL = 0;
    private static final int GREATER = 1;
    private static final int GREATER_OR_EQUAL = 2;

    private final Realm.Store store;
    private final Class<E> clazz;
    /** Groups joined by or(); the conditions inside a group are ANDed. */
    private final List<List<Object[]>> groups = new ArrayList<>();
    private Field sortField;
    private Sort sortOrder;

    RealmQuery(Realm.Store store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
        groups.add(new ArrayList<Object[]>());
    }

    private RealmQuery<E> add(String fieldName, int op, Object value) {
        groups.get(groups.size() - 1).add(new Object[]{Realm.field(clazz, fieldName), op, value});
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, EQUAL, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(fieldName, EQUAL, value);
    }

    public RealmQuery<E> greaterThan(String fieldName, Date value) {
        return add(fieldName, GREATER, value);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, Date value) {
        return add(fieldName, GREATER_OR_EQUAL, value);
    }

    public RealmQuery<E> or() {
        groups.add(new ArrayList<Object[]>());
        return this;
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        this.sortField = Realm.field(clazz, fieldName);
        this.sortOrder = sortOrder;
        return this;
    }

    public E findFirst() {
        List<E> rows = run();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>(store, this, Looper.myLooper());
        // The rows are read once here. Unlike Realm, whose results on a Looper thread update
        // themselves after each commit, these change later only while change listeners are
        // registered on them.
        results.rows = run();
        return results;
    }

    /** The rows arrive later on this thread's looper, then again after each commit. */
    public RealmResults<E> findAllAsync() {
        if (Looper.myLooper() == null) {
            throw new IllegalStateException("Async queries need a Looper thread.");
        }
        RealmResults<E> results = new RealmResults<>(store, this, Looper.myLooper());
        results.scheduleRefresh();
        return results;
    }

    public long count() {
        return run().size();
    }

    /** Runs the query against the store's current rows. */
    @SuppressWarnings("unchecked")
    List<E> run() {
        List<E> rows = new ArrayList<>();
        synchronized (store) {
            for (RealmObject row : store.table(clazz).values()) {
                if (matches(row)) {
                    rows.add((E) row);
                }
            }
        }
        if (sortField != null) {
            Collections.sort(rows, new Comparator<E>() {
                @Override
                public int compare(E a, E b) {
                    int c = compareValues(Realm.fieldValue(a, sortField), Realm.fieldValue(b, sortField));
                    return sortOrder == Sort.DESCENDING ? -c : c;
                }
            });
        }
        return rows;
    }

    private boolean matches(RealmObject row) {
        for (List<Object[]> group : groups) {
            boolean all = true;
            for (Object[] condition : group) {
                Object value = Realm.fieldValue(row, (Field) condition[0]);
                Object wanted = condition[2];
                int op = (Integer) condition[1];
                if (op == EQUAL) {
                    all = value == null ? wanted == null : value.equals(wanted);
                } else {
                    all = value != null && wanted != null
                            && compareValues(value, wanted) >= (op == GREATER ? 1 : 0);
                }
                if (!all) {
                    break;
                }
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return Integer.signum(((Comparable<Object>) a).compareTo(b));
    }
}
