package com.solmeza.microphone

import android.graphics.Bitmap
import android.graphics.Canvas


import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import stubs.SpeechToTextServer

import java.io.File

/**
 * The start: the host grants the permissions, pairs a connected headset, brings a network up and
 * runs the speech-to-text stand-in, then Android launches MainActivity; the screen is written to
 * target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val server = SpeechToTextServer.start(8089)
        val activity = Host.launchReady().get()
        Host.network(true)
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        server.stop()
    }
}
