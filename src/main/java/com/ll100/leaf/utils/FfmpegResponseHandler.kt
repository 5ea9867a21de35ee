/*
 * Connects ffmpeg binary callbacks to an RxJava emitter: a failure becomes an error carrying the
 * message, and a success emits one 0 and then completes.
 */
package com.ll100.leaf.utils

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler

class FfmpegResponseHandler(private val subscriber: io.reactivex.ObservableEmitter<Any>) : ExecuteBinaryResponseHandler() {
    override fun onFailure(message: String?) {
        subscriber.onError(RuntimeException(message))
    }

    override fun onSuccess(message: String?) {
        subscriber.onNext(0)
        subscriber.onComplete()
    }
}
