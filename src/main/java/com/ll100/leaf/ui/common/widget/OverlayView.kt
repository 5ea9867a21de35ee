/*
 * A frame with a translucent tinted background that starts hidden, is brought to the front, and is
 * toggled between visible and gone by setOverlayShown.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout

class OverlayView(context: Context) : FrameLayout(context) {

  init {
    setBackgroundColor(Color.parseColor("#1FFFFF00"))

    clearFocus()

    visibility = GONE

    bringToFront()
  }

  fun setOverlayShown(shown: Boolean) {
    visibility = if (shown) VISIBLE else GONE
  }
}
