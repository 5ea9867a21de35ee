/*
 * Fold step for ListAggregator.sum: adds the Int that action extracts from an item to the running
 * total.
 */
package com.ll100.leaf.utils

internal class IntSumAccumulator<T>(private val action: io.reactivex.functions.Function<T, Int>) : io.reactivex.functions.BiFunction<T, Int, Int> {
    override fun apply(t: T, result: Int): Int {
        return accumulate(t, result)
    }

    fun accumulate(t: T, result: Int): Int {
        return action.apply(t) + result
    }
}
