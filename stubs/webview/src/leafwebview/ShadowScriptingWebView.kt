// Stand-in for the script engine of Android's WebView, which Robolectric's WebView lacks (it runs no
// script). A Robolectric shadow, named in src/test/resources/robolectric.properties, so the WebViews of
// the tests and of the start run have it. It runs the page's own script with Mozilla Rhino:
// - loadUrl of a file:///android_asset/ page gives it a fresh script scope holding window (the scope
//   itself), a small document (getElementById for the page's elements with an id, whose innerHTML the
//   script sets, and createEvent/addEventListener/dispatchEvent), atob, and each JavaScript interface
//   added to the view as window.<name> with its @JavascriptInterface methods; the page's <script>
//   elements (inline, or src relative to the page) run in it, then the WebViewClient hears
//   onPageStarted and onPageFinished (posted to the main thread, as a real load ends later);
// - evaluateJavascript runs in the current page's scope and hands the callback the result as JSON;
// - nothing runs while the view's settings leave JavaScript off. Script errors go to stderr.
// The HTML is not laid out or drawn: elementHtml(id) tells what the script put into an element.
package leafwebview

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.mozilla.javascript.BaseFunction
import org.mozilla.javascript.Context
import org.mozilla.javascript.NativeJSON
import org.mozilla.javascript.RhinoException
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import java.net.URI
import java.util.Base64

@Implements(WebView::class)
class ShadowScriptingWebView : ShadowWebView() {
    @RealObject
    lateinit var view: WebView
    private val interfaceNames = LinkedHashSet<String>()
    private var page: Scriptable? = null

    @Implementation
    override fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>?) {
        super.loadUrl(url, additionalHttpHeaders)
        Handler(Looper.getMainLooper()).post {
            webViewClient?.onPageStarted(view, url, null)
            load(url)
            webViewClient?.onPageFinished(view, url)
        }
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        val result = run(script, "evaluateJavascript")
        if (callback != null) Handler(Looper.getMainLooper()).post { callback.onReceiveValue(result) }
    }

    @Implementation
    override fun addJavascriptInterface(obj: Any, name: String) {
        super.addJavascriptInterface(obj, name)
        interfaceNames.add(name)
    }

    @Implementation
    override fun removeJavascriptInterface(name: String) {
        super.removeJavascriptInterface(name)
        interfaceNames.remove(name)
    }

    /** The innerHTML the page's script gave the element with this id (null when there is none). */
    fun elementHtml(id: String): String? =
        run("(function (e) { return e ? e.innerHTML : null; })(document.getElementById(${JSONObject.quote(id)}))", "elementHtml")
            .takeIf { it != "null" }?.let { JSONArray("[$it]").getString(0) }

    private fun load(url: String) {
        page = null
        if (!view.settings.javaScriptEnabled) return
        val html = if (url.startsWith(ASSET_PREFIX)) asset(url) else ""
        val cx = Context.enter()
        try {
            cx.optimizationLevel = -1
            cx.languageVersion = Context.VERSION_ES6
            val scope = cx.initStandardObjects()
            ScriptableObject.putProperty(scope, "window", scope)
            // This atob skips characters outside the Base64 alphabet, as Java's MIME decoder does,
            // where a browser's atob throws InvalidCharacterError.
            ScriptableObject.putProperty(scope, "atob", function { args ->
                String(Base64.getMimeDecoder().decode(Context.toString(args.getOrNull(0))), Charsets.ISO_8859_1)
            })
            for (name in interfaceNames) {
                ScriptableObject.putProperty(scope, name, javaInterface(cx, scope, getJavascriptInterface(name)))
            }
            // Every element with an id exists before the first script runs, unlike in a browser;
            // innerHTML set by script adds nothing that getElementById can find.
            val ids = Regex("""\sid\s*=\s*["']([^"']+)["']""").findAll(html).map { it.groupValues[1] }.toList()
            cx.evaluateString(scope, DOCUMENT.replace("IDS", JSONArray(ids).toString()), "document", 1, null)
            page = scope
        } finally {
            Context.exit()
        }
        for (script in Regex("""<script([^>]*)>([\s\S]*?)</script>""", RegexOption.IGNORE_CASE).findAll(html)) {
            val src = Regex("""src\s*=\s*["']([^"']+)["']""").find(script.groupValues[1])?.groupValues?.get(1)
            if (src != null) {
                val srcUrl = URI(url).resolve(src).toString()
                run(asset(srcUrl), srcUrl)
            } else {
                run(script.groupValues[2], url)
            }
        }
    }

    /** Runs [source] in the page's scope; the result as JSON ("null" for none, or on an error). */
    private fun run(source: String, name: String): String {
        if (!view.settings.javaScriptEnabled) return "null"
        val scope = page ?: run { load("about:blank"); page!! }
        val cx = Context.enter()
        try {
            cx.optimizationLevel = -1
            cx.languageVersion = Context.VERSION_ES6
            val result = cx.evaluateString(scope, source, name, 1, null)
            if (result == null || result is Undefined) return "null"
            return NativeJSON.stringify(cx, scope, result, null, null).takeIf { it is CharSequence }?.toString() ?: "null"
        } catch (e: RhinoException) {
            System.err.println("Uncaught ${e.details()} (${e.sourceName()}:${e.lineNumber()})\n${e.scriptStackTrace}")
            return "null"
        } finally {
            Context.exit()
        }
    }

    private fun asset(url: String): String =
        view.context.assets.open(URI(url).path.removePrefix("/android_asset/")).use { it.readBytes().toString(Charsets.UTF_8) }

    /** The object's @JavascriptInterface methods as functions of a script object. */
    private fun javaInterface(cx: Context, scope: Scriptable, target: Any): Scriptable {
        val obj = cx.newObject(scope)
        for (method in target.javaClass.methods.filter { it.isAnnotationPresent(JavascriptInterface::class.java) }) {
            method.isAccessible = true
            ScriptableObject.putProperty(obj, method.name, function { args ->
                val javaArgs = method.parameterTypes.mapIndexed { i, type -> Context.jsToJava(args.getOrNull(i) ?: Undefined.instance, type) }
                // The method runs at once on the thread running the script, where Android's
                // WebView calls interface methods on a background thread of its own.
                Context.javaToJS(method.invoke(target, *javaArgs.toTypedArray()), scope)
            })
        }
        return obj
    }

    private fun function(body: (Array<Any?>) -> Any?) = object : BaseFunction() {
        override fun call(cx: Context, scope: Scriptable, thisObj: Scriptable?, args: Array<Any?>): Any? = body(args)
    }

    companion object {
        private const val ASSET_PREFIX = "file:///android_asset/"

        /**
         * No DOMContentLoaded or load event is ever fired, events reach only listeners added on
         * document, and window, being the plain script scope, has no addEventListener.
         */
        private val DOCUMENT = """
            var document = (function (ids) {
              var elements = {}, listeners = {};
              ids.forEach(function (id) { elements[id] = { id: id, innerHTML: '' }; });
              return {
                getElementById: function (id) { return elements[id] || null; },
                createEvent: function () { return { initEvent: function (type) { this.type = type; } }; },
                addEventListener: function (type, listener) { (listeners[type] = listeners[type] || []).push(listener); },
                dispatchEvent: function (event) {
                  (listeners[event.type] || []).slice().forEach(function (listener) { listener(event); });
                  return true;
                }
              };
            })(IDS);
        """.trimIndent()
    }
}
