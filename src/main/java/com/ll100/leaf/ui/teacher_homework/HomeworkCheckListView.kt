/*
 * A list that shows each entry of the question page it visits, paired with that entry's unchecked
 * answer sheets. setup stores the sheet mapping and the click action, and visitPage builds the
 * adapter from them.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Context
import android.util.AttributeSet
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView
import com.ll100.leaf.model.PaperAttempt
import com.ll100.leaf.model.PaperElement
import com.ll100.leaf.ui.common.testable.PageVisitor
import com.ll100.leaf.ui.common.testable.QuestionPage

/**
 * List of a question page's questions with their unchecked answer counts; sits in a page row, so
 * it takes its full height. The rows are bound when the page is visited.
 */
class HomeworkCheckListView(context: Context, attrs: AttributeSet) : ExpandableHeightListView(context, attrs), PageVisitor {

    /**
     * Keyed by Long and passed whole to the adapter. It starts empty.
     */
    private var uncheckedAnswerSheetsMapping: Map<Long, Set<PaperAttempt>> = HashMap()
    private var clickQuestionItemAction: (PaperElement) -> Unit = {}

    init {
        // Measures to the full height of all rows so the list does not scroll inside its parent.
        isExpanded = true
    }

    /**
     * Must run before visitPage, which reads both fields. Until then the mapping is empty and
     * clicks do nothing.
     */
    fun setup(uncheckedAnswerSheetsMapping: Map<Long, Set<PaperAttempt>>, clickQuestionItemAction: (PaperElement) -> Unit) {
        this.uncheckedAnswerSheetsMapping = uncheckedAnswerSheetsMapping
        this.clickQuestionItemAction = clickQuestionItemAction
    }

    override fun visitPage(page: QuestionPage) {
        adapter = HomeworkCheckDetailAdapter(page.entries, uncheckedAnswerSheetsMapping, clickQuestionItemAction)
    }
}
