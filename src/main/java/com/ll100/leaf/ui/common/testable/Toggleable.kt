/*
 * Reports an enabled state as an Observable; by default it emits true once.
 */
package com.ll100.leaf.ui.common.testable

import io.reactivex.Observable

interface Toggleable {
    fun observeEnabled(): Observable<Boolean> = Observable.just(true)
}
