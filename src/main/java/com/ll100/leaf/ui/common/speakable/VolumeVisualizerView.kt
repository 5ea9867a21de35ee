/*
 * Keeps at most 40 volumes in a queue, dropping the oldest as new ones arrive, and redraws on
 * every change. Bars are aligned to the right, so with fewer than 40 values the empty slots are on
 * the left.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.ll100.bang_english.R
import java.util.LinkedList

/**
 * Draws the latest microphone volumes as a row of bars, newest on the right.
 */
class VolumeVisualizerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val volumes = LinkedList<Double>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.colorPrimary)
    }

    fun addVolume(volume: Double) {
        volumes.add(volume)
        // Adding the 41st value removes the first, so the row moves left by one bar.
        if (volumes.size > MAX_BARS) {
            volumes.removeFirst()
        }
        invalidate()
    }

    fun reset() {
        volumes.clear()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // For example, a width of 400 px gives 10 px slots, and each bar is inset 1 px on each
        // side.
        val barWidth = width.toFloat() / MAX_BARS
        // With 10 volumes the offset is 30, so the first bar is drawn in slot 30.
        val offset = MAX_BARS - volumes.size
        volumes.forEachIndexed { index, volume ->
            // Volumes are in decibels; 100 dB or more fills the whole height.
            val level = (volume / MAX_VOLUME).coerceIn(0.0, 1.0)
            val barHeight = (height * level).toFloat()
            val left = (offset + index) * barWidth
            // Bars are centred vertically and grow from the middle; for example, 50 dB on a 60 px
            // view draws a 30 px bar from 15 to 45.
            canvas.drawRect(left + 1, (height - barHeight) / 2, left + barWidth - 1, (height + barHeight) / 2, paint)
        }
    }

    companion object {
        private const val MAX_BARS = 40
        private const val MAX_VOLUME = 100.0
    }
}
