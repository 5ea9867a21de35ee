/*
 * Lets a screen show elapsed seconds. A one-second RxJava interval, observed on the main thread,
 * writes its tick count into spentTime and calls refreshSpentTime. The tracker holds the
 * interval's Disposable, and stopSpentTimer disposes it to stop the ticks.
 */
package com.ll100.leaf.utils

import java.util.concurrent.TimeUnit

interface SpentTimeTracker {
    var spentTime: Long?
    var spentTimeInterval: io.reactivex.disposables.Disposable?

    fun refreshSpentTime()

    object SpentTimeHelper {
        fun startSpentTimer(tracker: SpentTimeTracker) {
            // The first tick arrives after one second with value 0, so after 5 seconds spentTime
            // is 4.
            tracker.spentTimeInterval = io.reactivex.Observable.interval(1L, TimeUnit.SECONDS)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(io.reactivex.functions.Consumer<Long> {
                    tracker.spentTime = it
                    tracker.refreshSpentTime()
                }, io.reactivex.functions.Consumer<Throwable> { it.printStackTrace() })
        }

        fun stopSpentTimer(tracker: SpentTimeTracker) {
            // Does nothing when no timer was started; spentTime keeps its last value.
            tracker.spentTimeInterval?.dispose()
        }
    }
}
