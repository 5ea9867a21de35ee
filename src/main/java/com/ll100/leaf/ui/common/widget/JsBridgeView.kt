/*
 * Hosts an RxBridgeWebView inflated from a layout and exposes a JSON message bridge to page
 * scripts. Outgoing calls serialize a map with GsonUtils and hand it to the web view, either
 * fire-and-forget through sendEvent or through callJs, which returns an Observable of the reply.
 * Incoming messages go through registerHandler, which answers the page with an empty JSON object.
 * Page loads are also returned as Observables, and loadWithTimeout limits the wait to ten seconds.
 * The FrameLayout constructor also sets up fullscreen handling that toggles window flags.
 */
package com.ll100.leaf.ui.common.widget

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.RelativeLayout

import com.ll100.bang_english.R

import com.ll100.leaf.utils.GsonUtils

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

import kotterknife.bindView

import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class JsBridgeView : RelativeLayout {
    /**
     * Resolved lazily by id, so it can be used only after inflateLayout has added the layout to
     * this view.
     */
    val webView: RxBridgeWebView by bindView(R.id.js_bridge_view_webview)
    lateinit var prepare: () -> Unit

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.inflateLayout(this.context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        this.inflateLayout(this.context)
    }

    constructor(context: Context) : super(context) {
        this.inflateLayout(this.context)
    }

    constructor(context: Context, frameLayout: FrameLayout) : super(context) {
        this.inflateLayout(this.context)
        this.initWebChromeClient(context, frameLayout)
    }

    fun initWebChromeClient(context: Context, frameLayout: FrameLayout) {
        val fullscreenChromeClient = FullscreenChromeClient(this, frameLayout, webView)
        // The context must be an Activity; any other context makes this cast throw
        // ClassCastException.
        val window = (context as Activity).window
        fullscreenChromeClient.setFullscreenListener(FullscreenToggle(window))
        webView.webChromeClient = fullscreenChromeClient
    }

    private fun inflateLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.js_bridge_view, this)
    }

    /**
     * The colour is applied to the web view, not to this layout.
     */
    override fun setBackgroundColor(color: Int) {
        this.webView.setBackgroundColor(color)
    }

    fun loadUrl2(url: String): Observable<String> {
        return webView.loadPageAsync(url)
    }

    fun sendEvent(name: String, data: Map<String, Any>) {
        val json = GsonUtils.toJson(data)
        this.webView.callHandler(name, json)
    }

    fun callJs(name: String, data: Map<String, Any?>): Observable<String> {
        val json = GsonUtils.toJson(data)
        return this.webView.sendMessage(name, json)
    }

    fun registerHandler(name: String, action: (data: String) -> Unit) {
        // The page gets "{}" back right after the action returns, whatever the action did.
        this.webView.registerHandler(name, JsMessageHandler(action)::handle)
    }

    fun loadIndexPage() {
        this.webView.loadUrl("file:///android_asset/html/index.html")
    }

    fun loadWithTimeout(): Observable<String> {
        // A load that emits nothing within 10 seconds fails with a readable message instead of a
        // TimeoutException.
        return this.webView.loadPageAsync().timeout(10, TimeUnit.SECONDS).onErrorResumeNext(TimeoutErrorMapper)
    }

    fun blockTouchMove() {
        this.webView.setOnTouchListener(MoveTouchBlocker)
    }

    fun clearTouchInterception() {
        this.webView.setOnTouchListener(null)
    }

    // A timeout is reported with a user-facing message, other errors pass through
    private object TimeoutErrorMapper: Function<Throwable, ObservableSource<out String>> {
        override fun apply(throwable: Throwable): Observable<String> {
            if (throwable is TimeoutException) {
                return Observable.error(Throwable("页面加载失败, 请稍后重试"))
            } else {
                return Observable.error(throwable)
            }
        }
    }

    private object MoveTouchBlocker: View.OnTouchListener {
        override fun onTouch(v: View?, event: MotionEvent): Boolean {
            // Only move events are consumed, so taps still reach the page while scrolling and
            // dragging are blocked.
            return event.action == MotionEvent.ACTION_MOVE
        }
    }

    /**
     * Entering fullscreen sets the fullscreen and keep-screen-on flags and dims the system bars.
     * Leaving clears both flags by AND-ing with their inverted masks, which keeps the other window
     * flags, and restores the visible system UI.
     */
    class FullscreenToggle(private val window: Window): FullscreenChromeClient.FullscreenListener {
        override fun onFullscreenChanged(fullscreen: Boolean) {
            if (fullscreen) {
                val attr = window.attributes
                attr.flags = attr.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
                attr.flags = attr.flags or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                window.attributes = attr

                if (Build.VERSION.SDK_INT >= 14) {
                    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE
                }
            } else {
                val attr = window.attributes
                attr.flags = attr.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
                attr.flags = attr.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON.inv()
                window.attributes = attr

                if (Build.VERSION.SDK_INT >= 14) {
                    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
                }
            }
        }
    }

    private class JsMessageHandler(private val action: (message: String) -> Unit) {
        fun handle(data: String, function: (data: String) -> Unit) {
            this.action(data)
            function("{}")
        }
    }
}
