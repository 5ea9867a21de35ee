/*
 * Wraps a Double extractor as a fold step that adds each item's value to the running total, for
 * ListAggregator.averageDoubles.
 */
package com.ll100.leaf.utils

internal class DoubleSumAccumulator<T>(private val action: io.reactivex.functions.Function<T, Double>) : io.reactivex.functions.BiFunction<T, Double, Double> {
    override fun apply(t: T, result: Double): Double {
        return accumulate(t, result)
    }

    fun accumulate(t: T, result: Double): Double {
        return action.apply(t) + result
    }
}
