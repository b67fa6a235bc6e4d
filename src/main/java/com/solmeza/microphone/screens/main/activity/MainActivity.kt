/*
 * Main screen that drives live audio through an Audio instance, enabling its controls only while a
 * Bluetooth device is connected, and can record what it plays. Lifecycle, permission and activity
 * results call extension helpers for the paired-device lookup and the A2DP proxy. Once permissions
 * are granted, initApp prepares files, ads, network, sliders and click handlers, then calls
 * audio.setup(). The on radio starts a worker thread that runs recordFunctionStatus; the off radio
 * stops that thread and the MP3 encoder and saves the recording when recording is enabled.
 * Broadcast and settings-observer callbacks update the controls and volume display, and Audio
 * callbacks drive the voice indicator and the waveform.
 */
package com.solmeza.microphone.screens.main.activity

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.solmeza.microphone.R
import com.solmeza.microphone.base.BaseActivity
import com.solmeza.microphone.common.ACTION_MEDIA_VOLUME_CHANGE
import com.solmeza.microphone.common.Broadcast
import com.solmeza.microphone.common.IBroadcast
import com.solmeza.microphone.common.REQUEST_BLUETOOTH
import com.solmeza.microphone.common.createFile
import com.solmeza.microphone.controller.AdmobController
import com.solmeza.microphone.controller.PermissionController
import com.solmeza.microphone.screens.main.audio.Audio
import com.solmeza.microphone.screens.main.extension.checkFile
import com.solmeza.microphone.screens.main.extension.checkFileAvailable
import com.solmeza.microphone.screens.main.extension.findPairedDeviceAndFilter
import com.solmeza.microphone.screens.main.extension.getA2DPProfileProxy
import com.solmeza.microphone.screens.main.extension.requestBluetoothEnable
import com.solmeza.microphone.screens.main.extension.setupAdsMob
import com.solmeza.microphone.screens.main.extension.setupNetworkCallback
import com.solmeza.microphone.screens.main.extension.recordFunctionStatus
import com.solmeza.microphone.screens.main.extension.saveFileToRealm
import com.solmeza.microphone.screens.main.extension.setupSeekVolume
import com.solmeza.microphone.screens.main.extension.setPercentVolume
import com.solmeza.microphone.screens.main.extension.updateVolume
import com.solmeza.microphone.screens.main.observer.SettingsContentObserver
import com.solmeza.microphone.screens.sound_record_list.SoundRecordingListActivity
import com.solmeza.microphone.view.WaveFormView

import java.io.File

/**
 * Acts as the callback target for Audio, the Bluetooth/volume broadcast receiver and the system
 * settings observer.
 */
