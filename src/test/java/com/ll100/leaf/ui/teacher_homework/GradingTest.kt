/*
 * Tests how a teacher grades homework 9000's answers and what the students and the server see
 * afterwards. openQuestion goes from the teacher's homework tab to the homework's statistics tab,
 * finds the pie chart whose centre text is the question number, and taps it to reach the grading
 * screen. editAnswer opens a checked student's answer on that screen and brings up the revise
 * dialog for one blank. The tests change and read the server's answer-sheet inputs directly
 * through input, whether to set up earlier grading before the screens load or to check what a
 * submit saved. Student 11 has the full-marks sheet and student 12 the sheet being corrected.
 */
package com.ll100.leaf.ui.teacher_homework

import android.app.AlertDialog
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.PieChart
import com.ll100.bang_english.R
import com.ll100.leaf.AppTest
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.ui.student_homework.HomeworkContainerFragment
import com.ll100.leaf.ui.student_homework.TestPaperActivity
import java.math.BigDecimal
import leafserver.homeworkAnswerSheet
import leafserver.homeworkPaper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Grading the seeded Unit 1 test paper of homework 9000 (seed-followup.json), answered by 李明 and 张伟. */
@RunWith(RobolectricTestRunner::class)
class GradingTest : AppTest() {

    private fun <T : View> find(root: View, type: Class<T>): List<T> {
        val found = mutableListOf<T>()
        // Walks the whole view tree depth-first, so matches come back in child order, including
        // the root itself.
        fun walk(v: View) { if (type.isInstance(v)) found.add(type.cast(v)!!); if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) } }
        walk(root)
        return found
    }

    /**
     * Positions with no bound row are left out, so only rows on screen are returned.
     */
    private fun rows(list: RecyclerView): List<View> = (0 until (list.adapter?.itemCount ?: 0)).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView }

    /** The card at the position [index] finds once the list has it, scrolled into view. */
    private fun card(list: RecyclerView, index: () -> Int): View {
        var position = -1
        // index is called again on each check, because the list may fill only after a reload; -1
        // from indexOfFirst means not loaded yet.
        waitFor("the card") { position = index(); position >= 0 }
        list.scrollToPosition(position)
        // Scrolling only requests the position; the wait lets a layout bind the row.
        waitFor("the card shown") { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Throws if student studentId has no sheet for homework 9000 or the sheet lacks the input.
     */
    private fun input(studentId: Long, inputId: Long) = server.state.homeworkAnswerSheet(9000, studentId)!!.inputs[inputId]!!

    /** As the teacher: homework 9000's card -> its question statistics -> the chart of question [no], which opens its grading. */
    private fun openQuestion(no: String): WorkathonersQuestionStateActivity {
        val main = teacherHomeworkTab()
        val page = homeworkPages(main)[0]
        // Tapping the card's title text opens the homework's main screen.
        clickText(card(page.recyclerView) { page.workathonRecycleAdapter.data.indexOfFirst { it.workathon.id == 9000L } }, "Unit 1 单元测试")
        val homework = follow(main) as HomeworkMainActivity
        waitFor("the tabs") { homework.tabLayout.tabCount == 3 }
        // Tab 2 is the statistics tab, which shows one pie chart per question.
        homework.tabLayout.getTabAt(2)!!.select()
        var statistics: RecyclerView? = null
        waitFor("the statistics") {
            // The fragment may not exist yet, so singleOrNull keeps the wait going rather than
            // throwing.
            statistics = homework.supportFragmentManager.fragments.filterIsInstance<HomeworkDetailFragment2>().singleOrNull()?.recyclerView
            (statistics?.adapter?.itemCount ?: 0) > 0
        }
        var chart: PieChart? = null
        waitFor("the chart of question $no") {
            chart = find(statistics!!, PieChart::class.java).firstOrNull { it.centerText.toString() == no }
            // Charts below the screen are not bound, so the list scrolls 200 pixels on each failed
            // check until the chart shows.
            if (chart == null) statistics!!.scrollBy(0, 200)
            chart != null
        }
        // A tap is built as a down then an up 50 ms apart at the same point, since the chart
        // reacts to touch events, not to performClick.
        val t = SystemClock.uptimeMillis()
        chart!!.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        chart!!.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10f, 10f, 0))
        // Idling lets the chart's tap handler start the grading screen before follow looks for it.
        shadowOf(Looper.getMainLooper()).idle()
        return follow(homework) as WorkathonersQuestionStateActivity
    }

    /** On the checked list, opens [name]'s answer and taps 修改 on its blank [blank]; returns the dialog. */
    private fun editAnswer(state: WorkathonersQuestionStateActivity, name: String, blank: Int = 0): AlertDialog {
        // The student's name appears in the checked list only once that answer has been graded.
        waitFor("the checked answers") { name in shownTexts(state.stateRecycler) }
        clickText(state.stateRecycler, name)
        waitFor("the answer") { state.detailLayout.isShown && rows(state.reviseRecycler).isNotEmpty() }
        assertEquals("答卷人: $name", state.view<TextView>(R.id.check_name_text).text.toString())
        // blank is zero-based, so blank 1 is the second blank.
        state.reviseRecycler.scrollToPosition(blank)
        waitFor("blank ${blank + 1}") { state.reviseRecycler.findViewHolderForAdapterPosition(blank) != null }
        state.reviseRecycler.findViewHolderForAdapterPosition(blank)!!.itemView.findViewById<View>(R.id.question_revise_edit_button).performClick()
        // The revise button shows a framework AlertDialog, and this cast expects one.
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    @Test
    fun gradesTheWrittenAnswersAndTheStudentSeesTheScore() {
        // Question 5 takes a free score and is still ungraded on both sheets.
        val state = openQuestion("5")
        // Question 5 (4 points, graded with a score) awaits the teacher on both sheets.
        waitFor("the pending answers") { state.pendingLayout.isShown && rows(state.pendingRecycler).size == 2 }
        // Rows come in list order: student 11's sheet first, then student 12's.
        val (li, zhang) = rows(state.pendingRecycler)
        assertEquals(listOf("答案2", "I am Zhang Wei.", "分值：4"), shownTexts(zhang).take(3))
        li.findViewById<EditText>(R.id.homework_check_subjective_score_edit_text).setText("4")
        zhang.findViewById<EditText>(R.id.homework_check_subjective_score_edit_text).setText("1")
        zhang.findViewById<EditText>(R.id.homework_check_subjective_comment_edit_text).setText("没写电话号码")
        state.click(R.id.question_state_submit)
        // After submitting, the pending list hides and each student is shown with a wrong or right
        // status.
        waitFor("the checked list") { !state.pendingLayout.isShown && shownTexts(state.stateRecycler) == listOf("张伟", "错误", "李明", "正确") }
        // The 1-point score is stored as wrong with its comment; the server keeps the score as a
        // BigDecimal.
        assertEquals(listOf("1", "wrong", "没写电话号码"), input(12, 106).let { listOf(it.score.toPlainString(), it.status, it.comment) })
        assertEquals(BigDecimal("4"), input(11, 106).score)

        // 张伟's score revised to 3 on the score dialog.
        val dialog = editAnswer(state, "张伟")
        // The dialog shows the question's full value of 4 points.
        assertEquals("分值：4", dialog.findViewById<TextView>(R.id.question_revise_input_score_text).text.toString())
        dialog.findViewById<EditText>(R.id.question_revise_score_edit_text).setText("3")
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        waitFor("the list again") { state.listLayout.isShown }
        assertEquals(BigDecimal("3"), input(12, 106).score)
        // Raising the score from 1 to 3 adds 2, so the paper total of 19 means it was 17 before.
        assertEquals("19", server.state.homeworkPaper(9000, 12)!!.score)

        // 李明 now has full marks: his result shows 100.
        (state as BaseActivity).logout()
        follow(state)
        val student = signIn("student_li", "study123") as AppCompatActivity
        val lists = student.supportFragmentManager.fragments.filterIsInstance<HomeworkContainerFragment>().single()
        // Page 1 of the student's homework pager holds this homework; its fragment comes from the
        // pager adapter's list.
        lists.viewPager.currentItem = 1
        val list = lists.recycleAdapter.fragments[1]
        clickText(card(list.recyclerView) { list.workathonerRecycleAdapter.data.indexOfFirst { it.workathon.id == 9000L } }, "Unit 1 单元测试")
        val paper = follow(student) as TestPaperActivity
        waitFor("the result") { paper.headerView.resultLinearLayout.isShown }
        // Full marks on question 5 gives student 11 a result of 100%.
        assertEquals("100%", paper.headerView.resultValueTextView.text.toString())
    }

    @Test
    fun marksAnAnswerWrongWithAComment() {
        // 张伟 wrote "12" in the second blank of question 4, graded right (2 of its 4 points); the teacher wants the word.
        input(12, 105).comment = "看清题目"
        val state = openQuestion("4")
        val dialog = editAnswer(state, "张伟", 1)
        // The earlier comment is in the field, so confirming unedited would keep it.
        assertEquals("看清题目", dialog.findViewById<EditText>(R.id.question_revise_comment_edit_text).text.toString())
        // Marking the blank wrong brings its score down to 0.
        dialog.findViewById<View>(R.id.question_revise_subjective_dialog_wrong).performClick()
        dialog.findViewById<EditText>(R.id.question_revise_comment_edit_text).setText("请写英文单词")
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        waitFor("the list again") { state.listLayout.isShown && shownTexts(state.stateRecycler) == listOf("张伟", "错误", "李明", "正确") }
        // The new comment replaces the old one on the server.
        assertEquals(listOf("0", "wrong", "请写英文单词"), input(12, 105).let { listOf(it.score.toPlainString(), it.status, it.comment) })
    }

    @Test
    fun aScoreAboveTheQuestionsValueIsRefusedByTheServer() {
        // Question 5 was graded before: 3 of 4 for 李明, 1 for 张伟.
        input(11, 106).apply { status = "wrong"; score = BigDecimal("3") }
        input(12, 106).apply { status = "wrong"; score = BigDecimal("1") }
        val state = openQuestion("5")
        // The dialog takes any number: the server refuses 5, and the score stays.
        editAnswer(state, "李明").findViewById<EditText>(R.id.question_revise_score_edit_text).setText("5")
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        // The server's refusal comes back as an alert giving the allowed range for a 4-point
        // question.
        waitFor("the error") { alertMessage() == "须在 0 到 4 之间" }
        // The refused request leaves the stored score at 3.
        assertEquals(BigDecimal("3"), input(11, 106).score)
    }
}
