/*
 * Adapts a Kotlin lambda into a JsBridge handler, passing the data and a reply function; null data
 * throws.
 */
package com.ll100.leaf.ui.common.widget

internal class HandlerAdapter constructor(private val action: (String, (String) -> Unit) -> Unit) : com.github.lzyzsd.jsbridge.BridgeHandler {
    override fun handler(data: String?, callback: com.github.lzyzsd.jsbridge.CallBackFunction) {
        action(data!!, SingleArgCallback(callback))
    }
}
