/*
 * Wraps a JsBridge WebView in RxJava. loadPageAsync hands out a ReplaySubject that the bridge
 * client completes when the page finishes or fails on a load error. sendMessage sends Base64 data
 * to a named page handler and emits its reply, and registerHandler exposes Kotlin lambdas to the
 * page. A JavaScript interface, added once before the first load, lets the page report a video
 * end, which hides the fullscreen chrome client's custom view. The client dereferences the page
 * subject, so pages are loaded through loadPageAsync.
 */
package com.ll100.leaf.ui.common.widget

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Looper
import android.util.AttributeSet
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.core.content.ContextCompat
import com.ll100.bang_english.R
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.subjects.ReplaySubject
import java.util.concurrent.TimeUnit

class RxBridgeWebView : com.github.lzyzsd.jsbridge.BridgeWebView {
    /**
     * Set once the video interface is added, so each load method adds it at most one time.
     */
    private var jsInterfaceAdded = false
    /**
     * Null until loadPageAsync runs; it replays its URL or error to subscribers that arrive after
     * the load ended.
     */
    private var pageSubject: ReplaySubject<String>? = null
    /**
     * Only set when the client is a FullscreenChromeClient; it is used to leave fullscreen when a
     * video ends.
     */
    private var chromeClient: FullscreenChromeClient? = null

    companion object {
        // On API 21+ the view is built on a context with a fresh default configuration
        fun wrapContext(context: Context): Context = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            context.createConfigurationContext(Configuration())
        } else {
            context
        }
    }

    /**
     * Every constructor turns off password saving, and setWebChromeClient does so again.
     */
    constructor(context: Context, attrs: AttributeSet) : super(wrapContext(context), attrs) {
        this.settings.savePassword = false
    }

    constructor(context: Context) : super(wrapContext(context)) {
        this.settings.savePassword = false
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(wrapContext(context), attrs, defStyle) {
        this.settings.savePassword = false
    }

    override fun loadData(data: String, mimeType: String, encoding: String) {
        ensureJsInterface()
        super.loadData(data, mimeType, encoding)
    }

    override fun loadDataWithBaseURL(baseUrl: String, data: String, mimeType: String, encoding: String, historyUrl: String) {
        ensureJsInterface()
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    }

    override fun loadUrl(url: String) {
        ensureJsInterface()
        super.loadUrl(url)
    }

    override fun loadUrl(url: String, additionalHttpHeaders: MutableMap<String, String>) {
        ensureJsInterface()
        super.loadUrl(url, additionalHttpHeaders)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun setWebChromeClient(client: WebChromeClient) {
        // JavaScript is only switched on when a chrome client is set.
        this.settings.javaScriptEnabled = true
        this.settings.savePassword = false

        if (client is FullscreenChromeClient)
        {
            chromeClient = client
        }

        super.setWebChromeClient(client)
    }

    override fun generateBridgeWebViewClient(): com.github.lzyzsd.jsbridge.BridgeWebViewClient {
        return object: com.github.lzyzsd.jsbridge.BridgeWebViewClient(this) {
            override fun onPageFinished(view: WebView, s: String?) {
                // An empty string replaces a null URL, since RxJava does not allow null items.
                pageSubject!!.onNext(s ?: "")
                pageSubject!!.onComplete()
                super.onPageFinished(view, s)
            }

            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                // Bridge scheme requests are not page load failures
                if (failingUrl!!.startsWith("wvjbscheme://")) {
                    return
                }
                val message = "无法载入数据, 请重试!errorCode = $errorCode" +
                        "description = $description" +
                        "failingUrl = $failingUrl"
                // Failing the subject makes the next loadPageAsync call create a new subject and
                // reload.
                pageSubject!!.onError(RuntimeException(message))
                super.onReceivedError(view, errorCode, description, failingUrl)
            }
        }
    }

    private fun ensureJsInterface() {
        if (jsInterfaceAdded == false) {
            addJavascriptInterface(VideoEndBridge(), "_VideoEnabledWebView")
            jsInterfaceAdded = true
        }
    }

    // Loads the page only once unless that load failed; later calls return the same page-load subject
    @JvmOverloads
    fun loadPageAsync(url: String? = null): Observable<String> {
        val targetUrl = url ?: "file:///android_asset/html/index.html"

        // For example, a second call after a successful load returns the first subject, even with
        // a different url, and does not reload.
        if (pageSubject != null && !pageSubject!!.hasThrowable()) {
            return pageSubject!!
        }

        // The subject is created before loadUrl so the client callbacks find it.
        pageSubject = ReplaySubject.create()

        this.loadUrl(targetUrl)
        this.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent))

        return pageSubject!!
    }

    // Sends Base64-encoded data to the named handler and emits its response, failing after 5 seconds
    fun sendMessage(name: String, data: String): Observable<String> {
        // Sending is deferred until subscription, so each subscriber sends the message again; if
        // no reply comes within 5 seconds, the stream ends with a TimeoutException.
        return Observable.create(ObservableOnSubscribe<String> { subscriber: ObservableEmitter<String> ->
            val base64Data = Base64.encodeToString(data.toByteArray(charset("UTF-8")), Base64.NO_WRAP)
            this@RxBridgeWebView.callHandler(name, base64Data, ResponseCallback(subscriber))
        }).timeout(5, TimeUnit.SECONDS)
    }

    fun registerHandler(name: String, action: (String, (String) -> Unit) -> Unit) {
        this.registerHandler(name, HandlerAdapter(action))
    }

    fun callHandler(name: String, data: String) {
        val base64Data = Base64.encodeToString(data.toByteArray(charset("UTF-8")), Base64.NO_WRAP)
        // Fire-and-forget: with no callback, any reply from the page is dropped.
        this.callHandler(name, base64Data, null)
    }

    /**
     * Exposed to page scripts as _VideoEnabledWebView; it is an inner class so it can reach
     * chromeClient.
     */
    @Suppress("unused")
    inner class VideoEndBridge {
        @JavascriptInterface
        fun notifyVideoEnd() {
            Log.d("___", "GOT IT")
            // JavascriptInterface methods run off the main thread, so hiding the view is posted to
            // the main looper.
            android.os.Handler(Looper.getMainLooper()).post(object : Runnable {
                override fun run() {
                    if (chromeClient != null) {
                        chromeClient!!.onHideCustomView()
                    }
                }
            })
        }
    }
}
