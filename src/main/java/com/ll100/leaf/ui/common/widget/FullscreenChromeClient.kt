/*
 * Swaps a WebView page for its fullscreen view and back. onShowCustomView stores the view and its
 * callback, hides contentView, fills fullscreenContainer with the view and injects a script for
 * the video's end. onHideCustomView undoes each step, tells the WebView through the stored
 * callback, and clears both fields so a new fullscreen request is accepted. The listener hears
 * true or false after each switch.
 */
package com.ll100.leaf.ui.common.widget

import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * Shows a page's fullscreen view (an HTML5 video) in the given container instead of the page: the
 * content view is hidden while the fullscreen view is up, and the listener hears of every switch.
 */
class FullscreenChromeClient(
    private val contentView: View,
    private val fullscreenContainer: ViewGroup,
    private val webView: WebView
) : WebChromeClient() {

    /**
     * Told true after a view is shown and false after it is hidden; a refused second request sends
     * nothing.
     */
    interface FullscreenListener {
        fun onFullscreenChanged(fullscreen: Boolean)
    }

    private var fullscreenListener: FullscreenListener? = null
    private var customView: View? = null
    private var customViewCallback: CustomViewCallback? = null

    fun setFullscreenListener(listener: FullscreenListener) {
        fullscreenListener = listener
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        // Only one fullscreen view at a time; a second request is refused at once.
        if (customView != null) {
            callback.onCustomViewHidden()
            return
        }
        customView = view
        customViewCallback = callback

        contentView.visibility = View.INVISIBLE
        fullscreenContainer.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        fullscreenContainer.visibility = View.VISIBLE

        // The page reports the end of its video through the _VideoEnabledWebView interface, which
        // closes the fullscreen view again.
        webView.loadUrl("javascript:(function(){var v=document.getElementsByTagName('video')[0];" +
            "if(v){v.addEventListener('ended',function(){_VideoEnabledWebView.notifyVideoEnd();});}})()")

        fullscreenListener?.onFullscreenChanged(true)
    }

    override fun onHideCustomView() {
        // With no fullscreen view shown there is nothing to undo, and the listener is not called.
        val view = customView ?: return
        fullscreenContainer.removeView(view)
        fullscreenContainer.visibility = View.GONE
        contentView.visibility = View.VISIBLE

        customViewCallback?.onCustomViewHidden()
        customView = null
        customViewCallback = null

        fullscreenListener?.onFullscreenChanged(false)
    }
}
