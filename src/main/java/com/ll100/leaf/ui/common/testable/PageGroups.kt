/*
 * Keeps pages in an ordered list of groups: appendGroup opens a new group, and the other methods
 * read or edit the page at the tail.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.BaseModel

class PageGroups() : BaseModel() {
    var heading: TextPage? = null
    var groups: ArrayList<ArrayList<Page>> = ArrayList()

    fun appendGroup(page: Page) {
        groups.add(arrayListOf(page))
    }

    /**
     * Throws NoSuchElementException if no group exists yet, so appendGroup must have run at least
     * once first.
     */
    fun appendPageToLastGroup(page: Page) {
        groups.last().add(page)
    }

    /**
     * If the last group is empty, this falls back to the last page of the group before it, so
     * [[a,b],[]] gives b. With no groups, or with a single empty group, it returns null.
     */
    fun lastPage(): Page? {
        val lastGroup = groups.lastOrNull()
        if (lastGroup != null) {
            if (lastGroup.isNotEmpty()) {
                return lastGroup.lastOrNull()
            } else if (groups.size == 1) {
                return null
            } else {
                return groups[groups.size - 2].lastOrNull()
            }
        }

        return null
    }

    /**
     * A trailing empty group is dropped first, so [[a,b],[]] becomes [[a]]. This throws
     * NoSuchElementException when there are no groups or when the remaining last group is empty.
     */
    fun removeLastPage() {
        var lastGroup = groups.last()
        if (lastGroup.isEmpty() && groups.size > 1) {
            groups.remove(groups.last())
            lastGroup = groups.last()
        }
        lastGroup.remove(lastGroup.last())
        groups[groups.size - 1] = lastGroup
    }

    /**
     * The replacement goes into a new group, so [[a,b]] becomes [[a],[p]] rather than [[a,p]]. The
     * old group can be left empty.
     */
    fun replaceLastPage(page: Page) {
        val lastGroup = groups.last()
        lastGroup.remove(lastGroup.last())
        appendGroup(page)
    }

}
