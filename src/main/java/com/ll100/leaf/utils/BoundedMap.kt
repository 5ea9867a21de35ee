/*
 * An insertion-ordered LinkedHashMap with an eviction hook.
 */
package com.ll100.leaf.utils

import java.util.LinkedHashMap

/**
 * Keeps at most capacity entries; putting one more drops the oldest inserted key.
 */
class BoundedMap<T>(private val capacity: Int) : LinkedHashMap<String, T>() {
    /**
     * Called after each put. With capacity 2, putting a, b, c drops a; putting a key that is
     * already present again keeps its place.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, T>?): Boolean {
        return size > capacity
    }
}
