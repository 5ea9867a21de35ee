package com.ll100.leaf.utils

/**
 * Adds the mapped value of each element to the running double total.
 */
internal class DoubleSumAccumulator<T>(private val action: d.a.p.h_2<T, Double>) : d.a.p.b_2<T, Double, Double> {
    override fun a(t: T, result: Double): Double {
        return accumulate(t, result)
    }

    fun accumulate(t: T, result: Double): Double {
        return action.apply(t) + result
    }
}
