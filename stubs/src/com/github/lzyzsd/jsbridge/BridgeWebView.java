// Stand-in for the JsBridge library (com.github.lzyzsd, not served): only the members this app calls.
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A WebView that passes messages between native handlers and the page's script.
 *
 * Native side: registerHandler(name, handler) answers calls the page makes to that name, and
 * callHandler(name, data, callback) calls a handler the page registered, the reply going to
 * callback. Page side: the script put into each loaded page defines window.WebViewJavascriptBridge
 * with registerHandler(name, function(data, responseCallback)), callHandler(name, data,
 * responseCallback), send(data, responseCallback) and init(defaultHandler), and fires the
 * document event "WebViewJavascriptBridgeReady". Messages are JSON objects
 * {handlerName, data, callbackId} and replies {responseId, responseData}; the page posts them
 * through a JavaScript interface and native code delivers them with evaluateJavascript. Messages
 * sent before the page has the script wait until it is loaded. The view turns JavaScript on in its
 * settings, as the library does.
 */
public class BridgeWebView extends WebView {

    static final String NATIVE_INTERFACE = "__JsBridgeNative__";

    private static final String BRIDGE_SCRIPT =
            "(function() {\n"
            + "  if (window.WebViewJavascriptBridge) { return; }\n"
            + "  var messageHandlers = {};\n"
            + "  var responseCallbacks = {};\n"
            + "  var defaultHandler = null;\n"
            + "  var uniqueId = 1;\n"
            + "  function post(message) { window." + NATIVE_INTERFACE + ".postMessage(JSON.stringify(message)); }\n"
            + "  function doSend(message, responseCallback) {\n"
            + "    if (responseCallback) {\n"
            + "      var callbackId = 'js_cb_' + (uniqueId++) + '_' + new Date().getTime();\n"
            + "      responseCallbacks[callbackId] = responseCallback;\n"
            + "      message.callbackId = callbackId;\n"
            + "    }\n"
            + "    post(message);\n"
            + "  }\n"
            + "  function dispatch(message) {\n"
            + "    if (message.responseId) {\n"
            + "      var callback = responseCallbacks[message.responseId];\n"
            + "      if (callback) { delete responseCallbacks[message.responseId]; callback(message.responseData); }\n"
            + "      return;\n"
            + "    }\n"
            + "    var responseCallback = function() {};\n"
            + "    if (message.callbackId) {\n"
            + "      var callbackId = message.callbackId;\n"
            + "      responseCallback = function(responseData) { post({ responseId: callbackId, responseData: responseData }); };\n"
            + "    }\n"
            + "    var handler = message.handlerName ? messageHandlers[message.handlerName] : defaultHandler;\n"
            + "    if (handler) { handler(message.data, responseCallback); }\n"
            + "  }\n"
            + "  window.WebViewJavascriptBridge = {\n"
            + "    init: function(handler) { defaultHandler = handler; },\n"
            + "    send: function(data, responseCallback) { doSend({ data: data }, responseCallback); },\n"
            + "    registerHandler: function(handlerName, handler) { messageHandlers[handlerName] = handler; },\n"
            + "    callHandler: function(handlerName, data, responseCallback) { doSend({ handlerName: handlerName, data: data }, responseCallback); },\n"
            + "    _handleMessageFromNative: function(messageJSON) { dispatch(JSON.parse(messageJSON)); }\n"
            + "  };\n"
            + "  var readyEvent = document.createEvent('Events');\n"
            + "  readyEvent.initEvent('WebViewJavascriptBridgeReady');\n"
            + "  readyEvent.bridge = window.WebViewJavascriptBridge;\n"
            + "  document.dispatchEvent(readyEvent);\n"
            + "})();";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, BridgeHandler> messageHandlers = new HashMap<>();
    private final Map<String, CallBackFunction> responseCallbacks = new HashMap<>();
    private List<JSONObject> startupMessages = new ArrayList<>();
    private long uniqueId = 0;

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new NativeReceiver(), NATIVE_INTERFACE);
        setWebViewClient(generateBridgeWebViewClient());
    }

    protected BridgeWebViewClient generateBridgeWebViewClient() {
        return new BridgeWebViewClient(this);
    }

    /**
     * Answers the page's calls to handlerName.
     */
    public void registerHandler(String handlerName, BridgeHandler handler) {
        if (handler != null) {
            messageHandlers.put(handlerName, handler);
        }
    }

    /**
     * Calls the page's handler handlerName with data; its reply goes to callBack (none when null).
     */
    public void callHandler(String handlerName, String data, CallBackFunction callBack) {
        JSONObject message = new JSONObject();
        try {
            message.put("handlerName", handlerName);
            message.put("data", data);
            if (callBack != null) {
                String callbackId = "java_cb_" + (++uniqueId) + "_" + System.currentTimeMillis();
                responseCallbacks.put(callbackId, callBack);
                message.put("callbackId", callbackId);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        queueMessage(message);
    }

    private void queueMessage(final JSONObject message) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (startupMessages != null) {
                    startupMessages.add(message);
                } else {
                    dispatchMessage(message);
                }
            }
        });
    }

    private void dispatchMessage(JSONObject message) {
        String json = JSONObject.quote(message.toString()).replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
        evaluateJavascript("WebViewJavascriptBridge._handleMessageFromNative(" + json + ");", null);
    }

    /**
     * A new page is loading: messages wait until it has the bridge script.
     */
    void onPageStarted() {
        if (startupMessages == null) {
            startupMessages = new ArrayList<>();
        }
    }

    /**
     * The page has loaded: the bridge script goes in and the waiting messages are sent.
     */
    void onPageLoaded() {
        evaluateJavascript(BRIDGE_SCRIPT, null);
        List<JSONObject> waiting = startupMessages;
        startupMessages = null;
        if (waiting != null) {
            for (JSONObject message : waiting) {
                dispatchMessage(message);
            }
        }
    }

    private void handleMessageFromPage(String json) {
        final JSONObject message;
        try {
            message = new JSONObject(json);
        } catch (JSONException e) {
            return;
        }
        String responseId = message.optString("responseId", null);
        if (responseId != null) {
            CallBackFunction callBack = responseCallbacks.remove(responseId);
            if (callBack != null) {
                callBack.onCallBack(stringOrNull(message, "responseData"));
            }
            return;
        }
        final String callbackId = message.optString("callbackId", null);
        CallBackFunction reply = new CallBackFunction() {
            @Override
            public void onCallBack(String data) {
                if (callbackId == null) {
                    return;
                }
                JSONObject response = new JSONObject();
                try {
                    response.put("responseId", callbackId);
                    response.put("responseData", data);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                queueMessage(response);
            }
        };
        // A message sent with the page's send() has no handlerName, so it goes to a handler
        // registered under the empty name, or is dropped if there is none. The library passes such
        // messages to its default handler.
        BridgeHandler handler = messageHandlers.get(message.optString("handlerName", ""));
        if (handler != null) {
            handler.handler(stringOrNull(message, "data"), reply);
        }
    }

    private static String stringOrNull(JSONObject message, String key) {
        if (!message.has(key) || message.isNull(key)) {
            return null;
        }
        return String.valueOf(message.opt(key));
    }

    private void runOnMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            mainHandler.post(action);
        }
    }

    /**
     * Receives the page's messages (on the WebView's script thread) and hands them to the main
     * thread.
     */
    public class NativeReceiver {
        @JavascriptInterface
        public void postMessage(final String json) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleMessageFromPage(json);
                }
            });
        }
    }
}
