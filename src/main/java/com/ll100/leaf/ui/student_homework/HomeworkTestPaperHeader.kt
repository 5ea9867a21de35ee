/*
 * Header view for a homework test paper that fills its own inflated layout through a set of show
 * methods. showHomeworkInfo writes the course name, the deadline and an optional partition name.
 * showFinishedAndSpent writes the finish and spent times. showResult and showResultSummary grade
 * an accuracy against a standard with ScoreFormatter, then reveal the result row. showProgress
 * chains the time and result-summary steps in that order. The views are bound lazily by id, so
 * they resolve only after the init block has inflated the layout into this view.
 */
package com.ll100.leaf.ui.student_homework

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.percentlayout.widget.PercentRelativeLayout
import com.ll100.bang_english.R
import com.ll100.leaf.account.Courseware2
import com.ll100.leaf.account.CoursewareStandard
import com.ll100.leaf.account.HomeworkPaper
import com.ll100.leaf.account.PaperSummary
import com.ll100.leaf.account.TestPaper
import com.ll100.leaf.account.Workathon
import com.ll100.leaf.model.HomeworkRecording
import com.ll100.leaf.utils.DateFormatter
import com.ll100.leaf.utils.ScoreFormatter
import kotterknife.bindView

class HomeworkTestPaperHeader(
    context: Context,
    attrs: AttributeSet
) : PercentRelativeLayout(context, attrs) {

    val startButton by bindView<Button>(R.id.homework_test_paper_header_start_button)

    val courseTextView by bindView<TextView>(R.id.homework_test_paper_header_courseware)
    val finishedTimeTextView by bindView<TextView>(R.id.homework_test_paper_header_finished_time)
    val detailShowTextView by bindView<TextView>(R.id.homework_test_paper_header_show_detail)
    val spentTimeTextView by bindView<TextView>(R.id.homework_test_paper_header_spent_time)
    val deadlineAtTextView by bindView<TextView>(R.id.homework_test_paper_header_deadline_at)
    val partNameTextView by bindView<TextView>(R.id.homework_test_paper_header_part_name)
    val resultLinearLayout by bindView<LinearLayout>(R.id.homework_test_paper_result_layout)
    val resultTagTextView by bindView<TextView>(R.id.homework_test_paper_result_tag)
    val resultValueTextView by bindView<TextView>(R.id.homework_test_paper_result_value)
    val statusTextView by bindView<TextView>(R.id.homework_status_text)

    init {
        // Passing this as the root attaches the inflated children directly to the header, which is
        // where every bindView lookup searches.
        LayoutInflater.from(context).inflate(R.layout.homework_test_paper_header, this)
    }

    fun showHomeworkInfo(workathon: Workathon, homework3: Courseware2) {
        courseTextView.text = homework3.coursewareName
        deadlineAtTextView.text =
            "截止时间: ${DateFormatter.formatDateChina(workathon.deadlineAt!!, DateFormatter.getDateTimePattern())}"

        // With no partition name, the row is set to GONE instead of left empty, so it takes no
        // space in the layout.
        if(homework3.partitionName != null){
            partNameTextView.visibility = View.VISIBLE
            partNameTextView.text = homework3.partitionName
        } else {
            partNameTextView.visibility = View.GONE
        }
    }

    /**
     * A null paper means nothing was submitted, and both labels show the not-finished text. A
     * paper with a null finishedAt still shows its spent time, with the not-finished text only for
     * the finish time.
     */
    fun showFinishedAndSpent(homeworkPaper: HomeworkPaper?) {
        if (homeworkPaper != null) {
            finishedTimeTextView.text =
                "完成时间: ${homeworkPaper.finishedAt?.let {
                    DateFormatter.formatDateChina(
                        it,
                        DateFormatter.getDateTimePattern()
                    )
                } ?: "尚未完成"}"
            spentTimeTextView.text = "用时: ${DateFormatter.formatDuration(homeworkPaper.spentTime)}"
        } else {
            finishedTimeTextView.text = "完成时间: 尚未完成"
            spentTimeTextView.text = "所用时间: 尚未完成"
        }
    }

    /**
     * The paper's own standard is used for grading, for the tag label and for score formatting, so
     * the tag and the value always agree.
     */
    fun showResult(answerSheet: PaperSummary, testPaper: TestPaper) {
        val standard = testPaper.standard
        val grade = ScoreFormatter.gradeOf(answerSheet.accuracy, standard)
        resultTagTextView.text = standard.label()
        resultValueTextView.text = ScoreFormatter.formatScore(standard, grade)
        resultLinearLayout.visibility = View.VISIBLE
    }

    fun showProgress(homeworkPaper: HomeworkPaper?, homeworkRecording: HomeworkRecording?, standard: CoursewareStandard) {
        if (homeworkPaper != null) {
            finishedTimeTextView.text =
                "完成时间: ${DateFormatter.formatDateChina(
                    homeworkPaper.finishedAt!!,
                    DateFormatter.getDateTimePattern()
                )}"
        } else {
            finishedTimeTextView.text = "完成时间: 尚未完成"
        }
        // Runs after the branch above and writes the finish-time text again from the same paper,
        // so its text is the one left on screen.
        showFinishedAndSpent(homeworkPaper)
        showResultSummary(homeworkRecording, standard)
    }

    /**
     * A null recording changes nothing, so the result row keeps whatever visibility and text it
     * already had.
     */
    fun showResultSummary(homeworkRecording: HomeworkRecording?, standard: CoursewareStandard) {
        if (homeworkRecording != null) {
            val grade = ScoreFormatter.gradeOf(homeworkRecording.accuracy, standard)
            resultTagTextView.text = standard.label()
            resultValueTextView.text = ScoreFormatter.formatScore(standard, grade)
            resultLinearLayout.visibility = View.VISIBLE
        }
    }
}
