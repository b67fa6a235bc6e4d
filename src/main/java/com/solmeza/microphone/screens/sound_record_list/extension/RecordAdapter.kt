/*
 * Extension functions on SoundRecordingListActivity handle the actions raised by list rows:
 * toggling playback, syncing the delete button and select-all box, and converting a recording to
 * text. Converting runs as a chain: reject overlong recordings, ask for a language, mute the
 * volume, then show an interstitial ad or an offline overlay. When the ad closes, the volume is
 * restored, the file bytes are uploaded for speech to text, and NoteActivity opens with the result
 * while this activity finishes. The steps share state through activity fields such as
 * currentVolume, isInterstitialAdShow and the adMobController's ad listener.
 */
package com.solmeza.microphone.screens.sound_record_list.extension

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout

import com.solmeza.facedetection.controller.DialogController
import com.solmeza.microphone.R
import com.solmeza.microphone.common.EN
import com.solmeza.microphone.common.JP
import com.solmeza.microphone.common.RECORD_CONTENT
import com.solmeza.microphone.common.RECORD_ID
import com.solmeza.microphone.common.VN
import com.solmeza.microphone.common.kLanguageList
import com.solmeza.microphone.common.kRequestAPI
import com.solmeza.microphone.model.RecordFileModel
import com.solmeza.microphone.screens.note.NoteActivity
import com.solmeza.microphone.screens.sound_record_list.SoundRecordingListActivity
import com.solmeza.ocrvision.request.RequestAPIType
import com.google.android.gms.ads.AdListener

import java.io.File

fun SoundRecordingListActivity.adapterPlayListener(
    position: Int,
    soundRecordModel: RecordFileModel
) {
    // Playback is switched off first in both branches, so a new item starts from a stopped player
    // with its path already set.
    mediaRecordController.onPlay(false)
    if (soundRecordModel.isPlaying) {
        playerPosition = position
        mediaRecordController.filePath = soundRecordModel.file_path
        mediaRecordController.onPlay(true)
        // The completion callback clears the row's flag by the position captured at click time and
        // rebinds only that row.
        mediaRecordController.mediaPlayComplete {
            soundRecordAdapter.recordList[position].isPlaying = false
            soundRecordAdapter.notifyItemChanged(position)
        }
    } else {
        mediaRecordController.onPlay(false)
    }
}

/**
 * The two flags work independently, so (true, false) enables delete while unchecking select-all.
 */
fun SoundRecordingListActivity.adapterCheckListener(isCheck: Boolean, isAllCheck: Boolean) {

    if (isCheck) {
        val btnDelete: Button = findViewById(R.id.btn_delete)
        btnDelete.isEnabled = true
    } else if (!isCheck) {
        val btnDelete: Button = findViewById(R.id.btn_delete)
        btnDelete.isEnabled = false
    }

    if (isAllCheck) {
        val chkDeleteAll: CheckBox = findViewById(R.id.chk_delete_All)
        chkDeleteAll.isChecked = true
    } else if (!isAllCheck) {
        val chkDeleteAll: CheckBox = findViewById(R.id.chk_delete_All)
        chkDeleteAll.isChecked = false
    }
}

fun SoundRecordingListActivity.adapterConvertListener(soundRecordModel: RecordFileModel) {
    // An overlong recording ends the flow at the warning dialog, before any language is chosen.
    if (isFileTooLong(soundRecordModel)) return
    showLanguageDialog(soundRecordModel)
}

private fun SoundRecordingListActivity.isFileTooLong(soundRecordModel: RecordFileModel): Boolean {
    if (soundRecordModel.isMoreThan60Seconds()) {
        val msg = getString(R.string.msg_file_duration_too_long)
        val close = getString(R.string.ok)
        DialogController.showDialog(this, msg, close, null)
        return true
    }
    return false
}

private fun SoundRecordingListActivity.showLanguageDialog(soundRecordModel: RecordFileModel) {
    val title = getString(R.string.title_choose_language)
    DialogController.listShow(this, title, kLanguageList) { chooseIdx ->
        handleDialogCallback(chooseIdx, soundRecordModel)
    }
}

