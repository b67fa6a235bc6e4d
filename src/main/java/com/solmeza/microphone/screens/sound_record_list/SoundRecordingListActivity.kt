/*
 * Lists the saved recordings, lets the user play, check, convert and delete them, and stops
 * playback when the Broadcast callbacks report a Bluetooth disconnect. onCreate wires everything
 * in a fixed order: ads, the network callback, the Bluetooth receiver, the adapter built from
 * database rows, and then the RecyclerView that needs that adapter. The adapter holds recordList
 * and selectedRecordList, and the delete-all checkbox and delete button read and change both lists
 * directly. Play, check and convert callbacks from the adapter go to extension functions, and the
 * receivers registered in onCreate are released in onDestroy.
 */
package com.solmeza.microphone.screens.sound_record_list

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solmeza.microphone.R
import com.solmeza.microphone.base.BaseActivity
import com.solmeza.microphone.common.Broadcast
import com.solmeza.microphone.common.IBroadcast
import com.solmeza.microphone.controller.AdmobController
import com.solmeza.microphone.controller.MediaRecordController
import com.solmeza.microphone.controller.NetworkController
import com.solmeza.microphone.model.RecordFileModel
import com.solmeza.microphone.screens.sound_record_list.adapter.IRecordAdapter
import com.solmeza.microphone.screens.sound_record_list.adapter.RecordAdapter
import com.solmeza.microphone.screens.sound_record_list.extension.adapterCheckListener
import com.solmeza.microphone.screens.sound_record_list.extension.adapterConvertListener
import com.solmeza.microphone.screens.sound_record_list.extension.adapterPlayListener
import com.solmeza.microphone.screens.sound_record_list.extension.deleteFileWithMediaStore
import com.solmeza.microphone.screens.sound_record_list.extension.deleteRecordFile
import com.google.android.gms.ads.AdView
import com.google.android.material.button.MaterialButton

