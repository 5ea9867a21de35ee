// Stand-in for the JsBridge library (com.github.lzyzsd, not served): only the members this app calls.
package com.github.lzyzsd.jsbridge;

/**
 * Receives the reply to a message (sent from native to the page, or back to the page).
 */
public interface CallBackFunction {
    void onCallBack(String data);
}
