/*
 * Inflates a fixed layout into this vertical LinearLayout and caches its five text views once, so
 * bind and render only set text. The two calls are independent. bind fills the homework title and
 * class line, and render fills the result lines and can be called again as the student's data
 * arrives. render's courseware is the model Courseware2, a different type from the account
 * Courseware2 that bind takes.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_english.R
import com.ll100.leaf.account.Courseware2
import com.ll100.leaf.account.HomeworkPaper
import com.ll100.leaf.account.Workathon
import com.ll100.leaf.model.HomeworkRecording
import com.ll100.leaf.utils.DateFormatter

/**
 * Header of a student's speaking homework as the teacher sees it: the homework and its class
 * (bind), then the student's result, time spent and finish time once known (render; nulls show
 * the homework as not done).
 */
class HomeworkSpeakableHeader(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val titleTextView: TextView
    private val clazzTextView: TextView
    private val scoreTextView: TextView
    private val spentTimeTextView: TextView
    private val finishedAtTextView: TextView

    init {
        orientation = VERTICAL
        // Inflating with this as root attaches the layout's children here, which is why
        // findViewById below can find them right away.
        LayoutInflater.from(context).inflate(R.layout.homework_speakable_header, this)
        titleTextView = findViewById(R.id.homework_speakable_header_title)
        clazzTextView = findViewById(R.id.homework_speakable_header_clazz)
        scoreTextView = findViewById(R.id.homework_speakable_header_score)
        spentTimeTextView = findViewById(R.id.homework_speakable_header_spent_time)
        finishedAtTextView = findViewById(R.id.homework_speakable_header_finished_at)
    }

    fun bind(workathon: Workathon, homework: Courseware2) {
        titleTextView.text = homework.coursewareName
        // The class full name and the subject name are separated by two spaces.
        clazzTextView.text = "${workathon.clazz.fullname}  ${workathon.subjectName}"
    }

    fun render(homeworkPaper: HomeworkPaper?, record: HomeworkRecording?, courseware: com.ll100.leaf.model.Courseware2) {
        // The score is shown as the record holds it. A missing record shows "-" after the
        // courseware name.
        scoreTextView.text = "${courseware.name}  得分: ${record?.score ?: "-"}"
        // A null record shows the "-:--" placeholder. Otherwise the spent time is formatted by
        // DateFormatter.formatDuration.
        spentTimeTextView.text = "用时: ${record?.let { DateFormatter.formatDuration(it.spentTime) } ?: "-:--"}"
        val finishedAt = homeworkPaper?.finishedAt
        // Only finishedAt decides between a finish time and "未完成", so a record that has a score
        // but no finishedAt still reads as not done.
        finishedAtTextView.text = if (finishedAt != null) "完成时间: ${DateFormatter.formatDate(finishedAt, DateFormatter.getDateTimePattern())}" else "未完成"
    }
}
