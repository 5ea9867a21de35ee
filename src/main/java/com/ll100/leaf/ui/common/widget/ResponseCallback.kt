package com.ll100.leaf.ui.common.widget

internal class ResponseCallback constructor(private val subscriber: d.a.f_2<String>) : c.g.a.a.e_2 {
    /**
     * One response completes the stream; later responses from the same callback go to a finished
     * subscriber.
     */
    override fun a(data: String?) {
        subscriber.a(data)
        subscriber.onComplete()
    }
}
