/*
 * Shared constants: locale tags, language names, the MP3 channel count, the recording folder name,
 * the MIME type, the volume broadcast action, a request code and extra keys.
 */
package com.solmeza.microphone.common

const val JP = "ja-JP"
const val EN = "en-US"
const val VN = "vi-VN"
val kLanguageList = arrayOf("Vietnamese", "English", "Japanese")
const val MP3_ENCODER_CHANNEL = 1
const val APP_FOLDER: String = "MicroPhone"
const val MIME_TYPE = "text/plain"

const val ACTION_MEDIA_VOLUME_CHANGE = "android.media.VOLUME_CHANGED_ACTION"
const val REQUEST_BLUETOOTH = 1
const val RECORD_ID = "recordId"
const val RECORD_CONTENT = "noteContent"
