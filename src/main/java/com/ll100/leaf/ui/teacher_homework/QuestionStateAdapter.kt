/*
 * Lists one row per student for a single question and labels each row correct or wrong. It does
 * this by comparing the question's full score with that student's summed score on the question.
 * Each row's sheet is found by matching the sheet's student id to the row's student. Tapping a row
 * passes that sheet and student to clickAction.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_english.R
import com.ll100.leaf.model.CoursewareSelection as Homework
import com.ll100.leaf.model.PaperAttempt
import com.ll100.leaf.model.PaperElement
import com.ll100.leaf.utils.ScoreUtils
import com.ll100.leaf.account.WorkathonStudent as Workathoner
import org.apache.commons.math3.fraction.BigFraction

/**
 * Row positions follow workathoners, and checkedQuestionAnswerSheets must hold a sheet for each of
 * them, because onBindViewHolder dereferences the match with !!.
 */
class QuestionStateAdapter(private val workathoners: List<Workathoner>,
                           private val checkedQuestionAnswerSheets: List<PaperAttempt>,
                           private val context: Context,
                           private val questionEntry: PaperElement,
                           homework: Homework,
                           val clickAction: (answerSheet: PaperAttempt, workathoner: Workathoner) -> Unit): RecyclerView.Adapter<QuestionStateAdapter.QuestionStateViewHolder>() {

    override fun onBindViewHolder(holder: QuestionStateViewHolder, position: Int) {
        val workathoner = workathoners[position]
        holder.titleView.text = workathoner.student.name

        // Takes the first sheet whose student id matches, so any later sheet for the same student
        // is ignored.
        val answerSheet = checkedQuestionAnswerSheets.find { it.studentId == workathoner.student.id }
        val thisSheetUserInputs = answerSheet!!.userInputs!!.filter { it.questionId == questionEntry.question?.id }
        // Sums every input of this sheet for the question, with null scores as zero. For example,
        // a 2-point question with inputs scored 1 and 1 shows 正确, while inputs scored 1 and null
        // show 错误.
        val thisSheetQuestionScore = thisSheetUserInputs.fold(BigFraction.ZERO as BigFraction) { sum, item -> ScoreUtils.add(sum, item.score ?: BigFraction.ZERO) }
        // Only an exact match with the full question score counts as correct, so partial credit is
        // shown as wrong.
        if (questionEntry.questionScore == thisSheetQuestionScore) {
            holder.stateTextView.text = "正确"
            holder.stateTextView.setTextColor(ContextCompat.getColor(context, R.color.question_stat_correct))
        } else {
            holder.stateTextView.text = "错误"
            holder.stateTextView.setTextColor(ContextCompat.getColor(context, R.color.question_stat_wrong))
        }

        holder.itemView.setOnClickListener { clickAction(answerSheet, workathoner) }
    }

    /**
     * Looks up the title and state views once per inflated row, so each later bind reuses them.
     */
    inner class QuestionStateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val stateTextView: TextView
        val titleView: TextView

        init {
            titleView = itemView.findViewById(R.id.teacher_publish_clazz_item_title)
            stateTextView = itemView.findViewById(R.id.question_state_text)
        }
    }

    override fun getItemCount(): Int {
        return workathoners.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuestionStateViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.question_state_recycle_item, parent, false);
        return QuestionStateViewHolder(view)
    }
}