class MainActivity : BaseActivity(), Audio.AudioInterface, IBroadcast,
    SettingsContentObserver.IVolumeCallBack {

    /**
     * Worker started by startAudio; stopAudio interrupts and clears it only while it is alive, and
     * the on-radio handler reads isAlive so it does not start a second one.
     */
    private var audioThread: Thread? = null
    /**
     * Registered in initDataAndRegisterEvent only when a Bluetooth adapter exists, and
     * unregistered in onDestroy.
     */
    private val receiver: Broadcast = Broadcast(this)
    private val settingsObserver = SettingsContentObserver(Handler(Looper.getMainLooper()), this)
    /**
     * Holds the delayed "show voice indicator" posts from handleVoicedB; stopAudio clears every
     * pending post so the indicator does not come back after a stop.
     */
    private var dBHandler = Handler(Looper.getMainLooper())
    /**
     * Set on the first tap of the on radio and never reset here, so onStop stops audio only after
     * the user has started it at least once.
     */
    private var isRdoClick: Boolean = false
    /**
     * True until the on radio is tapped; the record toggle only changes state while this is true.
     */
    private var isMicOff = true

    val audioDeviceList: ArrayList<BluetoothDevice> = ArrayList()

    var maxVolume = 0
    /**
     * Assigned only when the device has a Bluetooth adapter, which is why onDestroy checks
     * isInitialized before releasing it.
     */
    lateinit var audio: Audio
    var isRecording: Boolean = false
    var isDialogShowing: Boolean = false
    var isViewEnable: Boolean = false
    lateinit var pairedList: Set<BluetoothDevice>
    lateinit var bluetoothAdapter: BluetoothAdapter
    lateinit var adMobController: AdmobController
    /**
     * Cleared on every activity result, whichever request code arrives.
     */
    var isRequestBluetooth: Boolean = false
    var isNetworkConnected = false
    lateinit var networkManager: ConnectivityManager
    lateinit var networkCallback: ConnectivityManager.NetworkCallback
    /**
     * Only one of mediaFileUri and mp3File is filled by createRecordFile, depending on the SDK
     * level.
     */
    var mediaFileUri :Uri? = null
    var mp3File: File? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The screen stays on while this activity is visible, and the hardware volume keys adjust
        // the media stream.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setVolumeControlStream(AudioManager.STREAM_MUSIC)

        // Setup runs before the controls are disabled; initApp runs here only if permissions are
        // already granted, otherwise onRequestPermissionsResult calls it after the grant.
        initDataAndRegisterEvent()
        setViewsEnable(false)
        if (PermissionController.checkAndRequestPermission(this)) {
            initApp()
        }


    }

    override fun onStart() {
        super.onStart()
        // Refreshes the paired devices and the A2DP proxy on every start, but only once
        // permissions are held.
        if (PermissionController.isPermissionsGranted(this)) {
            findPairedDeviceAndFilter()
            getA2DPProfileProxy()
        }
    }

    override fun onRestart() {
        super.onRestart()
        // Pairs with onStop: if the on radio is still checked on return, the stopped audio thread
        // is started again.
        if (findViewById<RadioButton>(R.id.rdo_on).isChecked) {
            startAudio()
        }
    }

    override fun onStop() {
        super.onStop()
        if (isRdoClick) {
            Log.i("Audio Status --->", "Audio Stop")
            stopAudio()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(receiver)
        contentResolver.unregisterContentObserver(settingsObserver)
        // audio is missing without a Bluetooth adapter, and networkManager is missing until
        // initApp has run, so release and unregister happen only when both exist.
        if (this::audio.isInitialized && this::networkManager.isInitialized) {
            audio.release()
            networkManager.unregisterNetworkCallback(networkCallback)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            PermissionController.PERMISSION_REQUEST -> {

                // An empty array means the request ended without an answer, so nothing is
                // initialised.
                if (permissions.isEmpty()) {
                    return
                }

                // The block runs the same device lookup as onStart and then initApp.
                PermissionController.permissionResult(this, permissions, grantResults) {
                    findPairedDeviceAndFilter()
                    getA2DPProfileProxy()
                    initApp()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {

            // isRequestBluetooth is cleared on every result, and the device lookup repeats only on
            // RESULT_OK.
            REQUEST_BLUETOOTH -> {
                if (resultCode == Activity.RESULT_OK) {
                    isRequestBluetooth = false
                    findPairedDeviceAndFilter()
                    getA2DPProfileProxy()
                } else {
                    isRequestBluetooth = false

                }
            }
            else -> isRequestBluetooth = false
        }

    }


    private fun initApp() {

        // audio.setup() runs last, after the file checks, network, sliders and click handlers are
        // in place.
        checkFile()
        checkFileAvailable()
        setupAdContainer(findViewById<LinearLayout>(R.id.ad_container))
        setupAdsMob()
        setupNetworkCallback()
        setupSeekVolume()
        setupSeekGain()
        setViewsEvent()
        audio.setup()
        // Process.setThreadPriority with one argument applies to the calling thread, here the one
        // running initApp.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
    }

    private fun initDataAndRegisterEvent() {

        // getDefaultAdapter returns null when there is no Bluetooth hardware; then audio, the
        // receiver and the observer stay unset.
        when (val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()) {
            null -> {
                // Device doesn't support Bluetooth
            }
            else -> {
                this.bluetoothAdapter = bluetoothAdapter
                audio = Audio(this)

                //Register Broadcast for monitor Bluetooth status and volume change
                val filter = IntentFilter()
                filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
                filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
                filter.addAction(ACTION_MEDIA_VOLUME_CHANGE)
                registerReceiver(receiver, filter)
                // With notifyForDescendants true, any change under system settings, including
                // volume, reaches the observer.
                contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver)

                // The two feature flags are only logged; nothing else here reads them.
                val hasFeatureLowLatency = this.packageManager
                    .hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY)
                val hasFeatureProLatency = this.packageManager
                    .hasSystemFeature(PackageManager.FEATURE_AUDIO_PRO)
                Log.d("AUDIO_FEATURE", "$hasFeatureLowLatency, $hasFeatureProLatency")
            }
        }
    }

    private fun setViewsEvent() {

        findViewById<RadioButton>(R.id.rdo_on).setOnClickListener {
            // A tap while audio already runs starts no second thread and opens no second file.
            if (audioThread?.isAlive == true) return@setOnClickListener
            isMicOff = false
            isRdoClick = true
            // isRecording was chosen earlier with the record image while the mic was off, so the
            // file is created before the audio thread starts.
            if (isRecording) {
                createRecordFile()
            }
            startAudio()
        }

        findViewById<RadioButton>(R.id.rdo_off).setOnClickListener {
            isMicOff = true
            // Order: the worker is stopped first, then the encoder, then the recording is saved
            // only if recording is enabled.
            stopAudio()
            audio.stopMp3Encoder()
            if (isRecording) {
                saveFileToRealm()
            }
        }

        findViewById<ImageButton>(R.id.btn_list).setOnClickListener {
            val intent = Intent(this, SoundRecordingListActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
        }

        findViewById<ImageView>(R.id.imv_record).setOnClickListener {
            // While the mic runs, the recording choice is locked and a snackbar shows one of two
            // messages picked by isRecording.
            if (isMicOff) {
                isRecording = !isRecording
                if (isRecording) {
                    findViewById<ImageView>(R.id.imv_record).setImageResource(R.mipmap.record_on)
                } else {
                    findViewById<ImageView>(R.id.imv_record).setImageResource(R.mipmap.record_off)
                }

            } else {
                if (isRecording) {
                    showAutoCloseSnackBar(
                        findViewById<ConstraintLayout>(R.id.micro_layout),
                        getString(R.string.msg_stop_record)
                    )

                } else {
                    showAutoCloseSnackBar(
                        findViewById<ConstraintLayout>(R.id.micro_layout),
                        getString(R.string.msg_start_record)
                    )


                }
            }
        }
    }

    private fun createRecordFile() {
        if (isRecording) {
            val file =
                createFile(contentResolver)
            // createFile's result is cast by SDK level: for example on API 29 (Q) it must be a Uri
            // and on API 28 a File, otherwise the cast throws.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                mediaFileUri = file as Uri
            else
                mp3File = file as File
        }
    }

    private fun setupSeekGain() {

        with(findViewById<SeekBar>(R.id.seek_gain)) {
            // Gain range 0..3000; the label shows progress*100/3000 with integer division, so 1500
            // shows 50 and 29 shows 0.
            max = 3000
        }


        findViewById<SeekBar>(R.id.seek_gain).setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar?,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    // The raw progress goes to audio.updateGain on every change, whether it came
                    // from the user or from code.
                    audio.updateGain(progress)
                    val percent = (progress * 100 / findViewById<SeekBar>(R.id.seek_gain).max)
                    findViewById<TextView>(R.id.tv_gain_percent).text = percent.toString()
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {}

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                }
            }
        )
    }


    /**
     * Disabling a RadioGroup does not disable its children, so each radio button is set
     * separately.
     */
    fun setViewsEnable(isEnable: Boolean) {
        findViewById<SeekBar>(R.id.seek_volume).isEnabled = isEnable
        findViewById<SeekBar>(R.id.seek_gain).isEnabled = isEnable
        findViewById<RadioGroup>(R.id.toggle).isEnabled = isEnable
        findViewById<RadioButton>(R.id.rdo_on).isEnabled = isEnable
        findViewById<RadioButton>(R.id.rdo_off).isEnabled = isEnable
    }

    private fun startAudio() {

        // A new thread is created on each call and replaces the stored reference; the voice label
        // is shown at once.
        audioThread = Thread {
            recordFunctionStatus()
        }

        audioThread!!.start()
        findViewById<TextView>(R.id.tv_voice).visibility = View.VISIBLE
    }

    private fun stopAudio() {

        // audio.stop() comes before the interrupt; the indicator is hidden 1100 ms later on the UI
        // thread through the view's post.
        audio.stop()
        audioThread?.let {

            if (it.isAlive) {
                audioThread?.interrupt()
                audioThread = null

            }

        }
        dBHandler.removeCallbacksAndMessages(null)
        Handler().postDelayed({

            findViewById<TextView>(R.id.tv_voice).post {
                findViewById<TextView>(R.id.tv_voice).visibility = View.INVISIBLE
            }

        }, 1100)
    }

    override fun handleVoicedB(power: Double) {

        Log.d("dB", power.toString())

        // The range is inclusive: -20.0 hides the indicator, while -40.0 or -3.0 schedules it to
        // show.
        if (power in -30.0..-6.0) {
            if (findViewById<TextView>(R.id.tv_voice).visibility == View.VISIBLE) {
                findViewById<TextView>(R.id.tv_voice).post {
                    findViewById<TextView>(R.id.tv_voice).visibility = View.INVISIBLE
                }
            }
        } else {
            // Each call that finds the label invisible with the on radio checked posts another
            // delayed show, and all of them are queued on dBHandler.
            if (findViewById<TextView>(R.id.tv_voice).visibility == View.INVISIBLE &&
                findViewById<RadioButton>(R.id.rdo_on).isChecked
            ) {

                dBHandler.postDelayed({
                    findViewById<TextView>(R.id.tv_voice).post {
                        findViewById<TextView>(R.id.tv_voice).visibility = View.VISIBLE
                    }

                }, 1000)
            }
        }


    }

    override fun updateVisualizer(bytes: ByteArray?) {
        // A null buffer is dropped and the waveform keeps its last frame.
        if (bytes == null) {
            return
        }
        findViewById<WaveFormView>(R.id.wave_form_view).updateVisualizer(bytes)
    }


    override fun isBluetoothDeviceConnected(isConnect: Boolean) {

        // On connect the controls are enabled and the volume is set to 50 percent on the UI
        // thread; on loss, audio stops, the off radio is checked and a snackbar is shown.
        if (isConnect) {
            setViewsEnable(true)
            runOnUiThread { setPercentVolume(50) }
        } else {
            setViewsEnable(false)
            audio.stop()
            findViewById<RadioButton>(R.id.rdo_off).isChecked = true
            showSnackbar(
                findViewById<ConstraintLayout>(R.id.micro_layout),
                getString(R.string.device_lost_connect)
            )
        }
    }

    override fun isBluetoothConnected(isConnected: Boolean) {
        if (!isConnected) {
            // Only the adapter-off case acts, by asking the user to turn Bluetooth on.
            requestBluetoothEnable()
        }
    }

    override fun isVolumeChange() {
        // Both the volume broadcast here and the settings observer in onVolumeChange lead to the
        // same updateVolume refresh.
        updateVolume()
    }

    override fun onVolumeChange() {
        updateVolume()
    }


}
