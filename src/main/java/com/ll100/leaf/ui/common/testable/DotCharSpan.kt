/*
 * Draws a span's text at its normal width and puts a small filled circle under each character.
 * getSize reports the plain text width, so layout reserves exactly the text's own space. draw then
 * walks the characters one by one, adding each measured width to a running offset to find that
 * character's center.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.style.ReplacementSpan
import androidx.core.content.ContextCompat
import com.ll100.bang_english.R

class DotCharSpan(private val env: Context) : ReplacementSpan() {
    /**
     * Set by getSize to the integer width of the span's text; draw does not read it.
     */
    private var measuredWidth: Int = -1
    private var paint: Paint = Paint()
    private val bounds: RectF = RectF()

    init {
        paint.isAntiAlias = true
    }

    // Draws a dot below the middle of every character, then the text itself
    override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        var offset = x
        (start until end).forEach {
            val span = text.subSequence(it, it + 1)
            val width = paint.measureText(span.toString())
            // The offset is advanced before the dot is placed, so offset - width / 2 is the
            // character's center. For example, with x = 0 and widths 10 and 12, the dots land at 5
            // and 16.
            offset += width
            bounds.set(offset, top.toFloat(), offset, bottom.toFloat())

            // Color and style go on this span's own paint, not the paint passed in, so the text
            // drawn afterwards keeps its normal color.
            this.paint.color = ContextCompat.getColor(env, R.color.testable_text_color)
            this.paint.style = Paint.Style.FILL
            // The circle has a radius of 4 pixels and is centered on the line's bottom edge, so
            // its lower half falls below that edge.
            canvas.drawCircle(offset - width / 2, bottom.toFloat(), 4f, this.paint)
        }

        canvas.drawText(text, start, end, x, y.toFloat(), paint)
    }

    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fontMetricsInt: Paint.FontMetricsInt?): Int {
        measuredWidth = paint.measureText(text, start, end).toInt()
        return measuredWidth
    }
}
