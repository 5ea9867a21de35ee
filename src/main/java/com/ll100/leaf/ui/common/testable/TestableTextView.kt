/*
 * Applies the TextStyle's size and colour once at creation. After that it reacts to ElapsedTime
 * events by turning a highlight flag on or off, and ignores every other event type.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.ll100.bang_english.R

/**
 * Text view for rendered paper content, drawn at the style's size and colour. While the entry it
 * shows is the one being played (an ElapsedTime event carrying the style's id) its text turns to the
 * warning colour.
 */
open class TestableTextView(context: Context, val props: TextStyle) : AppCompatTextView(context) {
    private var highlight = false

    init {
        textSize = props.size
        setTextColor(props.textColor)
    }

    fun dispatchEvent(event: Testable) {
        if (event !is ElapsedTime) return
        if (event.entryId == props.id) {
            // The flag makes repeated events for the same entry do nothing, so the colour is set
            // only when the state changes; an event for another entry restores the style's colour.
            if (!highlight) {
                highlight = true
                setTextColor(ContextCompat.getColor(context, R.color.warning))
                invalidate()
            }
        } else if (highlight) {
            highlight = false
            setTextColor(props.textColor)
            invalidate()
        }
    }
}
