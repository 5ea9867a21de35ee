/*
 * Plays a question's begin media and, on applying a theme, tells the controller its element was
 * selected.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.PaperElement

class AudioPage(private var entry: PaperElement) : MediaPage(entry.question!!.beginMediaUrl!!, entry.question!!.beginMediaDuration!!.toDouble()) {
  override fun applyTheme(controller: ExamController) {
    super.applyTheme(controller)
    controller.dispatchEntrySelected(entry)
  }
}
