/*
 * Declares host callbacks for loading and touch state, plus a request that returns an Observable
 * of String.
 */
package com.ll100.leaf.ui.common.testable

interface TestableService {
    fun setLoading(loading: Boolean)
    fun setTouchable(canTouch: Boolean)
    fun request(url: String, payload: List<Map<String, Any>>): io.reactivex.Observable<String>
}
