/*
 * A header view for one homework assignment that inflates its own layout and, through bind, shows
 * the number of assigned students, the courseware name, the publish and deadline times, and the
 * finished count. It also sets the check button's label and enabled state from how many papers are
 * finished, checked and confirmed, and from whether any answer sheet still has pending questions.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView
import androidx.percentlayout.widget.PercentRelativeLayout
import com.ll100.bang_english.R
import com.ll100.leaf.utils.DateFormatter
import com.ll100.leaf.account.Courseware2
import com.ll100.leaf.account.HomeworkPaper
import com.ll100.leaf.account.PaperSummary
import com.ll100.leaf.account.Workathon
import com.ll100.leaf.account.WorkathonStudent
import kotterknife.bindView

class WorkathonTestPaperHeader(context: Context, attrs: AttributeSet): PercentRelativeLayout(context, attrs) {
    val totalCountTextView: TextView by bindView(R.id.workathon_listen_text_sum_count)
    val coursewareNameTextView: TextView by bindView(R.id.workathon_homework_courseware_name)
    val publishTimeTextView: TextView by bindView(R.id.workathon_homework_published_time)
    val finishedCountTextView: TextView by bindView(R.id.workathon_listen_text_finished_count)
    val checkHomeworkButton: Button by bindView(R.id.teacher_homework_check_button)
    val deadlineAtTextView: TextView by bindView(R.id.workathon_homework_deadline_time)

    /**
     * Inflating into this view during init lets the bindView lookups resolve by the time bind
     * runs.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.workathon_test_paper_header, this)
    }

    fun bind(workathoners: List<WorkathonStudent>, homeworkPapers: List<HomeworkPaper>, homework: Courseware2, workathon: Workathon, answerSheets: List<PaperSummary>) {
        showTotalCount(workathoners)
        showCoursewareName(homework)
        showWorkathonTimes(workathon)
        showHomeworkProgress(homeworkPapers, answerSheets)
    }

    private fun showTotalCount(list: List<WorkathonStudent>) {
        totalCountTextView.text = list.size.toString()
    }

    fun showCoursewareName(homework: Courseware2) {
        coursewareNameTextView.text = homework.coursewareName
    }

    fun showWorkathonTimes(workathon: Workathon) {
        publishTimeTextView.text = "布置时间: ${DateFormatter.formatDate(workathon.publishedAt, DateFormatter.getDateTimePattern())}"
        // A null deadlineAt shows 不限制 instead of a date.
        deadlineAtTextView.text = "截止时间: ${workathon.deadlineAt?.run {  DateFormatter.formatDate(workathon.deadlineAt!!, DateFormatter.getDateTimePattern()) } ?: "不限制"}"
    }

    /**
     * With no finished papers, the button is disabled and shows 未提交. When the finished, checked
     * and confirmed counts are all equal, it is disabled and shows 已批阅. Otherwise it shows 批改 if
     * any answer sheet has pending questions, else 批阅. Example: 4 finished, 4 checked and 2
     * confirmed with one pending sheet gives 批改.
     */
    fun showHomeworkProgress(homeworkPapers: List<HomeworkPaper>?, answerSheets: List<PaperSummary>) {
        val finishedHomeworkPapers = homeworkPapers?.filter { it.isFinished }
        val checkedHomeworkPapers = homeworkPapers?.filter { it.isChecked }
        val confirmedHomeworkPapers = homeworkPapers?.filter { it.isConfirmed }
        val finishedSize = finishedHomeworkPapers?.size
        val checkedSize = checkedHomeworkPapers?.size
        val confirmedSize = confirmedHomeworkPapers?.size
        finishedCountTextView.text = finishedSize.toString()

        // Counts answer sheets, not questions: two sheets with 3 and 0 pending questions give 1.
        val answerSheetPending = answerSheets.filter {  it.pendingQuestionsCount > 0 }.size
        if (finishedSize == 0) {
            checkHomeworkButton.isEnabled = false
            checkHomeworkButton.text = "未提交"
        } else {
            if (confirmedSize == checkedSize && checkedSize == finishedSize) {
                checkHomeworkButton.isEnabled = false
                checkHomeworkButton.text = "已批阅"
            } else {
                if (answerSheetPending > 0) {
                    checkHomeworkButton.text = "批改"
                } else {
                    checkHomeworkButton.text = "批阅"
                }
            }
        }
    }
}
