/*
 * Wraps a WebView built from the given context; stop pauses that same engine instead of releasing
 * it.
 */
package com.ll100.leaf.account2.loader

import android.content.Context
import android.webkit.WebView

/**
 * Holds the web engine that sounds a page's web content. A test paper's presenter keeps it next to
 * its AudioPlayer so only one of them is heard: starting the player stops the loader, and the
 * callback set here is what the loader uses to pause the player when it starts sounding itself.
 */
class Loader(context: Context) {
    val engine = WebView(context)
    /**
     * Only one callback is held; setting it again replaces the earlier one.
     */
    private var onStopCallback: (() -> Unit)? = null

    fun setOnStopCallback(callback: () -> Unit) {
        onStopCallback = callback
    }

    /**
     * Silences the engine; it can be resumed, unlike after engine.destroy().
     */
    fun stop() {
        engine.onPause()
    }
}
