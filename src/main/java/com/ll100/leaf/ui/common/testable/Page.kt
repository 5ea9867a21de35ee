/*
 * Serializable base for pages, with a default view setup and visitor dispatch.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.PaperElement
import java.io.Serializable

open class Page : Serializable {
    var id: Long = 0
    var entries: MutableList<PaperElement> = mutableListOf()
        private set
    var completed: Boolean = false

    constructor() {}
    constructor(entries: List<PaperElement>) {
        // The page id is taken from the first entry, so an empty list makes first() throw.
        id = entries.first().id
        this.entries = entries.toMutableList()
    }

    /**
     * By default this turns off touch and loading; the store is unused here.
     */
    open fun applyView(view: TestableService, testPaperEntries: SuitePageStore) {
        view.setTouchable(false)
        view.setLoading(false)
    }

    open fun accept(visitor: PageVisitor) {
        visitor.visitPage(this)
    }
}
