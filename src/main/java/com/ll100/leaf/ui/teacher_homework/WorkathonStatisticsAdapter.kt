/*
 * Turns a list of pages into views for the workathon statistics screen. render visits each page: a
 * question page becomes a statistics grid bound to the per-question status and score mappings,
 * participant count, current answer sheets and click callback. An HTML entry becomes a primary or
 * secondary header layout with no data bound. The mappings are fixed at construction, while the
 * answer sheets and pages can be replaced later.
 */
package com.ll100.leaf.ui.teacher_homework

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ll100.bang_english.R
import com.ll100.leaf.model.InputStatus
import com.ll100.leaf.model.PaperAttempt
import com.ll100.leaf.model.PaperElement
import com.ll100.leaf.model.ValueHolder
import com.ll100.leaf.ui.common.testable.HtmlEntryItem
import com.ll100.leaf.ui.common.testable.Page
import com.ll100.leaf.ui.common.testable.PageVisitor
import com.ll100.leaf.ui.common.testable.QuestionPage
import com.ll100.leaf.utils.ScreenUtils
import org.apache.commons.math3.fraction.BigFraction

class WorkathonStatisticsAdapter(
  pages: ArrayList<Page>,
  val questionStatMapping: kotlin.collections.Map<Long, kotlin.collections.Map<Long, InputStatus>>,
  val questionScoreMapping: kotlin.collections.Map<Long, kotlin.collections.Map<Long, BigFraction>>,
  val workathonersCount: Int,
  answerSheets: ArrayList<PaperAttempt>,
  val onItemClick: (PaperElement) -> Unit
) : PageAdapter(pages) {

    /**
     * Read by each grid only when it is rendered, which is why updateAnswerSheets notifies a full
     * data change after replacing it.
     */
    var answerSheets: ArrayList<PaperAttempt> = answerSheets
        private set

    override fun render(page: Page, parent: ViewGroup, result: ValueHolder<View>) {
        page.accept(object : PageVisitor {
            override fun visitPage(page: QuestionPage) {
                val gridView = LayoutInflater.from(parent.context).inflate(R.layout.workathon_statistics_grid, parent, false) as WorkathonStatisticsGridView
                val maxItemHeight = ScreenUtils.dpToPx(parent.context, 80f)

                // The argument is 80 dp converted to pixels for the current display.
                gridView.setNumColumns(maxItemHeight)
                gridView.bindStatistics(questionStatMapping, questionScoreMapping, workathonersCount, answerSheets, onItemClick)

                result.value = gridView
            }

            override fun visitPage(page: HtmlEntryItem) {
                if (page.isPrimaryHeading) {
                    result.value = LayoutInflater.from(parent.context).inflate(R.layout.workathon_statistics_header, parent, false)
                } else {
                    result.value = LayoutInflater.from(parent.context).inflate(R.layout.workathon_statistics_secondary_header, parent, false)
                }
            }
        })
    }

    fun updateAnswerSheets(answerSheets: ArrayList<PaperAttempt>) {
        this.answerSheets = answerSheets
        notifyDataSetChanged()
    }

    fun updatePages(pages: List<Page>) {
        setPages(pages)
        notifyDataSetChanged()
    }
}
