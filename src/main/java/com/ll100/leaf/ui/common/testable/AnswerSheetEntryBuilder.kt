package com.ll100.leaf.ui.common.testable

/**
 * Groups question pages and HTML items into sections. A new group starts when an HTML item follows
 * a question page.
 */
class AnswerSheetEntryBuilder(private val combineQuestion: Boolean) : PageComposer() {
    init {
        pageAcceptor = { page, _ -> page is QuestionPage || page is HtmlEntryItem }
        groupSpliter = { page, pages ->
            val last = pages.last()
            page is HtmlEntryItem && last is QuestionPage
        }
    }

    override fun canMergeIntoGroup(page: Page, section: PageGroups): Boolean {
        val prevOne = section.lastPage()

        if (prevOne != null && page is QuestionPage && prevOne is QuestionPage) {
           // Merging puts the earlier page's entries at the front of the new page, so entry order
           // is kept. The merged page then replaces the section's last page.
           if (combineQuestion) {
               page.entries.addAll(0, prevOne.entries)
               section.replaceLastPage(page)
               return true
           }
        }

        return false
    }
}
