/*
 * Makes the grid measure its full content height by replacing the parent's height spec with an
 * AT_MOST bound, so every row is laid out.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.GridView

/**
 * A grid that is as tall as all its rows, for use inside a scrolling parent; it never scrolls
 * itself.
 */
open class ExpandableGridView(context: Context, attrs: AttributeSet) : GridView(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The largest size a measure spec can carry, so every row is measured and laid out.
        val expandSpec = View.MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, View.MeasureSpec.AT_MOST)
        // Only the height spec is replaced; the width spec is passed through unchanged.
        super.onMeasure(widthMeasureSpec, expandSpec)
    }
}
