/*
 * Plays a suite element's media as a MediaPage stage and, when applied, dispatches that element's
 * selection through the controller.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.PaperElement

class SuiteMediaStage(private val entry: PaperElement) : MediaPage(entry.suite!!.mediaUrl!!, entry.suite!!.mediaDuration!!.toDouble()) {
    override fun applyTheme(controller: ExamController) {
        super.applyTheme(controller)
        controller.dispatchEntrySelected(entry)
    }
}
