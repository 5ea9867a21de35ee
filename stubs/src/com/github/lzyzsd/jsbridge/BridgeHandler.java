// Stand-in for the JsBridge library (com.github.lzyzsd, not served): only the members this app calls.
package com.github.lzyzsd.jsbridge;

/**
 * Handles a message the page sent to a registered handler name; function sends the reply back.
 */
public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}
