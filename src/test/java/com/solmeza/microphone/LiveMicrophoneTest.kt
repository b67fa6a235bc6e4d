/*
 * Robolectric tests of the live microphone path and of the recording and encoder controllers. A
 * fake AudioRecord source fills each read with the current level, counts the reads and records
 * which threads made them. The tests can then wait for fresh reads after changing the level, and
 * check that the reader threads end. The first test walks the On/Off switch, the voice indicator,
 * the waveform view and the activity's stop and restart. The second calls MediaRecordController
 * and Mp3Encoder directly and checks the recorder's shadow state and the toast.
 */
package com.solmeza.microphone

import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.Visualizer
import android.os.Looper
import android.view.View
import android.widget.RadioButton
import android.widget.TextView

import com.solmeza.microphone.controller.MediaRecordController
import com.solmeza.microphone.controller.Mp3Encoder
import com.solmeza.microphone.view.WaveFormView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVisualizer
import org.robolectric.util.ReflectionHelpers

import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class LiveMicrophoneTest {
    /**
     * Written by the test thread and read by the fake source on a reader thread, hence volatile.
     * Every sample of a read gets this value.
     */
    @Volatile private var level: Short = 6000
    private val reads = AtomicInteger()
    /**
     * Each thread that has called the fake read. The set is concurrent because reads happen off
     * the test thread.
     */
    private val readers = ConcurrentHashMap.newKeySet<Thread>()

    /** Job 3: On plays audible reads and the dB level drives tv_voice, waveform drawn; Off, onStop and onRestart. */
    @Test
    fun liveMicrophone() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Fills the requested range with level and reports a full read. The 2 ms sleep limits
            // how fast a reader thread can loop.
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                readers.add(Thread.currentThread())
                Thread.sleep(2)
                data.fill(level, offset, offset + size)
                reads.incrementAndGet()
                return size
            }
        })
        val controller = Host.launchReady()
        val activity = controller.get()
        val voice = activity.findViewById<TextView>(R.id.tv_voice)
        activity.findViewById<RadioButton>(R.id.rdo_on).performClick()
        // RMS 6000 is above the audible range: the -21 dB level is not metered.
        awaitReads()
        assertEquals(View.VISIBLE, voice.visibility)
        level = 3000
        // await polls until the indicator hides after the drop to 3000, rather than counting a
        // fixed number of reads.
        await { voice.visibility == View.INVISIBLE }
        // RMS 100 is below it: no show, though -56 dB is outside -30..-6.
        level = 100
        awaitReads()
        // Moves the main looper's clock 1.1 s, so delayed main-thread work posted for the 100
        // level runs before the check.
        idleFor(1100)
        assertEquals(View.INVISIBLE, voice.visibility)
        level = 1000
        awaitReads()
        assertEquals(View.INVISIBLE, voice.visibility)
        idleFor(1000)
        // At level 1000, tv_voice stays hidden right after fresh reads and shows only after
        // another second of looper time, so showing waits on a delay.
        assertEquals(View.VISIBLE, voice.visibility)

        val visualizer = shadowOf(ReflectionHelpers.getField<Visualizer>(activity.audio, "visualizer"))
        visualizer.setSource(object : ShadowVisualizer.VisualizerSource {
            override fun getWaveForm(waveform: ByteArray): Int = 0.also { waveform.fill(-64) }
        })
        visualizer.triggerDataCapture()
        Host.idle()
        val wave = activity.findViewById<WaveFormView>(R.id.wave_form_view)
        val bitmap = Bitmap.createBitmap(wave.width, wave.height, Bitmap.Config.ARGB_8888)
        wave.draw(Canvas(bitmap))
        // Every waveform byte is -64, which is unsigned 192, so WaveFormView's sampleOffset gives
        // 64. The line then lies at centerY - 64 * centerY / 128 = height / 4, and the lit pixels
        // in the middle column must sit within 2 rows of that.
        val rows = (0 until wave.height).filter { bitmap.getPixel(wave.width / 2, it) != 0 }
        assertTrue(rows.isNotEmpty() && rows.all { abs(it - wave.height / 4) <= 2 })

        val track = ReflectionHelpers.getField<AudioTrack>(activity.audio, "audioTrackPlayer")
        activity.findViewById<RadioButton>(R.id.rdo_off).performClick()
        // Turning Off must end every reader thread and stop the AudioTrack player.
        await { readers.none { it.isAlive } }
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.playState)

        activity.findViewById<RadioButton>(R.id.rdo_on).performClick()
        awaitReads()
        // controller.stop runs onStop, which must end the reader threads. The set is cleared
        // afterwards, so the count after restart sees only new threads.
        controller.stop()
        await { readers.none { it.isAlive } }
        readers.clear()
        controller.restart()
        awaitReads()
        Thread.sleep(50)
        // The sleep gives a second reader time to start, if one would. Exactly one live reader
        // shows that restart started the microphone once.
        assertEquals(1, readers.count { it.isAlive })
        controller.stop()
    }

    /** Job 13: MediaRecordController records, pauses, resumes and stops; Mp3Encoder toasts LAME's version. */
    @Test
    fun controllerCalls() {
        val controller = MediaRecordController(Host.app)
        controller.onRecord(true)
        // The recorder field is read only after onRecord(true), when recording has begun.
        val recorder = shadowOf(ReflectionHelpers.getField<MediaRecorder>(controller, "recorder"))
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.audioSource)
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.state)
        controller.pauseRecord()
        controller.resumeRecord()
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.state)
        controller.onRecord(false)
        // A second onRecord(false) on a stopped controller must not throw, and the recorder stays
        // released.
        controller.onRecord(false)
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.state)
        Mp3Encoder().getLibVersion(Host.app)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("3."))
    }

    /**
     * Polls done for up to 5 s, idling the main looper each turn so posted UI updates run. The
     * final assert makes a timeout fail the test.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            Host.idle()
            Thread.sleep(5)
        }
        assertTrue(done())
    }

    private fun awaitReads() {
        // Waits for five reads past the current count, so the level set just before is in the data
        // the app has seen.
        val target = reads.get() + 5
        await { reads.get() >= target }
    }

    /**
     * Advances the looper's fake clock, running messages due within ms without real waiting.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}
