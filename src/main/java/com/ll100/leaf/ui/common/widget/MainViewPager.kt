/*
 * A ViewPager whose pages change only through code. Every setCurrentItem call jumps without
 * animation, and touches are neither intercepted nor handled, so the user cannot swipe.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

class MainViewPager: ViewPager {
    constructor(context: Context): super(context) {}
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    // Page changes are never animated
    override fun setCurrentItem(item: Int, smoothScroll: Boolean) {
        super.setCurrentItem(item, false)
    }

    override fun setCurrentItem(item: Int) {
        super.setCurrentItem(item, false)
    }

    // Swiping between pages is disabled
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return false
    }

    /**
     * Declining interception leaves every touch to the current page's children.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return false
    }
}
