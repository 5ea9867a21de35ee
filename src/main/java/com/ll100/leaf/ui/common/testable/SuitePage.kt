/*
 * Wraps a single PaperElement that must have a suite, copies its id, marks the page completed when
 * the suite is hidden, and puts the view into loading state when the page is shown.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.PaperElement
import com.ll100.leaf.model.Suite

class SuitePage(entry: PaperElement) : Page(mutableListOf(entry)) {
    var suite: Suite
        private set

    override fun accept(visitor: PageVisitor) {
        visitor.visitPage(this)
        visitor.visitPage(this as Page)
    }

    init {
        this.id = entry.id
        suite = entry.suite!!

        completed = suite.hide
    }

    override fun applyView(view: TestableService, testPaperEntries: SuitePageStore) {
        super.applyView(view, testPaperEntries)
        view.setLoading(true)
    }

    fun absorbPage(page: MergeablePage) {
        // Absorbed entries are inserted ahead of the suite entry, while id and suite keep their
        // init values.
        entries.addAll(0, page.entries)
    }
}
