/*
 * Shows a student's past attempts at one paper as a RecyclerView list, one row per PaperAttempt in
 * the order given. Each row shows when the attempt was made, how long it took, and a grade label
 * and score. The grade comes from the attempt's accuracy under the paper's scoring standard.
 * Tapping a row hands that attempt to the selectAnswerSheet callback, and the caller decides what
 * happens next.
 */
package com.ll100.leaf.ui.student_study

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_english.R
import com.ll100.leaf.model.PaperAttempt
import com.ll100.leaf.model.Paper
import com.ll100.leaf.utils.DateFormatter
import com.ll100.leaf.utils.ScoreFormatter

/**
 * answerSheetHistories is read by position only, so row order is the list's order. testPaper
 * supplies one scoring standard that every row uses.
 */
class AnswerSheetHistoryAdapter(private val answerSheetHistories: List<PaperAttempt>, private val testPaper: Paper, context: Context, val selectAnswerSheet: (PaperAttempt) -> Unit): RecyclerView.Adapter<AnswerSheetHistoryAdapter.AnswerSheetHistoryViewHolder>() {

    override fun onBindViewHolder(holder: AnswerSheetHistoryViewHolder, position: Int) {
        val answerSheetHistory = answerSheetHistories[position]
        holder.createdAtTextView.text = DateFormatter.formatDateChina(answerSheetHistory.createdAt, DateFormatter.getDateTimePattern())

        // A null spentTime gives an empty string, so the row still shows the prefix with nothing
        // after it rather than failing.
        val duration = answerSheetHistory.spentTime?.let {
            DateFormatter.formatDuration(it)
        } ?: ""
        holder.spentTimeTextView.text = "用时：$duration"

        // Binding sets a new listener every time, replacing the last one, so a recycled holder
        // always reports the attempt it now shows.
        holder.contentLayout.setOnClickListener {
            selectAnswerSheet(answerSheetHistory)
        }
        // The standard is converted again for each row. Both the label and the formatted score use
        // that same converted value, so they always agree.
        val standard = testPaper.standard.toV3()
        val score = ScoreFormatter.gradeOf(answerSheetHistory.accuracy, standard)
        holder.tagTextView.text = standard.label()
        holder.tagValueTextView.text = ScoreFormatter.formatScore(standard, score)
    }

    override fun getItemCount(): Int {
        return answerSheetHistories.size
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row itself. The parent is passed
     * only so the item's layout params apply.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AnswerSheetHistoryViewHolder {
        val view =
                LayoutInflater.from(parent.context).inflate(R.layout.answer_sheet_history_item, parent, false)
        return AnswerSheetHistoryViewHolder(view)
    }

    /**
     * The five views are looked up once when the holder is created, so binding only sets text and
     * listeners.
     */
    inner class AnswerSheetHistoryViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val createdAtTextView: TextView
        val spentTimeTextView: TextView
        val contentLayout: RelativeLayout
        val tagTextView: TextView
        val tagValueTextView: TextView

        init {
            createdAtTextView = view.findViewById(R.id.answer_sheet_history_created_at_textView)
            spentTimeTextView = view.findViewById(R.id.answer_sheet_history_spent_time_textView)
            contentLayout = view.findViewById(R.id.answer_sheet_history_content_layout)
            tagTextView = view.findViewById(R.id.answer_sheet_history_tag)
            tagValueTextView = view.findViewById(R.id.answer_sheet_history_tag_value)
        }
    }


}
