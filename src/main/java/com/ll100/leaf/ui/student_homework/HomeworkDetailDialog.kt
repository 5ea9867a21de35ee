/*
 * Shows a dialog with the details of one assigned homework: who assigned it, the class, the
 * remark, the publish, deadline and finish times, and either paper figures or courseware info.
 * onCreate sets the layout first, fills the assignment fields, then takes one of two binding paths
 * depending on whether a Paper was supplied. Every view accessor calls findViewById on each read,
 * so the bind methods work only after setContentView. show stretches the window to full width once
 * it is displayed.
 */
package com.ll100.leaf.ui.student_homework

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import com.ll100.bang_english.R
import com.ll100.leaf.account.Courseware2
import com.ll100.leaf.account.HomeworkPaper
import com.ll100.leaf.account.Workathon
import com.ll100.leaf.model.Paper
import com.ll100.leaf.utils.DateFormatter

/**
 * studentHomework is null when there is no student record, and coursewareCode is shown only on the
 * path without a Paper.
 */
class HomeworkDetailDialog(context: Context,
                           private val workathon3: Workathon,
                           private val homework3: Courseware2,
                           private val studentHomework: HomeworkPaper?,
                           private val courseware: Paper?,
                           private val coursewareCode: String) : AppCompatDialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_homework_detail)
        dismissButton.setOnClickListener { dismiss() }

        bindWorkathon()

        // A non-null Paper selects the paper view with question count and total score; otherwise
        // the courseware title and the supplied code are shown.
        if (courseware != null ) {
            bindCourseware()
        } else {
            bindHomework()
        }
    }

    fun bindHomework() {
        // The paper-only rows are hidden and the courseware title row is shown, because there is
        // no Paper to fill those rows.
        questionCountLayout.visibility = View.GONE
        totalScoreLayout.visibility = View.GONE
        courseTitleLayout.visibility = View.VISIBLE
        coursewareTitle.text = homework3.coursewareName

        volumeNameTextView.text = homework3.schoolbook.fullname
        textbookSeriesTextView.text = homework3.textbookName
        coursewareCodeTextView.text = coursewareCode
    }

    fun bindCourseware() {
        courseTitleLayout.visibility = View.GONE
        volumeNameTextView.text = homework3.schoolbook.fullname
        textbookSeriesTextView.text = homework3.textbookName
        // The !! holds because onCreate calls this only when courseware is non-null; the smart
        // cast after it lets the following lines use courseware directly.
        questionCountTextView.text = courseware!!.questionsCount.toString()
        totalScoreTextView.text = courseware.totalScore
        coursewareCodeTextView.text = courseware.code
    }

    override fun show() {
        super.show()
        // Attributes are changed after super.show() so they apply to the displayed window; writing
        // them back makes the width match the parent while the height follows the content.
        val layoutParams = window!!.attributes
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window!!.attributes = layoutParams
    }

    fun bindWorkathon() {
        assignerNameTextView.text = workathon3.assignerName
        clazzFullnameTextView.text = workathon3.clazz.fullname
        // A null or empty remark shows a fixed placeholder instead of a blank row.
        if (workathon3.remark.isNullOrEmpty()) {
            remarkTextView.text = "无"
        } else {
            remarkTextView.text = workathon3.remark
        }
        publishedOnTextView.text = DateFormatter.formatDate(workathon3.publishedAt, DateFormatter.getDateTimePattern())
        deadlineOnTextView.text = DateFormatter.formatDateChina(workathon3.deadlineAt, DateFormatter.getDateTimePattern())

        // A finish time appears only for an existing, finished record, and finishedAt!! relies on
        // isFinished implying that a finish time is set; both other cases show the placeholder.
        if (studentHomework != null) {
            if (studentHomework.isFinished) {
                spentTimeTextView.text = DateFormatter.formatDateChina(studentHomework.finishedAt!!, DateFormatter.getDateTimePattern())
            } else {
                spentTimeTextView.text = "无"
            }
        } else {
            spentTimeTextView.text = "无"
        }
    }

    /**
     * Each accessor looks up its view on every read and throws if the id is absent from the
     * current content view.
     */
    val assignerNameTextView: TextView
        get() = findViewById(R.id.homework_detail_assigner_name)!!

    val clazzFullnameTextView: TextView
        get() = findViewById(R.id.homework_detail_clazz_fullname)!!

    val publishedOnTextView: TextView
        get() = findViewById(R.id.homework_detail_published_on)!!

    val deadlineOnTextView: TextView
        get() = findViewById(R.id.homework_detail_deadline_on)!!

    val remarkTextView: TextView
        get() = findViewById(R.id.homework_detail_remark)!!

    val volumeNameTextView: TextView
        get() = findViewById(R.id.homework_detail_series_volume_name)!!

    val textbookSeriesTextView: TextView
        get() = findViewById(R.id.homework_detail_textbook_series)!!

    val questionCountTextView: TextView
        get() = findViewById(R.id.homework_detail_question_count)!!

    val totalScoreTextView: TextView
        get() = findViewById(R.id.homework_detail_total_score)!!

    val spentTimeTextView: TextView
        get() = findViewById(R.id.homework_detail_spent_time)!!

    val dismissButton: Button
        get() = findViewById(R.id.homework_detail_dismiss)!!

    val questionCountLayout: LinearLayout
        get() = findViewById(R.id.homework_detail_question_count_layout)!!

    val totalScoreLayout: LinearLayout
        get() = findViewById(R.id.homework_detail_total_score_layout)!!

    val courseTitleLayout: LinearLayout
        get() = findViewById(R.id.homework_detail_courseware_layout)!!

    val coursewareTitle: TextView
        get() = findViewById(R.id.homework_detail_courseware_title)!!

    val coursewareCodeTextView: TextView
        get() = findViewById(R.id.homework_detail_courseware_code)!!
}
