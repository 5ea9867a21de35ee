/*
 * The compound header of the self-study test paper screen, inflated into itself, with its inner
 * views looked up on each access. The screen calls one setter per piece of data. Each setter
 * writes only its own views, so they can be called in any order and again after a reload.
 * setAnswerSheet both fills the last-attempt rows and makes them visible.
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
import com.ll100.leaf.account.Courseware
import com.ll100.leaf.account.Schoolbook
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.PaperAttempt
import com.ll100.leaf.utils.DateFormatter
import com.ll100.leaf.utils.ScoreFormatter

/**
 * Header of the self-study test paper screen: courseware and schoolbook names, the paper's size,
 * the latest answer sheet's result, the member tip and the answer button.
 */
class StudyTestPaperHeader(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * Orientation is set before inflating. Inflating with this as the root attaches the layout's
     * children to this view.
     */
    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.study_test_paper_header, this)
    }

    val coursewareNameTextView: TextView get() = findViewById(R.id.study_test_paper_header_courseware)
    val schoolbookNameTextView: TextView get() = findViewById(R.id.study_test_paper_header_schoolbook)
    val paperInfoTextView: TextView get() = findViewById(R.id.study_test_paper_header_paper_info)
    val answerSheetInfoTextView: TextView get() = findViewById(R.id.study_test_paper_header_answer_sheet)
    val resultLayout: LinearLayout get() = findViewById(R.id.study_test_paper_header_result_layout)
    val resultTagTextView: TextView get() = findViewById(R.id.study_test_paper_header_result_tag)
    val resultValueTextView: TextView get() = findViewById(R.id.study_test_paper_header_result_value)
    val vipTipTextView: TextView get() = findViewById(R.id.study_test_paper_header_vip_tip)
    val answerButton: Button get() = findViewById(R.id.study_test_paper_header_answer_button)

    fun setCourseware(courseware: Courseware) {
        coursewareNameTextView.text = courseware.name
    }

    fun setSchoolbook(schoolbook: Schoolbook) {
        schoolbookNameTextView.text = schoolbook.fullname
    }

    fun setTestPaper(testPaper: Paper) {
        // Example: a paper with 20 questions and a total of 100 gives "共 20 题, 总分 100".
        paperInfoTextView.text = "共 ${testPaper.questionsCount} 题, 总分 ${testPaper.totalScore}"
    }

    /**
     * The result is graded against the paper's standard, as in the answer sheet history list.
     */
    fun setAnswerSheet(answerSheet: PaperAttempt, testPaper: Paper) {
        // spentTime may be null. The duration is then empty, so the line ends in "用时: " with
        // nothing after it.
        val duration = answerSheet.spentTime?.let { DateFormatter.formatDuration(it) } ?: ""
        answerSheetInfoTextView.text = "上次答题: ${DateFormatter.formatDateChina(answerSheet.createdAt, DateFormatter.getDateTimePattern())}  用时: $duration"
        answerSheetInfoTextView.visibility = View.VISIBLE

        // Grading uses the paper's standard, not anything stored on the answer sheet. The
        // converted standard feeds gradeOf, the label and formatScore alike.
        val standard = testPaper.standard.toV3()
        val grade = ScoreFormatter.gradeOf(answerSheet.accuracy, standard)
        resultTagTextView.text = standard.label()
        resultValueTextView.text = ScoreFormatter.formatScore(standard, grade)
        resultLayout.visibility = View.VISIBLE
    }

    /**
     * The tip's text is never set here; only its visibility changes.
     */
    fun showVipTip() {
        vipTipTextView.visibility = View.VISIBLE
    }

    fun hideVipTip() {
        vipTipTextView.visibility = View.GONE
    }
}
