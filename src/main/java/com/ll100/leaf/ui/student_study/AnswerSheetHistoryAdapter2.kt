/*
 * Fills each row of the answer-sheet history list with one recording: when it was made, how long
 * it took, and a score tag. The score is the record's accuracy graded against the courseware's
 * standard. Tapping the row's content area passes the record back through selectSpeakableRecord.
 */
package com.ll100.leaf.ui.student_study

import android.widget.RelativeLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_english.R
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.HomeworkRecording
import com.ll100.leaf.utils.DateFormatter
import com.ll100.leaf.utils.ScoreFormatter

class AnswerSheetHistoryAdapter2(speakableRecords: List<HomeworkRecording>, private val courseware: Courseware2, val selectSpeakableRecord: (HomeworkRecording) -> Unit) : BaseQuickAdapter<HomeworkRecording, BaseViewHolder>(R.layout.answer_sheet_history_item, speakableRecords) {

    override fun convert(holder: BaseViewHolder, speakableRecord: HomeworkRecording) {
        val itemView = holder.itemView
        val createdAtTextView = itemView.findViewById<TextView>(R.id.answer_sheet_history_created_at_textView)
        val spentTimeTextView = itemView.findViewById<TextView>(R.id.answer_sheet_history_spent_time_textView)
        val contentLayout = itemView.findViewById<RelativeLayout>(R.id.answer_sheet_history_content_layout)
        val tagView = itemView.findViewById<TextView>(R.id.answer_sheet_history_tag)
        val valueView = itemView.findViewById<TextView>(R.id.answer_sheet_history_tag_value)

        createdAtTextView.text = DateFormatter.formatDateChina(speakableRecord.createdAt, DateFormatter.getDateTimePattern())
        speakableRecord.spentTime
        spentTimeTextView.text = "用时：" + DateFormatter.formatDuration(speakableRecord.spentTime)
        // Only the content layout, not the whole row, triggers the selection callback.
        contentLayout.setOnClickListener {
            selectSpeakableRecord(speakableRecord)
        }

        // Each row builds its config from the same courseware, so every record is scored against
        // one standard. gradeOf maps accuracy to a grade, and formatScore renders that grade in
        // the standard's form beside the standard's label.
        val config = courseware.standard.toV3()
        val grade = ScoreFormatter.gradeOf(speakableRecord.accuracy, config)
        tagView.text = config.label()
        valueView.text = ScoreFormatter.formatScore(config, grade)
    }
}
