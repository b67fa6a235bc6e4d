package com.solmeza.microphone.database

import io.realm.Case
import io.realm.Realm
import io.realm.RealmModel
import io.realm.RealmResults

/**
 * Every query wraps itself in a begin/commit pair on the shared realm. Calling one while a
 * transaction is already open fails, because Realm does not nest transactions. Results stay tied
 * to this realm.
 */
open class BaseRealm(val realm: Realm) {
    /**
     * get all object
     * @param className
     * @return - list object
     */
    fun <T : RealmModel?> findAll(className: Class<T>): RealmResults<T> {
        realm.beginTransaction()
        val results = realm.where(className).findAll()
        realm.commitTransaction()
        return results
    }

    /**
     * Find object by id
     * @param className
     * @param id
     * @return - object with same id, or null
     */
    fun <T : RealmModel?> findById(className: Class<T>, id: Int): T? {
        realm.beginTransaction()
        // Returns null when no row has this id.
        val result = realm.where(className).equalTo("id", id).findFirst()
        realm.commitTransaction()
        return result
    }

    /**
     * Find by name
     * @param className
     * @param dbName
     * @param name
     * @return - objects whose field contains the name, ignoring case
     */
    fun <T : RealmModel?> findByName(
        className: Class<T>,
        dbName: String,
        name: String
    ): RealmResults<T> {
        realm.beginTransaction()
        val results = realm.where(className).contains(dbName, name, Case.INSENSITIVE).findAll()
        realm.commitTransaction()
        return results
    }
}
