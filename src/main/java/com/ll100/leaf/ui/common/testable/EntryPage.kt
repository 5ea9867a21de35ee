/*
 * An EntryStage built from a single paper element, adding nothing more.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.PaperElement

class EntryPage(entry: PaperElement) : EntryStage(entry) {
}
