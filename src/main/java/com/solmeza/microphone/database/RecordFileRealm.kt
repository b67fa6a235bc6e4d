/*
 * Performs record-file writes on the shared Realm, each in its own transaction, while reads go
 * through BaseRealm's finders.
 */
package com.solmeza.microphone.database

import com.solmeza.microphone.model.RecordFileModel
import io.realm.RealmResults
import io.realm.Sort
import io.realm.Realm

class RecordFileRealm(realm: Realm) : BaseRealm(realm) {

    fun insertFile(fileModel: RecordFileModel) {
        realm.executeTransaction { realm ->
            // increase file id
            val maxId = realm.where(RecordFileModel::class.java).max("id")
            // The new id is the current maximum plus one, so ids 1 and 4 give 5, and an empty
            // table gives 1. Any id already set on fileModel is overwritten.
            fileModel.id = maxId?.let { it.toInt() + 1 } ?: 1
            realm.insertOrUpdate(fileModel)
        }
    }

    fun updateFile(fileModel: RecordFileModel) {
        realm.executeTransaction { realm ->
            realm.copyToRealmOrUpdate(fileModel)
        }
    }

    /**
     * Removes every stored row whose file_name matches, not only the row with this id.
     */
    fun deleteFile(fileModel: RecordFileModel) {
        realm.executeTransaction { realm ->
            realm.where(fileModel.javaClass).equalTo("file_name", fileModel.file_name).findAll()
                .deleteAllFromRealm()
        }
    }

    fun getAllFileWithIdDes(): RealmResults<RecordFileModel> {
        // Higher ids come from later inserts, so this lists the newest first.
        return findAll(RecordFileModel::class.java).sort("id", Sort.DESCENDING)
    }

    fun getFileById(id: Int): RecordFileModel? {
        return findById(RecordFileModel::class.java, id)
    }

}
