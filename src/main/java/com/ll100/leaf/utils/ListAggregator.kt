package com.ll100.leaf.utils

object ListAggregator {
    /**
     * Threads the accumulator through each element in order. A null list returns initial
     * unchanged.
     */
    fun <T, R> foldList(collection: List<T>?, initial: R, action: d.a.p.b_2<T, R, R>): R {
        var acc = initial
        collection?.forEach { element ->
            acc = action.a(element, acc)
        }
        return acc
    }

    fun <T> sumInts(list: List<T>?, action: d.a.p.h_2<T, Int>): Int {
        return foldList(list, 0, IntSumAccumulator(action))
    }

    fun <T> averageDoubles(list: List<T>, action: d.a.p.h_2<T, Double>): Double {
        // Guards against dividing by zero count, so an empty list averages to 0.0.
        if (list.isEmpty()) {
            return 0.0
        }
        return foldList(list, 0.0, DoubleSumAccumulator(action)) / list.count()
    }
}
