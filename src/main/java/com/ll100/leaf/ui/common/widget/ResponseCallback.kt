/*
 * Emits the first JsBridge response to an Rx emitter, then completes that stream.
 */
package com.ll100.leaf.ui.common.widget

internal class ResponseCallback constructor(private val subscriber: io.reactivex.ObservableEmitter<String>) : com.github.lzyzsd.jsbridge.CallBackFunction {
    override fun onCallBack(data: String?) {
        subscriber.onNext(data)
        subscriber.onComplete()
    }
}
