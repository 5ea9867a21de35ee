/*
 * Shows statistics for one page of a question paper as a grid whose cells come from
 * QuestionStatAdapter. bindStatistics only stores the data, and the adapter is built from those
 * stored values in visitPage. So bindStatistics has to run before the page is visited, or the grid
 * binds empty maps, zero students and a no-op click.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Context
import android.util.AttributeSet
import com.ll100.leaf.model.InputStatus
import com.ll100.leaf.model.PaperAttempt
import com.ll100.leaf.model.PaperElement
import com.ll100.leaf.ui.common.testable.PageVisitor
import com.ll100.leaf.ui.common.testable.QuestionPage
import com.ll100.leaf.ui.common.widget.ExpandableGridView
import org.apache.commons.math3.fraction.BigFraction

/**
 * Grid of per-question statistics charts for one question page; the page's entries are bound
 * when the page is visited, using the statistics given to bindStatistics.
 */
class WorkathonStatisticsGridView(context: Context, attrs: AttributeSet) : ExpandableGridView(context, attrs), PageVisitor {

    /**
     * These two-level maps are kept exactly as passed to bindStatistics and are read only when
     * visitPage builds the adapter.
     */
    private var questionStatMapping: Map<Long, Map<Long, InputStatus>> = HashMap()
    private var questionScoreMapping: Map<Long, Map<Long, BigFraction>> = HashMap()
    private var workathonersCount: Int = 0
    private var answerSheets: ArrayList<PaperAttempt> = ArrayList()
    private var onItemClick: (PaperElement) -> Unit = {}

    /**
     * Takes the size of one cell in pixels rather than a column count: the grid fits as many
     * columns of that width as there is room for.
     */
    override fun setNumColumns(numColumns: Int) {
        // columnWidth takes the passed value in pixels. For example, 120 on a grid about 500 px
        // wide fits four columns.
        columnWidth = numColumns
        super.setNumColumns(AUTO_FIT)
    }

    fun bindStatistics(
        questionStatMapping: Map<Long, Map<Long, InputStatus>>,
        questionScoreMapping: Map<Long, Map<Long, BigFraction>>,
        workathonersCount: Int,
        answerSheets: ArrayList<PaperAttempt>,
        onItemClick: (PaperElement) -> Unit
    ) {
        this.questionStatMapping = questionStatMapping
        this.questionScoreMapping = questionScoreMapping
        this.workathonersCount = workathonersCount
        this.answerSheets = answerSheets
        this.onItemClick = onItemClick
    }

    override fun visitPage(page: QuestionPage) {
        // Each visit replaces the adapter, so the grid always shows the page visited last.
        adapter = QuestionStatAdapter(page.entries, questionStatMapping, questionScoreMapping, workathonersCount, answerSheets, onItemClick)
    }
}
