/*
 * Captures mono 16-bit microphone audio and plays it straight back through an AudioTrack,
 * optionally also handing every read buffer to an MP3 encoder thread. setup() must run first: it
 * reads the device's output sample rate and buffer size, builds the recorder and player, attaches
 * a Visualizer to the player's session and enables loudness, reverb, echo-cancel and
 * noise-suppression effects. Either start overload then blocks its calling thread in a
 * read-and-play loop until stop(), called from another thread, clears the volatile isRecording
 * flag. Waveform captures and a per-buffer dB estimate go to the context when it implements
 * AudioInterface.
 */
package com.solmeza.microphone.screens.main.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.LoudnessEnhancer
import android.media.audiofx.NoiseSuppressor
import android.media.audiofx.PresetReverb
import android.media.audiofx.Visualizer
import android.net.Uri
import android.os.Build
import android.util.Log

import com.solmeza.microphone.controller.Mp3EncoderThread

import java.io.File

import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sqrt

class Audio(val context: Context) {

    /**
     * Implemented by the owning context to receive waveform bytes and volume readings; when the
     * context does not implement it, delegate is null and both callbacks are skipped.
     */
    interface AudioInterface {
        fun updateVisualizer(bytes: ByteArray?)
        fun handleVoicedB(db: Double)
    }

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private lateinit var visualizer: Visualizer
    private lateinit var audioRecord: AudioRecord
    private lateinit var audioTrackPlayer: AudioTrack

    private lateinit var loudnessEnhancer: LoudnessEnhancer

    private var sampleRate = 0
    private var minBufferSize = 0
    private val kAudioFormatChannelIn = AudioFormat.CHANNEL_IN_MONO
    private val kAudioFormatChannelOut = AudioFormat.CHANNEL_OUT_MONO
    private val kAudioFormatType = AudioFormat.ENCODING_PCM_16BIT

    private val kStreamType = AudioManager.STREAM_MUSIC
    /**
     * Cached by setup(); the start methods start the devices only when both cached states are
     * initialized.
     */
    private var audioRecordState = AudioRecord.STATE_UNINITIALIZED
    private var audioPlayerState = AudioTrack.STATE_UNINITIALIZED

    private val kAudioSourceType = MediaRecorder.AudioSource.VOICE_COMMUNICATION

    /**
     * Volatile because a start loop polls it on one thread while stop() clears it from another.
     */
    @Volatile private var isRecording = false

    private var delegate: AudioInterface? = (context as? AudioInterface)

    private var mp3EncoderThread: Mp3EncoderThread? = null

