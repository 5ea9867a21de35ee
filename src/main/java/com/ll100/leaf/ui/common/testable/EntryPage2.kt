/*
 * A PendingEntry subtype built from one PaperElement, with no members of its own.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.PaperElement

class EntryPage2(entry: PaperElement) : PendingEntry(entry)