private fun SoundRecordingListActivity.handleDialogCallback(chooseIdx: Int, soundRecordModel: RecordFileModel) {
    // The volume is saved before muting so that onAdClosed can restore it with
    // setVolume(currentVolume).
    currentVolume = getCurrentVolume()
    setVolume(0)

    // Index 1 maps to EN and 2 to JP; every other index, including 0, falls to VN.
    val language = when (chooseIdx) {
        1 -> EN
        2 -> JP
        else -> VN
    }

    // When offline, only the overlay is shown and no ad listener is attached, so this path starts
    // no upload.
    if (!isNetworkConnected) {
        findViewById<FrameLayout>(R.id.frame_interstitial_ads).visibility = View.VISIBLE
        isInterstitialAdShow = true
    } else {
        showInterstitialAds()
        // The listener is attached after the first show attempt, so a delayed load is caught by
        // onAdLoaded, which hides the progress frame and shows the ad.
        setInterstitialAdsListener(language, soundRecordModel)
    }
}

private fun SoundRecordingListActivity.showInterstitialAds() {
    adMobController.loadInterstitialAd()
    // If the ad cannot be shown yet, the progress frame stays up until the listener reacts to a
    // load or a failure.
    if (adMobController.showInterstitialAd()) {
        isInterstitialAdShow = true
    } else {
        setProgressVisibility(findViewById(R.id.frame_progress), View.VISIBLE)
    }
}

private fun SoundRecordingListActivity.setInterstitialAdsListener(
    language: String,
    soundRecordModel: RecordFileModel
) {
    adMobController.interstitialAd.adListener = object : AdListener() {
        override fun onAdLoaded() {
            super.onAdLoaded()
            setProgressVisibility(findViewById(R.id.frame_progress), View.GONE)
            adMobController.showInterstitialAd()
            isInterstitialAdShow = true
        }

        override fun onAdFailedToLoad(errorCode: Int) {
            super.onAdFailedToLoad(errorCode)
            // Offline failure shows the overlay instead of uploading.
            if (!isNetworkConnected) {
                isInterstitialAdShow = true
                findViewById<FrameLayout>(R.id.frame_interstitial_ads).visibility = View.VISIBLE
            } else {
                // Online without an ad, the upload goes on as if the ad had been closed.
                onAdClosed()
            }
        }

        override fun onAdClosed() {
            super.onAdClosed()
            // The progress frame stays visible during the upload and is hidden on success in the
            // callback or on failure in sendRecordFileToAPI.
            setProgressVisibility(findViewById(R.id.frame_progress), View.VISIBLE)
            isInterstitialAdShow = false
            setVolume(currentVolume)
            sendRecordFileToAPI(soundRecordModel, language) {
                setProgressVisibility(findViewById(R.id.frame_progress), View.GONE)
                sendDataToNote(soundRecordModel, it)
            }
        }
    }
}

private fun SoundRecordingListActivity.sendDataToNote(
    soundRecordModel: RecordFileModel,
    textResult: String
) {
    val intent = Intent(this, NoteActivity::class.java)
    intent.putExtra(RECORD_ID, soundRecordModel.id)
    intent.putExtra(RECORD_CONTENT, textResult)
    // SINGLE_TOP reuses NoteActivity if it is already on top, and finish removes the list from the
    // back stack.
    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
    startActivity(intent)
    finish()
}

private fun SoundRecordingListActivity.sendRecordFileToAPI(
    record: RecordFileModel,
    language: String,
    apiCallback: (String) -> Unit
) {
    val extraMap = hashMapOf<String, String>().apply { put("language", language) }
    var fileContent: ByteArray? = null
    // From Android Q on, file_path is parsed as a content Uri and read through the
    // ContentResolver; earlier versions read it as a plain file path.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val uri = Uri.parse(record.file_path)
        val inputStream = contentResolver.openInputStream(uri)
        fileContent = inputStream?.use { it.readBytes() }
    } else {
        val inputFile = File(record.file_path)
        fileContent = inputFile.readBytes()
    }

    // A null stream leaves fileContent null, and then no request is sent.
    if (fileContent != null) {
        kRequestAPI.upload(RequestAPIType.SPEECH_TO_TEXT, extraMap, fileContent) {
            if (it.success) {
                apiCallback(it.result.toString())
            } else {
                setProgressVisibility(findViewById(R.id.frame_progress), View.GONE)
                // A failed request always hides the progress frame, but it shows a dialog only
                // when the response carries a message.
                it.message?.let { msg ->
                    val close = getString(R.string.ok)
                    DialogController.showDialog(this, msg, close, null)
                }
            }
        }
    }
}
