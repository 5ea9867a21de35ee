/*
 * Pairs a cached value with its key and its creation time.
 */
package com.ll100.leaf.utils

import java.util.Date

/**
 * One value cached by RxCache under a key, with the time it was stored.
 */
class CacheEntry<T>(val key: String, val value: T) {
    /**
     * Taken at construction, so it marks when the entry was made.
     */
    val date: Date = Date()
}
