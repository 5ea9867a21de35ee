/*
 * Combines several comparators into one, handing ties down the chain.
 */
package com.ll100.leaf.utils

/**
 * Compares with each comparator in turn; the first one that tells the items apart decides.
 */
class ComparatorChain<T>(private vararg val comparators: Comparator<in T>) : Comparator<T> {
    /**
     * With no comparators, or when all of them return 0, the items compare equal. E.g. chaining
     * grade then name orders equal grades by name.
     */
    override fun compare(o1: T, o2: T): Int {
        for (comparator in comparators) {
            val result = comparator.compare(o1, o2)
            if (result != 0) {
                return result
            }
        }
        return 0
    }
}
