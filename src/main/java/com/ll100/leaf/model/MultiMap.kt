/*
 * Values live in per-key lists; e.g. putting a then b under key 1 makes get(1) give [a, b] and
 * find(1) give a. Duplicates are kept.
 */
package com.ll100.leaf.model

/**
 * Maps each key to every value added under it, in insertion order.
 */
class MultiMap<K, V> {
    private val map = HashMap<K, MutableList<V>>()

    fun put(key: K, value: V) {
        map.getOrPut(key) { mutableListOf() }.add(value)
    }

    /**
     * An unknown key gives an empty list.
     */
    operator fun get(key: K): List<V> {
        return map[key] ?: listOf()
    }

    /**
     * The first value added under the key, or null.
     */
    fun find(key: K): V? {
        return map[key]?.firstOrNull()
    }
}
