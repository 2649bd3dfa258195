/*
 * Stand-in for Realm's RealmObject (io.realm). Realm is served, but it needs native libraries and a
 * bytecode plug-in that don't run on the JVM, so this in-memory replacement keeps the app's objects.
 */
package io.realm;

public abstract class RealmObject {

    transient Realm realm;

    public void deleteFromRealm() {
        if (realm != null) {
            realm.remove(this);
        }
    }
}
