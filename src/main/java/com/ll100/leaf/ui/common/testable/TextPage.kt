/*
 * A text page that absorbs the next page's entries when that page begins with a text element.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.ElementType2
import com.ll100.leaf.model.PaperElement

class TextPage(entry: PaperElement) : HtmlEntryItem(entry) {
  fun mergePage(page: Page): Boolean {
    // `first()` throws if the other page has no entries.
    if (page.entries.first().type == ElementType2.text) {
      this.entries.addAll(page.entries)
      return true
    }
    return false
  }
}
