/*
 * Stand-in for Realm (io.realm): Realm needs native libraries and a bytecode plug-in that don't run on
 * the JVM. This replacement keeps the objects in memory, shared by every instance of the default
 * configuration (a configuration in another folder starts an empty store): createObject stores a new object, queries read its fields, and writes run inside
 * transactions that one thread at a time holds, as Realm's write lock does.
 */
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class Realm {

    private static RealmConfiguration defaultConfiguration;
    private static final List<RealmObject> objects = new ArrayList<>();
    private static final ReentrantLock writeLock = new ReentrantLock();
    /** The stored objects when the outermost transaction began, for cancelTransaction. */
    private static List<RealmObject> beforeTransaction;

    private Realm() {
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        // A configuration in another folder is another file: its store starts empty.
        if (defaultConfiguration == null || !defaultConfiguration.dir.equals(configuration.dir)) {
            synchronized (objects) {
                objects.clear();
            }
        }
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new NullPointerException("No default RealmConfiguration was found.");
        }
        return new Realm();
    }

    public void beginTransaction() {
        writeLock.lock();
        if (writeLock.getHoldCount() == 1) {
            synchronized (objects) {
                beforeTransaction = new ArrayList<>(objects);
            }
        }
    }

    public void commitTransaction() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
        writeLock.unlock();
    }

    /**
     * Ends the transaction without committing: the objects it created or deleted are taken back. This
     * stand-in keeps no copy of fields, so values set on objects that were stored before stay.
     */
    public void cancelTransaction() {
        if (writeLock.getHoldCount() == 1) {
            synchronized (objects) {
                objects.clear();
                objects.addAll(beforeTransaction);
            }
        }
        commitTransaction();
    }

    public void close() {
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkInTransaction();
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            object.realm = this;
            synchronized (objects) {
                objects.add(object);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Can't create " + clazz.getName(), e);
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        List<E> all = new ArrayList<>();
        synchronized (objects) {
            for (RealmObject object : objects) {
                if (object.getClass() == clazz) {
                    all.add(clazz.cast(object));
                }
            }
        }
        return new RealmQuery<>(this, all);
    }

    void remove(RealmObject object) {
        checkInTransaction();
        synchronized (objects) {
            objects.remove(object);
        }
        object.realm = null;
    }

    private void checkInTransaction() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }
}
