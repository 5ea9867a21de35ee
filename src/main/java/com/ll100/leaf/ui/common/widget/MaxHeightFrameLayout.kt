/*
 * A FrameLayout that caps the height given to its children at a fraction of the screen height,
 * where the fraction is read from XML.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import com.ll100.bang_english.R

import com.ll100.leaf.utils.ScreenUtils

class MaxHeightFrameLayout : FrameLayout {
    // Negative when no limit is set
    private var maxHeight = -1f
    /**
     * Defaults to 0.4. Only the attribute constructor turns the ratio into a limit, so a view
     * built from a context alone has no height cap.
     */
    private var maxHeightRatio = 0.4f

    constructor(context: Context): super(context)

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
        attrs?.apply {
            context.obtainStyledAttributes(attrs, R.styleable.MaxHeightFrameLayout).also { attributes ->
                maxHeightRatio = attributes.getFloat(R.styleable.MaxHeightFrameLayout_maxHeightRatio, 0.4f)
                maxHeight = maxHeightRatio * ScreenUtils.getScreenHeight(context)
                attributes.recycle()
            }
        }
    }

    /**
     * Keeps the parent's measure mode and can only shrink the size. With a 2000 px screen and a
     * ratio of 0.4, an 1800 px spec becomes 800 px. A spec already at or under the cap, such as
     * the size 0 that often comes with UNSPECIFIED, passes unchanged.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val mode = View.MeasureSpec.getMode(heightMeasureSpec)
        val size = View.MeasureSpec.getSize(heightMeasureSpec)

        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(
            if (maxHeight < 0 || size <= maxHeight) size else maxHeight.toInt(), mode)
        )
    }
}
