package com.ll100.leaf.utils

/**
 * Adds the mapped value of each element to the running int total, which overflows silently.
 */
internal class IntSumAccumulator<T>(private val action: d.a.p.h_2<T, Int>) : d.a.p.b_2<T, Int, Int> {
    override fun a(t: T, result: Int): Int {
        return accumulate(t, result)
    }

    fun accumulate(t: T, result: Int): Int {
        return action.apply(t) + result
    }
}
