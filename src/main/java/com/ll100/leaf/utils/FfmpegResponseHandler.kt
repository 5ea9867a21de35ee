package com.ll100.leaf.utils

import com.github.hiteshsondhi88.libffmpeg.d_2

class FfmpegResponseHandler(private val subscriber: d.a.f_2<Any>) : d_2() {
    override fun a(message: String?) {
        // A failure callback becomes an error carrying ffmpeg's message.
        subscriber.a(RuntimeException(message))
    }

    override fun c(message: String?) {
        // A success callback emits a single placeholder value, then completes.
        subscriber.a(0)
        subscriber.onComplete()
    }
}
