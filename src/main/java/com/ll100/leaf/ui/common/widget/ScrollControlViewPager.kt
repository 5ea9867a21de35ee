/*
 * A ViewPager whose swiping can be turned off. While paging is disabled, both touch hooks return
 * false without reaching ViewPager, so drags neither change pages nor get taken from child views.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class ScrollControlViewPager constructor(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {
    private var pagingEnabled: Boolean = true

    init {
        this.pagingEnabled = true
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return pagingEnabled && super.onInterceptTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return pagingEnabled && super.onTouchEvent(event)
    }

    /**
     * Takes effect from the next touch event.
     */
    fun setPagingEnabled(pagingEnabled: Boolean) {
        this.pagingEnabled = pagingEnabled
    }
}
