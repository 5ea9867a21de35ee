/*
 * Maps an integer to true only when it is zero, for confirmation results.
 */
package com.ll100.leaf.ui.common.testable

import io.reactivex.functions.Function

internal object ZeroCheck : Function<Int, Boolean> {
    override fun apply(it: Int): Boolean {
        return it == 0
    }
}
