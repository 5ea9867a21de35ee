/*
 * Caches typefaces loaded from assets by path, shared by the whole process.
 */
package com.ll100.leaf.utils

import android.content.Context
import android.graphics.Typeface

object FontUtils {
    private val cache = HashMap<String, Typeface>()

    /**
     * Loads a font from the app's assets, e.g. "fonts/Noto-Sans-SC-Regular.otf"; each path is read
     * once and then served from the cache.
     */
    @Synchronized
    fun getTypeface(path: String, context: Context): Typeface {
        // getOrPut stores a typeface only after createFromAsset returns, so a path that fails to
        // load is tried again on the next call.
        return cache.getOrPut(path) { Typeface.createFromAsset(context.assets, path) }
    }
}