class SoundRecordingListActivity : BaseActivity(),
    IBroadcast, IRecordAdapter {
    /**
     * Assigned in onCreate before any setup call runs, so reading it earlier throws because it is
     * lateinit.
     */
    internal lateinit var audioManager: AudioManager
    var currentVolume = 0
    /**
     * Playback is stopped through onPlay(false) from both onStop and connectionInterrupted.
     */
    internal var mediaRecordController = MediaRecordController(this)
    internal var isNetworkConnected = false
    /**
     * While true, the back press and the clear icon hide the interstitial frame instead of leaving
     * the screen.
     */
    internal var isInterstitialAdShow = false
    private val networkController = NetworkController(this)
    private val receiver = Broadcast(this)
    internal lateinit var soundRecordAdapter: RecordAdapter
    internal val adMobController = AdmobController(this)
    /**
     * Adapter index of the last played row, which connectionInterrupted reads to reset that row's
     * isPlaying flag.
     */
    internal var playerPosition = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sound_recording_list)
        // Makes the volume keys change the music stream while this screen is in front.
        volumeControlStream = AudioManager.STREAM_MUSIC
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        setupAds()
        setupNetwork()
        setupBroadcast()
        // Must run before setupRecordRecycler, which reads the lateinit soundRecordAdapter and
        // would throw if it were not yet set.
        setupAdapter()
        setupRecordRecycler()
        setupViewsAction()
    }

    override fun onStop() {
        // Stopping in onStop ends playback whenever the screen leaves view, not only when it is
        // destroyed.
        super.onStop()
        //in case need close music player
        mediaRecordController.onPlay(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // This pairs with registerReceiver in setupBroadcast and with networkController.register
        // in setupNetwork, which are both done once in onCreate.
        unregisterReceiver(receiver)
        networkController.unregister()
    }

    override fun onBackPressed() {
        // The first back press dismisses a visible interstitial overlay, and only the next press
        // leaves the screen.
        if (isInterstitialAdShow) {
            val interstitialAdLayout = findViewById<FrameLayout>(R.id.frame_interstitial_ads)
            interstitialAdLayout.visibility = View.GONE
            isInterstitialAdShow = false
            showAutoCloseSnackBar(
                findViewById(R.id.record_list_container),
                getString(R.string.msg_no_internet)
            )
        } else {
            super.onBackPressed()
        }
    }

    private fun setupAds() {
        val adContainer = findViewById<LinearLayout>(R.id.ad_container_sound_list)
        //setup admob controller
        adMobController.setupAdContainer(adContainer)
        val adsView = findViewById<AdView>(R.id.note_list_banner_ads)
        //load banner ads in container
        adMobController.loadAdsMob(adsView)
        //load Interstitial
        adMobController.loadInterstitialAd()
    }

    private fun setupNetwork() {
        networkController.setup()
        // On each change the banner is hidden when offline, or shown and reloaded with a new
        // interstitial when online. View work is posted through runOnUiThread.
        networkController.networkConnectedCallback { isConnected ->
            isNetworkConnected = isConnected
            runOnUiThread {
                if (!isNetworkConnected) {
                    findViewById<AdView>(R.id.note_list_banner_ads).visibility = View.GONE
                } else {
                    findViewById<AdView>(R.id.note_list_banner_ads).visibility = View.VISIBLE
                    findViewById<AdView>(R.id.note_list_banner_ads).loadAd(adRequest)
                    //load Interstitial
                    adMobController.loadInterstitialAd()
                }
            }
        }
        networkController.register()
    }

    private fun setupBroadcast() {
        // Covers a device's ACL link connecting and disconnecting, plus the adapter's on and off
        // state changes.
        val intentFilter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        }
        registerReceiver(receiver, intentFilter)
    }

    private fun setupAdapter() {
        // The rows are copied into a mutable ArrayList because the delete handler later removes
        // entries from the adapter's list.
        val listRecord = realmDb.recordFileRealm.getAllFileWithIdDes()
        val recordArrayList = ArrayList<RecordFileModel>()
        recordArrayList.addAll(listRecord)
        soundRecordAdapter = RecordAdapter(
            recordList = recordArrayList,
            iRecordAdapter = this,
        )
        // The empty label is only hidden here, and the delete handler shows it again once the list
        // empties.
        if (recordArrayList.isNotEmpty()) {
            findViewById<TextView>(R.id.tv_no_record).visibility = View.GONE
        }
    }

    private fun setupRecordRecycler() {
        val recycler = findViewById<RecyclerView>(R.id.recycler_record)
        val linearLayoutManager = LinearLayoutManager(this)
        recycler.apply {
            layoutManager = linearLayoutManager
            setHasFixedSize(true)
            // Keeps up to 20 off-screen rows bound, so scrolling back to them does not rebind.
            setItemViewCacheSize(20)
            adapter = soundRecordAdapter
        }
    }

    private fun setupViewsAction() {
        findViewById<MaterialButton>(R.id.btn_back).setOnClickListener {
            finish()
        }
        findViewById<ImageView>(R.id.img_ads_clear).setOnClickListener {
            val interstitialAdLayout = findViewById<FrameLayout>(R.id.frame_interstitial_ads)
            interstitialAdLayout.visibility = View.GONE
            isInterstitialAdShow = false
            //snack bar need show up
            showAutoCloseSnackBar(
                findViewById(R.id.record_list_container),
                getString(R.string.msg_no_internet)
            )
        }
        findViewById<CheckBox>(R.id.chk_delete_All).setOnClickListener {
            soundRecordAdapter.run {
                // isDeleteAll mirrors the checkbox before allItemCheck applies it to the items.
                isDeleteAll = findViewById<CheckBox>(R.id.chk_delete_All).isChecked
                allItemCheck()
                notifyDataSetChanged()
                // Delete is enabled only when the box is checked and there are rows. For example,
                // checking it with 0 records sets the button to enabled and then at once to
                // disabled.
                if (findViewById<CheckBox>(R.id.chk_delete_All).isChecked) {
                    findViewById<Button>(R.id.btn_delete).isEnabled = true
                    if (recordList.isEmpty()) {
                        findViewById<Button>(R.id.btn_delete).isEnabled = false
                    }
                } else {
                    findViewById<Button>(R.id.btn_delete).isEnabled = false
                }
            }
        }
        findViewById<Button>(R.id.btn_delete).setOnClickListener {
            soundRecordAdapter.run {
                // Does nothing when no row is selected.
                if (selectedRecordList.isNotEmpty()) {
                    // First pass: each file is removed through MediaStore by file_name on API 29
                    // and above, or by file_path below that. Its row is then dropped from the
                    // visible list.
                    for (record in selectedRecordList) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.deleteFileWithMediaStore(
                                this@SoundRecordingListActivity,
                                arrayOf(record.file_name)
                            )
                            Log.i("DeleteFunction", "delete file")
                        } else {
                            deleteRecordFile(record.file_path)
                        }
                        recordList.remove(record)
                    }
                    // Second pass: database rows are deleted separately from the files.
                    for (record in selectedRecordList) {
                        // Each row has its own try, so one failed delete is logged and the
                        // remaining rows are still processed.
                        try {
                            realmDb.recordFileRealm.deleteFile(record)
                            Log.i("DeleteFunction", "delete db")
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // Cleared only after both passes, because both iterate over this list.
                    selectedRecordList.clear()
                    // Restores the empty state and unchecks delete-all when nothing is left.
                    if (recordList.isEmpty()) {
                        findViewById<TextView>(R.id.tv_no_record).visibility = View.VISIBLE
                        findViewById<CheckBox>(R.id.chk_delete_All).isChecked = false
                        findViewById<Button>(R.id.btn_delete).isEnabled = false
                    }
                    notifyDataSetChanged()
                    // Disabled after every delete, because the selection is now empty.
                    findViewById<Button>(R.id.btn_delete).isEnabled = false
                }
            }
        }
    }

    /**
     * Volume change events are ignored on this screen.
     */
    override fun isVolumeChange() {
    }

    /**
     * A device disconnect and the adapter turning off, handled below, both lead to
     * connectionInterrupted. A connect event does nothing.
     */
    override fun isBluetoothDeviceConnected(isConnect: Boolean) {
        if (!isConnect) {
            connectionInterrupted()
        }
    }

    override fun isBluetoothConnected(isConnected: Boolean) {
        if (!isConnected) {
            connectionInterrupted()
        }
    }

    private fun connectionInterrupted() {
        // Stops the player first, then clears the play state of the row that was playing and
        // refreshes that single item.
        mediaRecordController.onPlay(false)
        // the list may be empty or shorter than the last played position
        if (playerPosition in soundRecordAdapter.recordList.indices) {
            soundRecordAdapter.recordList[playerPosition].isPlaying = false
            soundRecordAdapter.notifyItemChanged(playerPosition)
        }
        val msg = getString(R.string.device_lost_connect)
        // The snackbar tells the user that playback stopped because the connection was lost.
        showSnackbar(findViewById<ConstraintLayout>(R.id.record_list_container), msg)
    }

    override fun playListener(
        position: Int,
        soundRecordModel: RecordFileModel
    ) {
        // Adapter callbacks are delegated to extension functions, which work on this activity's
        // internal fields such as playerPosition and mediaRecordController.
        adapterPlayListener(position, soundRecordModel)
    }

    override fun checkListener(isCheck: Boolean, isAllCheck: Boolean) {
        adapterCheckListener(isCheck, isAllCheck)
    }

    override fun convertListener(soundRecordModel: RecordFileModel) {
        adapterConvertListener(soundRecordModel)
    }

}
