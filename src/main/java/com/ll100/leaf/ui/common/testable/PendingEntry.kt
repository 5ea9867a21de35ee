/*
 * Question page that keeps its own entry id in a private field. Once it absorbs a SuitePage,
 * EntryPage2 or TestEntryItem, it refuses every later merge. Each absorbed page is still handed to
 * the parent absorbPage.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.PaperElement

// Stops merging pages once a special page has been absorbed
open class PendingEntry(entry: PaperElement) : QuestionPage(entry) {
    private var pageIndex: Int? = null
    private var hasSpecialPage: Boolean = false

    override var entryId: Int?
        get() = pageIndex
        set(id) {
            this.pageIndex = id
        }

    override fun absorbPage(page: Page) {
        if (page is SuitePage) {
            hasSpecialPage = true
        }

        if (page is EntryPage2) {
            hasSpecialPage = true
        }

        if (page is TestEntryItem) {
            hasSpecialPage = true
        }

        super.absorbPage(page)
    }

    override fun canMerge(page: Page): Boolean {
        return !hasSpecialPage
    }
}
