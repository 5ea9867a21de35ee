/*
 * Lets horizontal drags reach the children of a SwipeRefreshLayout. The down position is
 * remembered on ACTION_DOWN, and a later move that has drifted sideways past the system touch slop
 * is not intercepted; vertical pulls and every other action go to the normal pull-to-refresh
 * handling.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class CustomSwipeToRefresh(context: Context, attrs: AttributeSet) : SwipeRefreshLayout(context, attrs) {
    private val touchSlop: Int = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * X of the most recent down event, which each move is measured against.
     */
    private var lastDownX: Float = 0.toFloat()

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                val downEvent = MotionEvent.obtain(event)
                lastDownX = downEvent.x
            }
            MotionEvent.ACTION_MOVE -> {
                // Horizontal drags past the touch slop are left to the children
                val shouldConsume = Math.abs(event.x - lastDownX) > touchSlop
                if (shouldConsume) {
                    return false
                }
            }
            else -> {
            }
        }
        // Down events, moves still within the slop and all other actions end up here.
        return super.onInterceptTouchEvent(event)
    }
}
