// Stand-in for the Anko library (org.jetbrains.anko, not served): only the members this app calls.
package org.jetbrains.anko

import android.content.Context

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

fun Context.dip(value: Float): Int = (value * resources.displayMetrics.density).toInt()

fun Context.px2dip(px: Int): Float = px.toFloat() / resources.displayMetrics.density
