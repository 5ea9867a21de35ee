package com.ll100.leaf.ui.common.widget

import android.graphics.Point
import android.view.View

/**
 * Shadow metrics are the view's default; only the touch point is replaced by the offset.
 */
class OffsetDragShadowBuilder(private var offsetX: Int, private var offsetY: Int, view: View) : View.DragShadowBuilder(view) {

  override fun onProvideShadowMetrics(point: Point?, point1: Point?) {
    super.onProvideShadowMetrics(point, point1)
    // Place the touch point at the given offset within the shadow
    point1?.set(offsetX, offsetY)
  }
}
