package com.ll100.leaf.ui.common.widget

import android.graphics.drawable.Drawable
import android.text.style.ImageSpan

/**
 * Shows the given drawable in place of the text it spans, at the drawable's own bounds.
 */
class DrawableSpan(drawable: Drawable) : ImageSpan(drawable)
