/*
 * Adapts a JsBridge CallBackFunction to a Kotlin (String) -> Unit, forwarding each argument
 * unchanged.
 */
package com.ll100.leaf.ui.common.widget

internal class SingleArgCallback constructor(private val callback: com.github.lzyzsd.jsbridge.CallBackFunction) : (String) -> Unit {
    override fun invoke(arg: String) {
        callback.onCallBack(arg)
    }
}
