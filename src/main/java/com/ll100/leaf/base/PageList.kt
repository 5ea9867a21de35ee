/*
 * Splits a list of total items into fixed-size pages, each backed by a Paginator that loads its
 * slice through the shared loader. createPages must run before fetch. fetch maps a zero-based
 * position to a page and an index within that page.
 */
package com.ll100.leaf.base

import io.reactivex.Observable
import io.reactivex.functions.BiFunction

class PageList<T>(pageSize: Int, private val total: Int) {

    private var pageSize = 50

    private val pages = ArrayList<Paginator<T>>()


    init {
        this.pageSize = pageSize
    }

    fun createPages(loader: BiFunction<Int, Int, Observable<ArrayList<T>>>) {
        val pageCount = getPageCount()
        for (pageNumber in 1..pageCount) {
            val pageOffset = getPageOffset(pageNumber)

            val paginator = Paginator(pageOffset, pageSize, loader)
            pages.add(paginator)
        }
    }

    /**
     * Example: a total of 120 with pageSize 50 gives 2 full pages plus 1 page for the remaining
     * 20, so 3. An empty list still gets 1 page.
     */
    fun getPageCount(): Int {
        return if (isEmpty)
            1
        else
            if (count % pageSize == 0) count / pageSize else count / pageSize + 1
    }

    val isEmpty: Boolean
        get() = count == 0

    val count: Int
        get() = if (total <= 0) 0 else total

    fun fetch(position: Int, delayMillis: Long, callback: (T) -> Unit) {
        // Page numbers start at 1. With pageSize 50, position 120 is on page 3, at index 120 - 100
        // = 20.
        val page = getPageIndex(position)
        val index = position - getPageOffset(page)
        pages[page - 1].fetchAt(index, delayMillis, callback)
    }

    fun getPageIndex(position: Int): Int {
        return position / pageSize + 1
    }

    fun getPageOffset(pageIndex: Int): Int {
        return (pageIndex - 1) * pageSize
    }
}
