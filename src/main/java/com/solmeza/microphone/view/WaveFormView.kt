package com.solmeza.microphone.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Draws the visualizer's latest waveform (8-bit unsigned samples centred on 128) across the view's
 * width as a polyline.
 */
class WaveFormView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    @Volatile
    private var bytes: ByteArray? = null
    private var points = FloatArray(0)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(0, 188, 212)
        strokeWidth = 2f
        style = Paint.Style.STROKE
    }

    /**
     * Keeps a copy of the waveform and redraws; may be called off the main thread.
     */
    fun updateVisualizer(bytes: ByteArray) {
        this.bytes = bytes.copyOf()
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bytes = bytes ?: return
        if (bytes.size < 2) return

        // drawLines takes one (x0, y0, x1, y1) segment per pair of neighbouring samples.
        if (points.size != (bytes.size - 1) * 4) points = FloatArray((bytes.size - 1) * 4)
        val stepX = width.toFloat() / (bytes.size - 1)
        val centerY = height / 2f
        for (i in 0 until bytes.size - 1) {
            points[i * 4] = stepX * i
            points[i * 4 + 1] = centerY - sampleOffset(bytes[i]) * centerY / 128
            points[i * 4 + 2] = stepX * (i + 1)
            points[i * 4 + 3] = centerY - sampleOffset(bytes[i + 1]) * centerY / 128
        }
        canvas.drawLines(points, paint)
    }

    /** An unsigned sample's distance from the centre line, -128..127. */
    private fun sampleOffset(sample: Byte): Int = (sample.toInt() and 0xFF) - 128
}
