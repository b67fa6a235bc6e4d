/*
 * Realm-stored entry for one audio recording, holding its path, name, size and duration as strings
 * plus a text field, with two unsaved UI flags. The duration string must be whole milliseconds,
 * because both helper methods parse it with toLong, which throws on any other text.
 */
package com.solmeza.microphone.model

import com.solmeza.microphone.common.formatMilliSecond
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey

/**
 * 録音のファイル情報モデル。
 *
 * @param file_path 録音のファイルパス。
 * @param file_name 録音のファイル名。
 * @param capacity 録音のファイル容量。
 * @param duration 録音のファイル再生時間（ミリ秒）。
 */
open class RecordFileModel : RealmObject {

    /**
     * Each constant's value equals the name of a stored property.
     */
    companion object {

        const val ID = "id"
        const val FILE_PATH = "file_path"
        const val FILE_NAME = "file_name"
        const val CAPACITY = "capacity"
        const val DURATION = "duration"

    }

    /**
     * Sets id to -1 rather than the field default 0, and the second constructor inherits this, so
     * a unique id must be assigned before saving.
     */
    constructor() {
        this.id = -1
        this.file_path = ""
        this.file_name = ""
        this.capacity = ""
        this.duration = ""
        this.text = ""
    }

    constructor(file_path: String, file_name: String,
                capacity: String, duration: String) : this() {
        this.file_path = file_path
        this.file_name = file_name
        this.capacity = capacity
        this.duration = duration
    }

    @PrimaryKey open var id : Int = 0
    open var file_path: String = ""
    open var file_name: String = ""
    open var capacity : String = ""
    /**
     * Integer division makes the 60-second check strict: "61000" gives 61, which counts as more
     * than 60 seconds, while "60999" gives 60, which does not.
     */
    open var duration: String = ""
    open var text = ""

    // UI表示用
    // 再生ボタンが押されたことを判定するフラグ
    @Ignore var isPlaying = false

    // チェックボタンが押されたことを判定するフラグ
    @Ignore var isCheck = false

    /**
     * @return 録音の再生時間文字列（ミリ秒）。
     */
    fun getDurationWithFormat() : String = formatMilliSecond(duration.toLong())

    /**
     * @return 録音の長さは60秒より大きいフラグ。
     */
    fun isMoreThan60Seconds() : Boolean  = (duration.toLong()) / 1000 > 60

    override fun toString(): String {
        return "RecordFileModel(id=$id, file_path='$file_path', file_name='$file_name', capacity='$capacity', duration='$duration', isCheck=$isCheck, isPlaying=$isPlaying)"
    }


}
