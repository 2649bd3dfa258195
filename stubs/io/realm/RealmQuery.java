/*
 * Stand-in for Realm's RealmQuery (io.realm), part of the in-memory replacement: equalTo and notEqualTo
 * compare a field's value; conditions are joined by AND unless or() stands between them, and
 * beginGroup/endGroup nest them.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Filters the objects that where() collected at call time, reading each field by reflection up the
 * class chain; groups form a stack whose first entry is the whole query, and endGroup turns the
 * innermost group into one condition of the group around it. findAll returns a fixed snapshot,
 * unlike Realm, whose results are live and follow later writes.
 */
public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final List<E> source;
    private final ArrayList<Group> groups = new ArrayList<>();

    /** A group's conditions, as terms that are OR-ed, each term a list of AND-ed conditions. */
    private class Group {
        final List<List<Predicate<E>>> terms = new ArrayList<>();

        Group() {
            terms.add(new ArrayList<>());
        }

        boolean test(E object) {
            for (List<Predicate<E>> term : terms) {
                if (term.stream().allMatch(p -> p.test(object))) {
                    return true;
                }
            }
            return false;
        }
    }

    RealmQuery(Realm realm, List<E> source) {
        this.realm = realm;
        this.source = source;
        groups.add(new Group());
    }

    public RealmQuery<E> equalTo(String fieldName, Object value) {
        return add(object -> Objects.equals(fieldValue(object, fieldName), value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Object value) {
        return add(object -> !Objects.equals(fieldValue(object, fieldName), value));
    }

    public RealmQuery<E> or() {
        current().terms.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> beginGroup() {
        groups.add(new Group());
        return this;
    }

    public RealmQuery<E> endGroup() {
        Group group = groups.remove(groups.size() - 1);
        return add(group::test);
    }

    public RealmResults<E> findAll() {
        Group all = groups.get(0);
        List<E> found = new ArrayList<>();
        for (E object : source) {
            if (all.test(object)) {
                found.add(object);
            }
        }
        return new RealmResults<>(realm, found);
    }

    public E findFirst() {
        RealmResults<E> found = findAll();
        return found.isEmpty() ? null : found.get(0);
    }

    private Group current() {
        return groups.get(groups.size() - 1);
    }

    private RealmQuery<E> add(Predicate<E> condition) {
        List<List<Predicate<E>>> terms = current().terms;
        terms.get(terms.size() - 1).add(condition);
        return this;
    }

    static Object fieldValue(Object object, String fieldName) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("Field '" + fieldName + "' does not exist.");
    }
}
