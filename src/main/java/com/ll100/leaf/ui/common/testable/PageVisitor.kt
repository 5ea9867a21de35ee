/*
 * Visitor over page kinds whose overloads all do nothing by default, so an implementer overrides
 * only the ones it needs.
 */
package com.ll100.leaf.ui.common.testable

interface PageVisitor {
    fun visitPage(page: Page) {}

    fun visitPage(page: HtmlEntryItem) {}

    fun visitPage(page: SuitePage) {}

    fun visitPage(page: QuestionPage) {}
}
