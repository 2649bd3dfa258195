/*
 * Stand-in for Realm's RealmResults (io.realm), part of the in-memory replacement: a list of the found
 * objects; sort gives a new sorted list, as Realm 0.89 and later do.
 */
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm realm;
    private final List<E> items;

    RealmResults(Realm realm, List<E> items) {
        this.realm = realm;
        this.items = items;
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> sort(String fieldName) {
        List<E> sorted = new ArrayList<>(items);
        sorted.sort(Comparator.comparing(o -> (Comparable<Object>) RealmQuery.fieldValue(o, fieldName),
                Comparator.nullsFirst(Comparator.naturalOrder())));
        return new RealmResults<>(realm, sorted);
    }

    public boolean deleteAllFromRealm() {
        for (E object : new ArrayList<>(items)) {
            realm.remove(object);
        }
        items.clear();
        return true;
    }
}
