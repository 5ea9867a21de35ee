/*
 * Draws a piece of text with a smaller ruby annotation above it, centring the narrower of the two
 * over the wider one. getSize sets the ruby paint to half the text size, then measures both
 * strings and caches the widths. draw relies on those cached widths, so getSize must run first.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.ReplacementSpan
import androidx.core.content.ContextCompat
import com.ll100.bang_english.R

class RubyTextSpan(env: Context, private val ruby: String, private val textView: TestableTextView) : ReplacementSpan() {

    private var rubyWidth: Int = 0
    private var textWidth: Int = 0
    private var rubyPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = ContextCompat.getColor(env, R.color.text_body_color)
        isAntiAlias = true
    }
    override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        rubyPaint.textSize = paint.textSize / 2

        // Example: with a 40px ruby and 30px text, the text is shifted right by 5px. The ruby
        // baseline always sits at top + 5.
        if (rubyWidth > textWidth) {
            canvas.drawText(ruby, x, (top + 5).toFloat(), rubyPaint)
            canvas.drawText(text, start, end, (rubyWidth - textWidth)/2 + x, y.toFloat(), paint)
        } else {
            canvas.drawText(ruby, (textWidth - rubyWidth)/2 + x, (top + 5).toFloat(), rubyPaint)
            canvas.drawText(text, start, end, x, y.toFloat(), paint)
        }
        textView.invalidate()
    }

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        rubyPaint.textSize = paint.textSize / 2
        rubyWidth = rubyPaint.measureText(ruby).toInt()
        textWidth = paint.measureText(text, start, end).toInt()
        // The span takes the width of the wider of the two strings.
        return if (rubyWidth > textWidth) rubyWidth else textWidth
    }
}
