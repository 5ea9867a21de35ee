/*
 * A PendingEntry built from a paper element, adding no members.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.PaperElement

class TestEntryItem(entry: PaperElement) : PendingEntry(entry)
