/*
 * Makes a single-line TextView scroll its text endlessly: init sets marquee ellipsizing with no
 * repeat limit, and isFocused always reports true.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

/**
 * A one-line text that scrolls sideways when it is too long, whether or not it has focus.
 */
class MarqueeTextView(context: Context, attrs: AttributeSet) : AppCompatTextView(context, attrs) {

    init {
        setSingleLine()
        ellipsize = TextUtils.TruncateAt.MARQUEE
        // -1 repeats the marquee forever.
        marqueeRepeatLimit = -1
    }

    // A marquee only runs on a focused view.
    override fun isFocused(): Boolean {
        return true
    }
}
