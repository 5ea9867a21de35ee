/*
 * Keeps non-null items in a list and in a lookup index. Construction calls initialize first, so
 * subclasses can register their indexes and set id before any item is added.
 */
package com.ll100.leaf.model

open class Catalog<T> {
    val lookup: LookupIndex<T> = LookupIndex()
    lateinit var id: MultiMap<Long, T>
    private val items = arrayListOf<T>()

    init {
        initialize()
    }

    // Subclasses set up their indexes here.
    open fun initialize() {
        // The base version throws, so every subclass must override it without calling super.
        throw NullPointerException()
    }

    fun add(item: T?) {
        if (item == null) return
        lookup.add(item)
        items.add(item)
    }
}
