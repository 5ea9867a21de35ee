/*
 * Folds lists from left to right with an RxJava BiFunction, and builds integer sums and double
 * averages on the accumulator classes.
 */
package com.ll100.leaf.utils

object ListAggregator {
    fun <T, R> foldList(collection: List<T>?, initial: R, action: io.reactivex.functions.BiFunction<T, R, R>): R {
        var acc = initial
        // A null list skips the loop and returns initial, so sum(null) is 0.
        collection?.forEach { element ->
            acc = action.apply(element, acc)
        }
        return acc
    }

    fun <T> sum(list: List<T>?, action: io.reactivex.functions.Function<T, Int>): Int {
        return foldList(list, 0, IntSumAccumulator(action))
    }

    fun <T> averageDoubles(list: List<T>, action: io.reactivex.functions.Function<T, Double>): Double {
        if (list.isEmpty()) {
            return 0.0
        }
        // Divides the total by the item count, so values 1.0, 2.0 and 4.0 give 7.0 / 3, about
        // 2.33.
        return foldList(list, 0.0, DoubleSumAccumulator(action)) / list.count()
    }
}
