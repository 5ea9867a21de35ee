/*
 * Draws its bitmap at the line's top edge, raised by a fixed offset, and ignores the text baseline
 * and paint.
 */
package com.ll100.leaf.ui.common.widget

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.text.style.ImageSpan

internal class CenteredImageSpan(drawable: BitmapDrawable, private val verticalOffset: Float) : ImageSpan(drawable) {
    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float,
                      top: Int, y: Int, bottom: Int, paint: Paint) {
        val b = drawable
        // The save and restore pair keeps this translation from shifting whatever the canvas draws
        // next.
        canvas.save()
        canvas.translate(x, top - verticalOffset)
        b.draw(canvas)
        canvas.restore()
    }
}
