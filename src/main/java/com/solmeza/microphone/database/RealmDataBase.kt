/*
 * Holds one default Realm, opened on first access to instance and shared with recordFileRealm
 * until release closes it.
 */
package com.solmeza.microphone.database

import io.realm.Realm

class RealmDataBase private constructor() {

    private val realm = Realm.getDefaultInstance()

    var recordFileRealm = RecordFileRealm(realm)

    fun release() {
        realm.close()
    }

    companion object {
        val instance: RealmDataBase by lazy { Holder.instance }
    }

    private object Holder {
        val instance = RealmDataBase()
    }
}
