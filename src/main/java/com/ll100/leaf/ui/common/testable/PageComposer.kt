/*
 * Turns an ordered list of paper elements into sections of grouped pages, then flattens them into
 * one page list. process resets sections to a single empty section and runs arrangeEntries, which
 * chooses the elements to render, opens a new section at each later primary heading and passes
 * other elements through addEntry and placePage. buildPages is called afterwards; it fills
 * pageHeadings, suitePages and questionPages while walking the sections. groupSpliter must be set
 * before a page follows an existing group, and subclasses must override canMergeIntoGroup, since
 * the base version throws.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.AnswerSheetItem
import com.ll100.leaf.model.ElementType2
import com.ll100.leaf.model.PaperElement
import com.ll100.leaf.model.SuiteCatalog

open class PageComposer {
    lateinit var sections: MutableList<PageGroups>
    lateinit var groupSpliter: (Page, List<Page>) -> Boolean
    /**
     * The default accepts every page; placePage silently drops any page this rejects.
     */
    var pageAcceptor: (Page, PageGroups) -> Boolean = { page: Page, section: PageGroups  -> true }

    /**
     * Filled by registerPage during buildPages: maps a page id to its section's heading, or to
     * null when the section has none; a repeated id overwrites the earlier entry.
     */
    val pageHeadings = HashMap<Long, HtmlEntryItem?>()
    val suites = SuiteCatalog()
    val suitePages = SuitePageStore()
    val questionPages = SuiteQuestionStore()

    fun createSection(): PageGroups {
        return PageGroups()
    }

    /**
     * The checks run in order, so a heading element never becomes a question page, and a question
     * never becomes a suite page.
     */
    fun createPage(entry: PaperElement): Page {
        return if (entry.type == ElementType2.heading) {
            HtmlEntryItem(entry)
        } else if (entry.isQuestion) {
            QuestionPage.create(entry)
        } else if (entry.type == ElementType2.suite) {
            SuitePage(entry)
        } else {
            MergeablePage(entry)
        }
    }

    /**
     * When the section has a heading, the page is first offered to the heading's mergePage and
     * only starts a new group if the heading refuses it.
     */
    fun addPageToSection(page: Page, section: PageGroups) {
        val heading = section.heading
        if (heading == null) {
            section.appendGroup(page)
        }
        else {
            val mergeResult = heading.mergePage(page)
            if (!mergeResult) {
                section.appendGroup(page)
            }
        }
    }

    /**
     * Only sections are reset; suites, pageHeadings and the two page stores keep what earlier
     * calls added.
     */
    fun process(entries: List<PaperElement>, revisionPendingItems: List<AnswerSheetItem> = arrayListOf()): PageComposer {
        this.sections = arrayListOf(createSection())
        this.arrangeEntries(entries, revisionPendingItems)
        return this
    }

    fun placePage(page: Page, section: PageGroups) {
        if (!pageAcceptor(page, section)) { return }
        // A section with no groups cannot be merged or split against, so the page goes through
        // addPageToSection instead.
        if (section.groups.lastOrNull() == null) {
            addPageToSection(page, section)
            return
        }
        val isSuccess = canMergeIntoGroup(page, section)
        if (isSuccess) return
        appendPage(page, section)
    }

    /**
     * The filter only decides whether a section is included: once any group passes, the heading
     * and every group of that section are registered, even groups that failed the filter.
     */
    fun buildPages(filter: (List<Page>) -> Boolean = { true }): MutableList<Page> {
        val pages = mutableListOf<Page>()
        this.sections.forEach { pagesBlock ->
            val groups = pagesBlock.groups.filter { filter(it) }
            if (groups.isEmpty()) {
                return@forEach
            }

            if (pagesBlock.heading != null) {
                this.registerPage(pagesBlock.heading!!, pages, pagesBlock)
            }
            pagesBlock.groups.forEach { group ->
                group.forEach { page ->
                    this.registerPage(page, pages, pagesBlock)
                }
            }
        }
        return pages
    }

    fun addEntry(entry: PaperElement, section: PageGroups) {
        val page = createPage(entry)
        // Completed pages are dropped here and never reach any section.
        if (page.completed) return
        placePage(page, section)
    }

    /**
     * Needs at least one group, because last() throws on an empty list; placePage checks for this
     * first.
     */
    fun appendPage(page: Page, section: PageGroups) {
        val pages = section.groups.last()
        val requireNewGroup = groupSpliter(page, pages)
        if (requireNewGroup) {
            section.appendGroup(page)
        } else {
            section.appendPageToLastGroup(page)
        }
    }

    open fun canMergeIntoGroup(page: Page, section: PageGroups): Boolean {
        throw NullPointerException()
    }

    fun registerPage(page: Page, pages: MutableList<Page>, section: PageGroups) {
        if (page is SuitePage) {
            this.suitePages.add(page)
        }
        if (page is QuestionPage) {
            this.questionPages.add(page)
        }
        this.pageHeadings[page.id] = section.heading
        pages.add(page)
    }

    fun arrangeEntries(entries: List<PaperElement>, revisionPendingItems: List<AnswerSheetItem>) {
        val renderableEntries = mutableListOf<PaperElement>()
        // With pending revision items, only the first pending question is shown, together with its heading or suite
        if (revisionPendingItems.isNotEmpty()) {
            renderableEntries.clear()
            val ids = revisionPendingItems.map { it.questionId }
            val filteredEntries = entries.filter { ids.contains(it.question?.id) }
            // Throws if no element's question id is among the pending items; the filtered list
            // keeps document order, not pending-item order.
            val firstEntry = filteredEntries.first()
            // Example: for entries [H1, Q1, H2, S7, Q7a, Q7b] with Q1 and Q7b pending, Q1 comes
            // first and has no suite, so the result is [H1, Q1].
            if (firstEntry.question?.suiteId == null) {
                // Only the last primary heading before the first pending question is kept, if there
                // is one, and the question follows it.
                val subEntries = entries.subList(0, entries.indexOf(firstEntry))
                subEntries.lastOrNull { it.isPrimaryHeading }?.also {
                    renderableEntries.add(it)
                }
                renderableEntries.add(firstEntry)
            } else {
                // Example: with only Q7b pending, S7 sits at index 3 and entries[2] is H2, which
                // gives [H2, S7, Q7b]; here only the directly preceding element is checked for a
                // heading.
                val suiteEntry = entries.first { firstEntry.question?.suiteId == it.suite?.id }
                val suiteEntryIndex = entries.indexOf(suiteEntry)
                if (suiteEntryIndex != 0) {
                    entries[suiteEntryIndex - 1].takeIf { it.isPrimaryHeading }?.also {
                        renderableEntries.add(it)
                    }
                }
                renderableEntries.add(suiteEntry)
                // Includes the first pending question itself, along with every other pending
                // question of the same suite.
                val continuePageEntries = filteredEntries.filter { it.question?.suiteId == firstEntry.question?.suiteId }
                renderableEntries.addAll(continuePageEntries)
            }
        } else {
            renderableEntries.clear()
            renderableEntries.addAll(entries)
        }

        renderableEntries.forEach { entry ->
            var section = sections.last()
            if (entry.type == ElementType2.suite) {
                this.suites.add(entry.suite!!)
            }
            if (entry.isPrimaryHeading) {
                // The first heading fills the initial section, which has no heading; each later
                // heading starts a new section.
                if (section.heading == null) {
                    section.heading = TextPage(entry)
                } else {
                    section = createSection()
                    section.heading = TextPage(entry)
                    sections.add(section)
                }
            } else {
                this.addEntry(entry, section)
            }
        }
    }
}
