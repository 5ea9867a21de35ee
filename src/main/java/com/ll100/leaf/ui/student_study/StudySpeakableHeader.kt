/*
 * A compound view that inflates its own layout into itself and exposes the inner views through
 * getters. Each getter calls findViewById on every access, so nothing is cached. The first bind
 * fills the names, and the second fills or hides the last-record rows.
 */
package com.ll100.leaf.ui.student_study

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_english.R
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.HomeworkRecording
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.utils.DateFormatter
import com.ll100.leaf.utils.ScoreFormatter

/**
 * Header of the self-study speaking screens: the courseware and schoolbook, the result of the
 * shown record and the start button.
 */
class StudySpeakableHeader(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * Orientation is set before inflating. Inflating with this as the root attaches the layout's
     * children directly to this LinearLayout.
     */
    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.study_speakable_header, this)
    }

    val coursewareNameTextView: TextView get() = findViewById(R.id.study_speakable_header_courseware)
    val schoolbookNameTextView: TextView get() = findViewById(R.id.study_speakable_header_schoolbook)
    val recordInfoTextView: TextView get() = findViewById(R.id.study_speakable_header_record)
    val resultLayout: LinearLayout get() = findViewById(R.id.study_speakable_header_result_layout)
    val resultTagTextView: TextView get() = findViewById(R.id.study_speakable_header_result_tag)
    val resultValueTextView: TextView get() = findViewById(R.id.study_speakable_header_result_value)
    val startButton: Button get() = findViewById(R.id.study_speakable_header_start_button)

    /**
     * The schoolbook row shows a Textbook's fullname.
     */
    fun bind(courseware: Courseware2, schoolbook: Textbook) {
        coursewareNameTextView.text = courseware.name
        schoolbookNameTextView.text = schoolbook.fullname
    }

    /**
     * A null record hides the result row; a record is graded against the courseware's standard.
     */
    fun bind(record: HomeworkRecording?, courseware: Courseware2) {
        // Both rows are hidden and their old texts are left in place. A header rebound for a
        // courseware without records therefore shows nothing stale.
        if (record == null) {
            recordInfoTextView.visibility = View.GONE
            resultLayout.visibility = View.GONE
            return
        }
        // The creation time is formatted with the shared date-time pattern. spentTime goes through
        // formatDuration.
        recordInfoTextView.text = "练习时间: ${DateFormatter.formatDateChina(record.createdAt, DateFormatter.getDateTimePattern())}  用时: ${DateFormatter.formatDuration(record.spentTime)}"
        recordInfoTextView.visibility = View.VISIBLE

        // The converted standard drives the grade, the label and the formatted value together, so
        // the three always agree.
        val standard = courseware.standard.toV3()
        val grade = ScoreFormatter.gradeOf(record.accuracy, standard)
        resultTagTextView.text = standard.label()
        resultValueTextView.text = ScoreFormatter.formatScore(standard, grade)
        // The row is made visible only after all its texts are set.
        resultLayout.visibility = View.VISIBLE
    }
}
