/*
 * Builds Rx countdown streams that tick on the io scheduler and deliver on the main thread. Each
 * stream maps the interval's tick counter to a remaining amount and stops, through takeUntil, on
 * the first value at or below zero, which is still emitted. observeRemaining steps by tenths, and
 * observeCountdown steps by one per period.
 */
package com.ll100.leaf.utils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

object CountdownTimer {
    // Counts down in tenths of a second and completes once the remainder reaches zero
    fun observeRemaining(total: Double): Observable<Double> {
        // The first tick comes after 100 ms with counter 0, so a total of 1.0 emits 1.0, 0.9 and
        // so on down to 0.0: eleven values, completing at about 1.1 s.
        return Observable.interval(100, TimeUnit.MILLISECONDS)
            .map(RemainingMapper(total))
            .takeUntil(NonPositiveFilter)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun observeCountdown(total: Double, period: Long = TimeUnit.SECONDS.toMillis(1)): Observable<Int> {
        // With no initial delay, a total of 3.0 emits 3, 2, 1 and 0 at 0, 1, 2 and 3 periods.
        // Fractions truncate, so 2.5 gives 2, 1, 0, and a total of 0 emits 0 and completes at
        // once.
        return Observable.interval(0, period, TimeUnit.MILLISECONDS)
            .map(RemainingSecondsMapper(total))
            .takeUntil(NonPositiveIntFilter)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun observeCountdownSeconds(seconds: Int): Observable<Double> {
        return observeRemaining(seconds.toDouble())
    }

    fun isCancellation(error: Throwable): Boolean = error is CancellationException

    private class RemainingMapper(private val initial: Double) : Function<Long, Double> {
        override fun apply(times: Long): Double = initial - times / 10.0
    }

    private class RemainingSecondsMapper(private val initial: Double) : Function<Long, Int> {
        override fun apply(times: Long): Int = (initial - times).toInt()
    }

    private object NonPositiveFilter : Predicate<Double> {
        override fun test(value: Double): Boolean = value <= 0
    }

    private object NonPositiveIntFilter : Predicate<Int> {
        override fun test(value: Int): Boolean = value <= 0
    }
}
