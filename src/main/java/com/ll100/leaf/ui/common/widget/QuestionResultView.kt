/*
 * Builds a vertical stack of footer views showing a question's grading result. It shows either a
 * notice that the question is not yet graded, or a score line plus any comments, all drawn from
 * the presenter's inputs.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import com.ll100.leaf.model.InputStatus
import com.ll100.leaf.model.Question
import com.ll100.leaf.ui.common.testable.QuestionFooterView
import com.ll100.leaf.ui.common.testable.QuestionPresenter
import com.ll100.leaf.utils.DateFormatter
import com.ll100.leaf.utils.ScoreUtils
import org.apache.commons.math3.fraction.BigFraction
import org.jetbrains.anko.dip

class QuestionResultView(context: Context) : LinearLayout(context) {
    init {
        this.orientation = LinearLayout.VERTICAL
    }

    fun showQuestionResult(presenter: QuestionPresenter, question: Question, questionScore: BigFraction) {
        val items: MutableList<LinearLayout> = mutableListOf()
        val inputs = presenter.getInputsForQuestion(question)
        val sheetItem = presenter.revisionPendingItems.firstOrNull { it.questionId == question.id }

        // The do/while(false) is a breakable block: break skips the score and comment views,
        // leaving only the notice.
        do {
            if (question.manualCheck && inputs.firstOrNull { it.status == InputStatus.pending } != null) {
                items.add(createTextView("该题尚未批改"))
                break
            }

            // Null input scores count as zero; for example, inputs scored 1/2, null and 1/4 total
            // 3/4.
            val totalScore = inputs.fold(BigFraction.ZERO) { score, input -> ScoreUtils.add(score, input.score ?: BigFraction.ZERO) }
            val input = inputs.firstOrNull { it.questionId == question.id }
            // A null input, where none matches the question id, also passes this check, so the
            // score line is still shown.
            if (input?.status != InputStatus.pending) {
                val scoreStatus = "得分: ${DateFormatter.formatScore(totalScore)} / ${DateFormatter.formatScore(questionScore)}"
                items.add(QuestionFooterView(context).also { it.setStatusMessage(scoreStatus, input, sheetItem) })
            }
            // Comments are gathered from all inputs, blank ones are dropped, and the rest are
            // joined with commas.
            val comments = inputs.mapNotNull { it.comment }
                    .filterNot { it.isBlank() }
            if (comments.count() > 0) {
                items.add(createTextView("评语: ${comments.joinToString(", ")}"))
            }
        } while (false)

        for (item in items) {
            // Every item gets full-width params with 10dp margins on all sides.
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            val margin = context.dip(10)
            params.setMargins(margin, margin, margin, margin)
            item.layoutParams = params

            addView(item)
        }
    }

    fun createTextView(text: String) = QuestionFooterView(context).also { it.setMessage(text) }
}
