/*
 * A Page that starts with one entry and can absorb other pages' entries.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.PaperElement

open class MergeablePage(entry: PaperElement): Page(mutableListOf(entry)) {

    fun mergePage(page: Page?) {
        // A null page adds nothing, and entries are appended in order with duplicates kept.
        entries.addAll(page?.entries?: ArrayList() )
    }
}
