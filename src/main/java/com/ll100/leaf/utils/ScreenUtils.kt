/*
 * Converts between display units using the context's current display metrics.
 */
package com.ll100.leaf.utils

import android.content.Context
import android.util.TypedValue

object ScreenUtils {
    /**
     * Pixels in the current metrics, so the value follows orientation changes.
     */
    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

    /**
     * Rounded to whole pixels, e.g. 12dp on a density-3 screen gives 36.
     */
    fun dpToPx(context: Context, dp: Float): Int =
        (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics) + 0.5f).toInt()

    /**
     * Left unrounded; sp also follows the user's font scale.
     */
    fun spToPx(context: Context, sp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.resources.displayMetrics)

    /**
     * How many columns of itemWidthDp fit across the screen, at least one.
     */
    fun columnCount(context: Context, itemWidthDp: Float): Int =
        Math.max(1, getScreenWidth(context) / Math.max(1, dpToPx(context, itemWidthDp)))
}
