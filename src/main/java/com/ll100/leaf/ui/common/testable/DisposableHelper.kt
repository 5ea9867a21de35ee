/*
 * Provides the addTo extension and an object whose two functions both delegate to it and return
 * the same disposable.
 */
package com.ll100.leaf.ui.common.testable

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Ties a subscription to a CompositeDisposable, so it ends when the composite is cleared or
 * disposed; the subscription is returned for chaining.
 */
fun Disposable.addTo(disposables: CompositeDisposable): Disposable {
    // Adding to a composite that is already disposed disposes this subscription at once.
    disposables.add(this)
    return this
}

object DisposableHelper {
    fun addTo(disposable: Disposable, disposables: CompositeDisposable): Disposable {
        return disposable.addTo(disposables)
    }

    fun intoDisposes(disposable: Disposable, disposables: CompositeDisposable): Disposable {
        return disposable.addTo(disposables)
    }
}
