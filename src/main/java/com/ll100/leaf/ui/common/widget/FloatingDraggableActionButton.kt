/*
 * Makes a material floating action button draggable through the platform drag-and-drop system.
 * Each constructor installs the same two listeners. A touch listener records where the finger went
 * down and starts a drag once a move strays far enough from that point. A drag listener hides the
 * button while a drag runs and shows it again when the drag ends. The button passes itself as the
 * drag's local state.
 */
package com.ll100.leaf.ui.common.widget

import android.content.ClipData
import android.content.Context
import android.util.AttributeSet
import android.view.DragEvent
import android.view.MotionEvent
import android.view.View

import com.google.android.material.floatingactionbutton.FloatingActionButton

import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

class FloatingDraggableActionButton : FloatingActionButton {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        var downX = 0f
        var downY = 0f
        // The downX/downY locals only seed the listener's own Float fields, which are passed by
        // value; from here on the listener keeps its own touch state.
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

    private class DragTouchListener(private val owner: FloatingDraggableActionButton, private var downX: Float, private var downY: Float) : View.OnTouchListener {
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
                        // The shadow builder receives the absolute touch position inside the
                        // button after truncation, so a touch at x = -3.7 becomes -3 and then 3.
                        val shadow = OffsetDragShadowBuilder(abs(event.x.toInt()), abs(event.y.toInt()), this.owner)
                        // A new drag can start on every qualifying move event, because nothing
                        // records that a drag is already running.
                        owner.startDrag(data, shadow, owner, 0)
                    }
                }
            }

            // Returning false leaves the event unconsumed, so the button's own touch handling,
            // including clicks, still runs.
            return false
        }
    }

    private class DragVisibilityListener(private val owner: FloatingDraggableActionButton) : View.OnDragListener {
        override fun onDrag(v: View, event: DragEvent): Boolean {
            when (event.action) {
                DragEvent.ACTION_DRAG_STARTED -> owner.setVisibility(View.INVISIBLE)
                DragEvent.ACTION_DRAG_ENDED -> {
                    owner.setVisibility(View.VISIBLE)
                }
                else -> {
                }
            }
            // Answering true to ACTION_DRAG_STARTED registers this view for the drag's later
            // events.
            return true
        }
    }
}
