/*
 * Bitmap drawable whose draw paints only the overlay given to setOverlay; while no overlay is set,
 * draw paints nothing.
 */
package com.ll100.leaf.ui.common.testable

import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

class OverlayBitmapDrawable() : BitmapDrawable() {

    private var overlay: Drawable? = null

    fun setOverlay(drawable: Drawable?) {
        this.overlay = drawable
    }

    override fun draw(canvas: Canvas) {
        overlay?.draw(canvas)
    }
}
