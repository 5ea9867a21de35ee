/*
 * Sets up a PageComposer so that no page starts a new group, and overrides the merge test so that
 * a page joins the group only by merging with the group's last page.
 */
package com.ll100.leaf.ui.common.testable

/**
 * Builds the pages the answering screens page through. A question page takes the page before it
 * into itself when both pages accept the merge, so questions that belong together (and the suite
 * a speaking question plays first) share one screen.
 */
class DefaultPageComposer : PageComposer() {
    init {
        // Groups only matter for filtering; every page after the first stays in the section's group.
        groupSpliter = { _, _ -> false }
    }

    /**
     * Merging needs all of these: a previous page, a QuestionPage that accepts it, the previous
     * page accepting it back when it is a question, and the previous page being a question or a
     * suite. For example, a question after a suite merges if the question accepts the suite.
     */
    override fun canMergeIntoGroup(page: Page, section: PageGroups): Boolean {
        val prevOne = section.lastPage() ?: return false
        if (page !is QuestionPage || !page.canMerge(prevOne)) {
            return false
        }
        if (prevOne is QuestionPage && !prevOne.canMerge(page)) {
            return false
        }
        if (prevOne !is QuestionPage && prevOne !is SuitePage) {
            return false
        }
        // The new page takes the earlier entries in front of its own and replaces the earlier
        // page, so entry order is kept.
        page.absorbPage(prevOne)
        section.replaceLastPage(page)
        return true
    }
}
