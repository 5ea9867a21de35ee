/*
 * Wraps a PaperElement as a mergeable page that holds its HTML (empty when the element has none)
 * and its primary-heading flag.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.PaperElement

open class HtmlEntryItem(entry: PaperElement) : MergeablePage(entry) {
    var contentHtml: String = entry.contentHtml ?: ""

    val isPrimaryHeading: Boolean = entry.isPrimaryHeading

    override fun accept(visitor: PageVisitor) {
        visitor.visitPage(this)
        visitor.visitPage(this as Page)
    }
}
