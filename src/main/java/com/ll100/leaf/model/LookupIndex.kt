/*
 * Each index is a closure over its own MultiMap, so add feeds every index in creation order and
 * the same item can appear in each of them.
 */
package com.ll100.leaf.model

/**
 * Keeps every index made by indexBy up to date: each added item is put into all of them.
 */
class LookupIndex<T> {
    private val indexes = mutableListOf<(T) -> Unit>()

    /**
     * Items added before this call are not in the new index.
     */
    fun <K> indexBy(keyOf: (T) -> K): MultiMap<K, T> {
        val index = MultiMap<K, T>()
        indexes.add { index.put(keyOf(it), it) }
        return index
    }

    fun add(item: T) {
        indexes.forEach { it(item) }
    }
}