    fun setup() {
        audioManager.mode = AudioManager.MODE_CURRENT
        audioManager.isSpeakerphoneOn = false

        // A missing property or the string "0" falls back to 44100 Hz.
        sampleRate = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)?.toInt()
            ?.takeIf { it != 0 }
            ?: 44100
        // Used below as the AudioRecord and AudioTrack buffer size in bytes; with the 256 fallback
        // that is 128 16-bit mono samples.
        minBufferSize = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)?.toInt()
            ?.takeIf { it != 0 }
            ?: 256

        Log.d("AudioManager rate", "$sampleRate, $minBufferSize")

        setupAudioRecord()
        setupAudioTrackPlayer()

        // The Visualizer watches the player's session, so it sees what is played back rather than
        // the raw input.
        setupVisualizer(audioTrackPlayer.audioSessionId)

        audioRecordState = audioRecord.state
        audioPlayerState = audioTrackPlayer.state

        enableLoudnessEnhancer(audioTrackPlayer)
        enableAudioEffect(audioTrackPlayer)
    }

    /**
     * Blocks the caller until stop() is called from another thread.
     */
    fun start() {
        if (audioRecordState == AudioRecord.STATE_INITIALIZED
            &&
            audioPlayerState == AudioTrack.STATE_INITIALIZED) {

            audioRecord.startRecording()
            audioTrackPlayer.play()
            visualizer.setEnabled(true)

            isRecording = true
            Log.d("Record", "Recording...")
        }

        // Read buffer holds half as many samples as the frame buffer size
        val tempBufferSize = minBufferSize / 2
        // For example, minBufferSize 256 gives 128 shorts, which is 256 bytes of PCM, filling the
        // record buffer in one read.
        val data = ShortArray(tempBufferSize)

        // When the initialized check fails, isRecording is not set here, so the loop runs only if
        // it was already true.
        while (isRecording) {
            val audioRecordSize = audioRecord.read(data, 0, data.size)

            // Buffers whose RMS falls outside the isAudible window are neither played nor
            // measured, so silence and very loud input are dropped.
            if (!isAudible(data)) continue

            // Negative read results are error codes, so they are logged and never passed to write
            // as a length.
            if (audioRecordSize == AudioRecord.ERROR_BAD_VALUE || audioRecordSize == AudioRecord.ERROR_INVALID_OPERATION) {
                Log.d("AudioRecord", "ERROR_BAD_VALUE")
            } else {
                // Play back what has been recorded
                val writeAudioTrackSize = audioTrackPlayer.write(data, 0, audioRecordSize)
                Log.d("AudioTrack", audioTrackPlayer.bufferSizeInFrames.toString())
                Log.d("AudioRecord", "OK, $audioRecordSize, $writeAudioTrackSize")

                // Volume in dB
                val dB = getdBFromAudioData(data)
                delegate?.handleVoicedB(dB)
            }
        }
    }

    /**
     * The encoder is created once and reused on later calls until stopMp3Encoder's callback clears
     * it, so file and fileUri only take effect when no encoder exists; its buffer size matches the
     * read buffer below.
     */
    fun start(file: File?, fileUri: Uri?) {
        if (mp3EncoderThread == null) {
            mp3EncoderThread = Mp3EncoderThread(
                context,
                file,
                fileUri,
                minBufferSize / 2,
                sampleRate,
                1,
                kAudioFormatType
            )
            mp3EncoderThread!!.start()
        }
        if (audioRecordState == AudioRecord.STATE_INITIALIZED
            &&
            audioPlayerState == AudioTrack.STATE_INITIALIZED) {

            audioRecord.startRecording()
            audioTrackPlayer.play()
            visualizer.setEnabled(true)

            isRecording = true
            Log.d("Record", "Recording...")
        }

        // Read buffer holds half as many samples as the frame buffer size
        val tempBufferSize = minBufferSize / 2
        val data = ShortArray(tempBufferSize)

        while (isRecording) {
            val audioRecordSize = audioRecord.read(data, 0, data.size)

            // put data to buffer
            mp3EncoderThread?.addChangeBuffer(
                Mp3EncoderThread.ChangeBuffer(
                    data
                    , audioRecordSize)
            )

            // The buffer goes to the encoder before this filter, so the recording keeps quiet
            // stretches that live playback drops.
            if (!isAudible(data)) continue

            if (audioRecordSize == AudioRecord.ERROR_BAD_VALUE || audioRecordSize == AudioRecord.ERROR_INVALID_OPERATION) {
                Log.d("AudioRecord", "ERROR_BAD_VALUE")
            } else {
                // Play back what has been recorded
                val writeAudioTrackSize = audioTrackPlayer.write(data, 0, audioRecordSize)
                Log.d("AudioTrack", audioTrackPlayer.bufferSizeInFrames.toString())
                Log.d("AudioRecord", "OK, $audioRecordSize, $writeAudioTrackSize")

                // Volume in dB
                val dB = getdBFromAudioData(data)
                delegate?.handleVoicedB(dB)
            }
        }
    }

    /**
     * Passes only for RMS strictly between 120 and 5600; a buffer of constant amplitude 100 has
     * RMS 100 and is rejected. An empty buffer gives NaN, which fails both comparisons.
     */
    private fun isAudible(data: ShortArray): Boolean {
        val rms = getRootMeanSquared(data)
        return rms > 120 && 5600 > rms
    }

    private fun getRootMeanSquared(data: ShortArray): Double {
        var ms = 0.0
        for (i in data.indices) {
            // Short times Short yields Int in Kotlin; the largest square, 32768 squared, is
            // 1073741824 and fits without overflow.
            ms += (data[i] * data[i]).toDouble()
        }
        ms /= data.size
        return sqrt(ms)
    }

    /**
     * Clearing the flag lets the start loop exit after its current read returns; flush discards
     * any playback still queued.
     */
    fun stop() {
        isRecording = false
        visualizer.setEnabled(false)

        if (audioRecord.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
            audioRecord.stop()
        }

        if (audioTrackPlayer.playState == AudioTrack.PLAYSTATE_PLAYING) {
            audioTrackPlayer.stop()
        }

        audioTrackPlayer.flush()
        System.gc()
    }

    /**
     * The finish callback nulls the field so the next start(file, fileUri) builds a fresh encoder.
     */
    fun stopMp3Encoder() {
        mp3EncoderThread?.stopSafe(object : Mp3EncoderThread.EncodeFinishListener {
            override fun onFinish() {
                mp3EncoderThread = null
            }
        })
    }

    fun release() {
        // Releases only when setup() has created all three objects.
        if (this::visualizer.isInitialized && this::audioRecord.isInitialized && this::audioTrackPlayer.isInitialized) {

            visualizer.release()
            audioRecord.release()
            audioTrackPlayer.release()
        }
    }

    /**
     * LoudnessEnhancer gain is in millibels; setup() must have run or the lateinit access throws.
     */
    fun updateGain(mB: Int) {
        loudnessEnhancer.setTargetGain(mB)
    }

    private fun setupAudioRecord() {
        // Echo cancellation and noise suppression are attached to this recorder's session right
        // after it is built.
        audioRecord = AudioRecord(
            kAudioSourceType,
            sampleRate,
            kAudioFormatChannelIn,
            kAudioFormatType,
            minBufferSize
        )

        enableAcousticEchoCanceler(audioRecord)
        enableNoiseSuppressor(audioRecord)
    }

    private fun setupAudioTrackPlayer() {
        val attributes = AudioAttributes.Builder()
            .apply {
                setUsage(AudioAttributes.USAGE_MEDIA)
                setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            }
            .build()

        val format = AudioFormat.Builder()
            .apply {
                setEncoding(kAudioFormatType)
                setSampleRate(sampleRate)
                setChannelMask(kAudioFormatChannelOut)
            }
            .build()

        // The two branches differ only in the session id argument.
        audioTrackPlayer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            AudioTrack(
                attributes,
                format,
                minBufferSize,
                AudioTrack.MODE_STREAM,
                1
            )
        else
            AudioTrack(
                attributes,
                format,
                minBufferSize,
                AudioTrack.MODE_STREAM,
                AudioManager.AUDIO_SESSION_ID_GENERATE
            )
    }

    private fun setupVisualizer(audioSession: Int) {

        visualizer = Visualizer(audioSession)
        // Waveform captures are 256 bytes each; the flags below enable waveform and disable FFT
        // capture, so onFftDataCapture is not invoked.
        visualizer.setCaptureSize(256)

        visualizer.setDataCaptureListener(object : Visualizer.OnDataCaptureListener {
            override fun onWaveFormDataCapture(visualizer: Visualizer?, waveform: ByteArray?, samplingRate: Int) {
                waveform?.let { delegate?.updateVisualizer(it)}
            }

            override fun onFftDataCapture(visualizer: Visualizer?, fft: ByteArray?, samplingRate: Int) {
                if (fft != null) {
                    Log.d("Record", "Write1: ")
                }
            }
        }, Visualizer.getMaxCaptureRate() / 2, true, false)
    }

    /**
     * Reads only the last sample, not the whole buffer: a sample of 16384 gives 16384 / 65535 ≈
     * 0.25 and 20 · log10(0.25) ≈ -12.04 dB. A zero sample returns 1.0 instead of negative
     * infinity.
     */
    private fun getdBFromAudioData(audioData: ShortArray): Double {
        val p2 = audioData[(audioData.size - 1)].toDouble()
        Log.d("P2", "P2 $p2" )
        if (p2 != 0.0) {
            val s = p2.toInt()
            val v = abs(s) / (2.0.pow(16.0) - 1)
            val result = 20 * log10(v)
            Log.d("Sound", result.toString())
            return result
        }
        return 1.0
    }

    /**
     * Flag 0 changes the music stream volume without showing system UI or playing a sound.
     */
    fun setVolume(index: Int) {
        audioManager.setStreamVolume(kStreamType, index, 0)
    }

    fun getVolume(): Int =
        audioManager.getStreamVolume(kStreamType)

    fun getMaxVolume(): Int =
        audioManager.getStreamMaxVolume(kStreamType)

    private fun enableLoudnessEnhancer(audioTrackPlayer: AudioTrack) {
        // Bound to the player's session and kept in a field so updateGain can change its target
        // later.
        loudnessEnhancer = LoudnessEnhancer(audioTrackPlayer.audioSessionId)
        loudnessEnhancer.setEnabled(true)
    }

    private fun enableAcousticEchoCanceler(audioRecord: AudioRecord) {
        val audioSession = audioRecord.audioSessionId
        // Created only when the device supports it; the effect object is not kept in a field.
        if (AcousticEchoCanceler.isAvailable()) {
            val echo: AcousticEchoCanceler = AcousticEchoCanceler.create(audioSession)
            echo.setEnabled(true)
            Log.d("Echo", "Off")
        }
    }

    private fun enableNoiseSuppressor(audioRecord: AudioRecord) {
        val audioSession = audioRecord.audioSessionId
        if (NoiseSuppressor.isAvailable()) {
            val noise: NoiseSuppressor = NoiseSuppressor.create(audioSession)
            noise.setEnabled(true)
            Log.d("Noise", "Off ${noise.enabled}")
        }
    }

    private fun enableAudioEffect(audioTrackPlayer: AudioTrack) {
        // Attached as an auxiliary effect at full send level 1.0, so the player's output is routed
        // through the small-room reverb.
        val reverb = PresetReverb(0, audioTrackPlayer.audioSessionId)
        reverb.preset = PresetReverb.PRESET_SMALLROOM
        reverb.setEnabled(true)
        audioTrackPlayer.attachAuxEffect(reverb.id)
        audioTrackPlayer.setAuxEffectSendLevel(1.0f)

        Log.d("Audio", "reverb.id ${reverb.id}")
    }
}
