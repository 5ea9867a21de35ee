/*
 * Lazily loads one page of items from the loader and answers index requests through callbacks.
 * fetchAt records a callback with its index, starts a load if none is running and schedules
 * notifyCallbacks after a delay. setData also calls notifyCallbacks when the page arrives.
 * notifyCallbacks does nothing until items are set, then calls each pending callback once and
 * drops it.
 */
package com.ll100.leaf.base

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import java.util.Collections
import java.util.concurrent.TimeUnit

class Paginator<T>(private val offset: Int, private val limit: Int, private val dataLoader: BiFunction<Int, Int, Observable<ArrayList<T>>>) {

    private var items: List<T>? = null
    private var loading = false
    /**
     * Keyed by callback, so fetching again with the same function object replaces its earlier
     * index.
     */
    private var callbacks: MutableMap<(T) -> Unit, Int> = Collections.synchronizedMap(HashMap())

    val isLoaded: Boolean
        get() = items != null

    private fun notifyCallbacks() {
        if (!isLoaded) {
            return
        }

        val oldCallbacks = callbacks
        // Swapping in a fresh map before iterating keeps callbacks registered during the loop for
        // the next delivery instead of clearing them unrun.
        callbacks = Collections.synchronizedMap(HashMap())
        for (callback in oldCallbacks.keys) {
            // An index past the end of the loaded page is skipped, and its callback is dropped
            // without being called.
            items!!.getOrNull(oldCallbacks[callback]!!)?.let { callback(it) }
        }
        oldCallbacks.clear()
    }

    fun load() {
        if (isLoaded) {
            return
        }

        // Stops a second request while one is in progress.
        if (loading) {
            return
        }
        loading = true

        // On an error loading is reset, so a later call to load starts a new request.
        dataLoader.apply(offset, limit).observeOn(AndroidSchedulers.mainThread()).subscribe({ setData(it) }, { loading = false })
    }

    fun setData(data: List<T>) {
        loading = false
        this.items = data

        notifyCallbacks()
    }

    fun fetchAt(index: Int, delayMillis: Long, callback: (T) -> Unit) {
        callbacks.put(callback, index)

        load()

        // Deliver the pending callbacks once the delay in milliseconds has passed
        Observable.timer(delayMillis, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe({ notifyCallbacks() }, IgnoreErrorHandler)
    }

    /**
     * Used as the error consumer, so timer errors are dropped instead of reaching RxJava's global
     * error handler.
     */
    private object IgnoreErrorHandler : Consumer<Throwable?> {
        override fun accept(e: Throwable?) {}
    }

    private object IgnoreErrorHandlerTwo : Consumer<Throwable?> {
        override fun accept(e: Throwable?) {}
    }
}
