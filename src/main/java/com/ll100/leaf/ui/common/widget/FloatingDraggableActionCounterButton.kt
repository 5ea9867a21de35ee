/*
 * Adds the same drag-and-drop behaviour to a CounterFab, a floating button that shows a count.
 * Every constructor attaches a touch listener and a drag listener. The touch listener stores the
 * down point and calls startDrag when a move lies more than 50 px away. The drag listener makes
 * the button invisible from drag start until drag end. The button itself travels as the drag's
 * local state.
 */
package com.ll100.leaf.ui.common.widget

import android.content.ClipData
import android.content.Context
import android.util.AttributeSet
import android.view.DragEvent
import android.view.MotionEvent
import android.view.View

import com.andremion.counterfab.CounterFab

import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

class FloatingDraggableActionCounterButton : CounterFab {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        var downX = 0f
        var downY = 0f
        // The zero locals are copied into the listener, which then tracks the down point on its
        // own.
        setOnTouchListener(DragTouchListener(this, downX, downY))
        setOnDragListener(DragVisibilityListener(this))
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        var downX = 0f
        var downY = 0f
        setOnTouchListener(DragTouchListener(this, downX, downY))
        setOnDragListener(DragVisibilityListener(this))
    }

    constructor(context: Context) : super(context) {
        var downX = 0f
        var downY = 0f
        setOnTouchListener(DragTouchListener(this, downX, downY))
        setOnDragListener(DragVisibilityListener(this))
    }

    private class DragTouchListener(private val owner: FloatingDraggableActionCounterButton, private var downX: Float, private var downY: Float) : View.OnTouchListener {
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.x
                    downY = event.y
                }

                MotionEvent.ACTION_MOVE -> {
                    val mx = event.x - downX
                    val my = event.y - downY

                    // Starts a drag once the finger moved more than 50 px from the touch point
                    if (sqrt(mx.toDouble().pow(2.0) + my.toDouble().pow(2.0)) > 50) {
                        val data = ClipData.newPlainText("", "")
                        // Coordinates are truncated to Int and then made absolute, so 12.9 gives
                        // 12 and -0.5 gives 0.
                        val shadow = OffsetDragShadowBuilder(abs(event.x.toInt()), abs(event.y.toInt()), this.owner)
                        // Each move event beyond the threshold calls startDrag again; there is no
                        // flag marking a drag in progress.
                        owner.startDrag(data, shadow, owner, 0)
                    }
                }
            }

            // The event is never consumed, so CounterFab's normal click processing still gets it.
            return false
        }
    }

    private class DragVisibilityListener(private val owner: FloatingDraggableActionCounterButton) : View.OnDragListener {
        override fun onDrag(v: View, event: DragEvent): Boolean {
            when (event.action) {
                DragEvent.ACTION_DRAG_STARTED -> owner.setVisibility(View.INVISIBLE)
                DragEvent.ACTION_DRAG_ENDED -> {
                    owner.setVisibility(View.VISIBLE)
                }
            }
            // True for ACTION_DRAG_STARTED keeps this view subscribed to the rest of the drag.
            return true
        }
    }
}
