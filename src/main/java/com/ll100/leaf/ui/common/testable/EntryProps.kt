/*
 * Subclasses PendingEntry for a PaperElement without adding any members of its own.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.PaperElement

internal class EntryProps(entry: PaperElement) : PendingEntry(entry)
