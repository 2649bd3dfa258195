/*
 * Runs a block inside a write transaction on the default Realm, and looks up Realm objects by a
 * field value.
 */
package com.braneto.android.util

import io.realm.Realm
import io.realm.RealmObject

import java.util.UUID

inline fun realmTx(block: ((Realm) -> Unit)) {
    val realm = Realm.getDefaultInstance()
    realm.beginTransaction()
    try {
        block(realm)
        realm.commitTransaction()
    } catch (e: Exception) {
        e.printStackTrace()
        realm.cancelTransaction()
        throw e
    } finally {
        realm.close()
    }
}

private inline fun<reified T: RealmObject> Realm.get(uuid: UUID): T {
    // The UUID is matched by its string form.
    return where(T::class.java).equalTo("uuid", uuid.toString()).findFirst()
}

private inline fun<reified T: RealmObject> Realm.get(primaryKey: String, value: String): T {
    return where(T::class.java).equalTo(primaryKey, value).findFirst()
}
