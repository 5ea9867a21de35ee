/*
 * Robolectric tests drive the student's English study screen. They cover choosing and keeping a
 * schoolbook, the schoolbook picker and its grade search, a reference and a listening courseware,
 * and test papers from the practice textbook, both paid and free. Helpers walk the view tree from
 * an activity's decor view, tap the nearest clickable ancestor of a shown text, and hand activity
 * results back by hand with receiveResult. The main field holds the signed-in main screen, so
 * openSubject can reopen a subject without signing in again. Server checks read answer sheets from
 * server.state.
 */
package com.ll100.leaf.ui.student_study

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.github.mikephil.charting.charts.PieChart
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_english.R
import com.ll100.leaf.AppTest
import com.ll100.leaf.d.reminder.AccountReminderDialog
import com.ll100.leaf.ui.common.courseware.SchoolbookSearchFragment
import com.ll100.leaf.ui.common.courseware.SchoolbookV3Activity
import com.ll100.leaf.ui.common.testable.HomeworkAnswerActivity
import com.ll100.leaf.ui.common.testable.OptionGroupView
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import com.ll100.leaf.ui.common.testable.TestPaperPageFragment2
import com.ll100.leaf.utils.PlaybackState
import leafserver.sheetScore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StudyTest : AppTest() {
    /** The texts of the shown TextViews with one of [ids] under [root], in layout order. */
    private fun texts(root: View, vararg ids: Int): List<String> {
        val found = mutableListOf<String>()
        // The walk is pre-order, so a parent comes before its children and siblings keep their
        // child order. Below a hidden view, isShown is false as well, so nothing under it is
        // collected.
        fun walk(v: View) {
            // Any shown view with one of these ids is cast to TextView, so the ids must name
            // TextViews.
            if (v.id in ids && v.isShown) found.add((v as TextView).text.toString())
            if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(root)
        return found
    }

    /** Taps the shown row or view that displays [text] under [root] (its nearest clickable ancestor). */
    private fun tap(root: View, text: String) {
        var target: View? = null
        fun find(v: View): View? = when {
            v is TextView && v.isShown && v.text.toString() == text -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        // On a timeout the error lists every shown text under root, together with the latest
        // alert, toast and dialog, to show what the screen held instead.
        runCatching { waitFor("\"$text\" on screen") { find(root).also { target = it } != null } }
            .onFailure { throw AssertionError("$text not found among ${allTexts(root)}; alert ${alertMessage()}; toast ${toast()}; dialog ${ShadowDialog.getLatestDialog()}", it) }
        // The loop climbs to the nearest ancestor with a click listener, because a label inside a
        // clickable row has none of its own.
        while (!target!!.hasOnClickListeners()) target = target!!.parent as View
        target!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Only leaf views are read, so a ViewGroup contributes only its children's texts.
     */
    private fun allTexts(v: View): List<String> = if (v is ViewGroup) (0 until v.childCount).flatMap { allTexts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.takeIf { it.isShown }?.text?.toString())

    private val Activity.root: View get() = window.decorView

    /**
     * openSubject sets this field when it signs in, and reads it when called with a null login, so
     * a test's first call must pass a login.
     */
    private lateinit var main: AppCompatActivity

    /** Opens the subject [name] from the study tab (signing [login] in first). */
    fun openSubject(login: String?, name: String): StudentStudyActivity {
        // A null login reuses the main screen from the earlier sign-in.
        login?.let { main = signIn(it, "study123") as AppCompatActivity }
        val tab = main.supportFragmentManager.fragments.filterIsInstance<StudentStudyFragment>().single()
        tap(tab.view!!, name)
        return follow(main) as StudentStudyActivity
    }

    /** Waits for [schoolbook] and its [textbooks] (among others the seed may add) on the study screen. */
    private fun waitForTextbooks(study: StudentStudyActivity, schoolbook: String, textbooks: List<String>) {
        waitFor("schoolbook $schoolbook") { study.schoolbookNameTextView.text.toString() == schoolbook }
        var shown = emptyList<String>()
        // A timeout here is swallowed so the assertEquals below can report what was shown. Extra
        // textbooks from the seed are filtered out, but the wanted ones must appear in this order:
        // for shown [A, X, B] and wanted [A, B], the filter gives [A, B] and passes.
        runCatching { waitFor("textbooks") { texts(study.root, R.id.recommend_name_text, R.id.study_more_test_name).also { shown = it }.containsAll(textbooks) } }
        assertEquals(textbooks, shown.filter { it in textbooks })
    }

    @Test
    fun choosesSchoolbookAndKeepsTheChoice() {
        val study = openSubject("student_li", "英语")
        waitForTextbooks(study, "新目标英语 七年级上册", listOf("同步练习 七年级上册", "听说训练 七年级上册", "单元学习 七年级上册"))

        // The picker's other-editions page lists 外研英语's books; picking one shows its textbooks.
        study.click(R.id.student_study_change_schoolbook)
        val picker = follow(study) as SchoolbookV3Activity
        picker.view<TabLayout>(R.id.schoolbook_select_tabs).getTabAt(1)!!.select()
        tap(picker.root, "外研英语 七年级上册")
        // The picker sets RESULT_OK on a pick, and the next line hands that result to the study
        // screen by hand.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        shadowOf(study).receiveResult(picker.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        waitForTextbooks(study, "外研英语 七年级上册", listOf("外研同步 七年级上册", "外研阅读 七年级上册"))
        // The old edition's textbook must be gone after the switch.
        assertFalse("同步练习 七年级上册" in texts(study.root, R.id.recommend_name_text, R.id.study_more_test_name))

        // Reopened, the subject shows the chosen schoolbook again.
        study.finish()
        // The study screen is finished and main is reused, so the choice must persist beyond the
        // study screen itself.
        val reopened = openSubject(null, "英语")
        waitForTextbooks(reopened, "外研英语 七年级上册", listOf("外研同步 七年级上册", "外研阅读 七年级上册"))
    }

    @Test
    fun withoutSchoolbookThePickerOpensAndItsSearchMayFindNothing() {
        // Class 1 keeps only its maths book, so the student has no English schoolbook: the picker opens.
        server.state.seed.clazzes.first { it.id == 1L }.schoolbookIds = listOf(3L)
        val study = openSubject("student_li", "英语")
        val picker = follow(study) as SchoolbookV3Activity
        val search = picker.supportFragmentManager.fragments.filterIsInstance<SchoolbookSearchFragment>().single()
        // The test polls until the search fragment fills in its grade label.
        waitFor("the search") { search.gradeTextView.text.isNotEmpty() }
        // The values are mapped to strings, so the CharSequence labels and the result count fit
        // into one list and one assertion.
        assertEquals(listOf("一年级", "上学期", "0"), listOf(search.gradeTextView.text, search.semesterText.text, "${search.recycleView.adapter!!.itemCount}").map { it.toString() })

        // 七年级 上学期 finds the class edition's book; choosing it shows its textbooks.
        search.gradeSelectButton.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        (findView(dialog.window!!.decorView) { it is NumberPicker } as NumberPicker).value = 6
        (findView(dialog.window!!.decorView) { it is Button && it.text == "确定" } as Button).performClick()
        // The result must be exactly this one book.
        waitFor("the books of 七年级") { texts(search.recycleView, R.id.schoolbook_name_text) == listOf("新目标英语 七年级上册") }
        tap(search.recycleView, "新目标英语 七年级上册")
        // The picker's result is handed to the study screen by hand, as after the earlier pick.
        shadowOf(study).receiveResult(picker.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        waitForTextbooks(study, "新目标英语 七年级上册", listOf("同步练习 七年级上册", "听说训练 七年级上册", "单元学习 七年级上册"))
    }

    /** Opens [textbook] from the study screen, taps [row] on it and returns the screen that row starts. */
    private fun openFromTextbook(study: StudentStudyActivity, textbook: String, row: String): Intent {
        tap(study.root, textbook)
        val screen = follow(study)
        tap(screen.root, row)
        var next: Intent? = null
        // The test polls because the row may start its screen only after work the click posted has
        // run.
        waitFor("the screen of $row") { shadowOf(screen).nextStartedActivity.also { next = it } != null }
        return next!!
    }

    @Test
    fun readsAReferenceAndPlaysAListeningCourseware() {
        val study = openSubject("student_li", "英语")
        waitForTextbooks(study, "新目标英语 七年级上册", listOf("同步练习 七年级上册", "听说训练 七年级上册", "单元学习 七年级上册"))
        val reference = start(openFromTextbook(study, "单元学习 七年级上册", "Unit 2 语法讲解")) as ReferenceActivity
        // The content is checked through the last loadDataWithBaseURL call that the WebView's
        // shadow recorded.
        waitFor("its content") { shadowOf(reference.webView).lastLoadDataWithBaseURL?.data == "<p>指示代词 this, that, these, those。</p>" }

        // The player's value is treated as milliseconds and cut to whole seconds, so 75400 becomes
        // 75 and is shown below as 01:15.
        val seconds = tellMediaPlayer("/media/lt-3013.wav") / 1000
        val listen = start(openFromTextbook(study, "听说训练 七年级上册", "Unit 1 Section A 1b")) as ListenTextActivity
        waitFor("the recording") { listen.playButton.isEnabled && listen.audioTimeTextView.text.isNotEmpty() }
        assertEquals("00:00 / %02d:%02d".format(seconds / 60, seconds % 60), listen.audioTimeTextView.text.toString())
        listen.playButton.performClick()
        // The state is checked right after the click, without polling.
        assertEquals(PlaybackState.PLAYING, listen.audioPlayer.state)
    }

    /** Opens the practice test paper [name] of textbook 同步练习 (listed by grouping) and waits for it to load. */
    private fun openTestPaper(study: StudentStudyActivity, name: String): TestPaperActivity {
        tap(study.root, "同步练习 七年级上册")
        val textbook = follow(study)
        tap(textbook.root, name)
        val paper = follow(textbook) as TestPaperActivity
        // The answer button enables once the paper has loaded.
        waitFor("the paper") { paper.headerView.answerButton.isEnabled }
        return paper
    }

    /** Taps the cell of question [number] in a question grid (a pie chart drawing the number). */
    private fun tapQuestion(root: View, number: String) {
        var chart: View? = null
        waitFor("question $number in the grid") { findView(root) { it is PieChart && it.centerText?.toString() == number }.also { chart = it } != null }
        // A down event and an up event at (5, 5), 50 ms apart, form a tap dispatched straight to
        // the chart.
        val down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0)
        chart!!.dispatchTouchEvent(down)
        chart!!.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun paidPaperStaysLockedWithoutSubscription() {
        val paper = openTestPaper(openSubject("student_li", "英语"), "Unit 3 单元测试")
        assertEquals(View.VISIBLE, paper.vipWarningView.visibility)
        // Scrolling to the last item makes sure the question grid at the end of the list is laid
        // out before its charts are searched.
        paper.recyclerView.scrollToPosition(paper.recycleAdapter.itemCount - 1)
        tapQuestion(paper.recyclerView, "1")
        // Without a subscription, tapping a question shows the account reminder and starts no
        // screen, as the next line checks.
        waitFor("the reminder") { ShadowDialog.getLatestDialog() is AccountReminderDialog && ShadowDialog.getLatestDialog().isShowing }
        assertEquals(null, shadowOf(paper).nextStartedActivity)

        // Answering anyway, the server refuses the submission with 402.
        paper.headerView.answerButton.performClick()
        val answer = follow(paper) as TestPaperPageActivity
        choose(answer, 3021, "A")
        // The submit button is pressed only after the answer clock has started, the same order
        // that submit follows.
        waitFor("the answer clock") { answer.spentTime != null }
        goTo(answer, null)
        answer.findViewById<View>(R.id.preview_submit_button).performClick()
        waitFor("the refusal") { alertMessage() == "无法使用该功能, 请去家长端开通" }
        // The refusal must leave no sheet stored for paper 3020.
        assertEquals(listOf<Any>(), server.state.answerSheets.filter { it.testPaperId == 3020L })
    }

    /**
     * A depth-first search that tests the parent before its children and returns the first match
     * in child order, or null.
     */
    private fun findView(root: View, match: (View) -> Boolean): View? {
        if (match(root)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) findView(root.getChildAt(i), match)?.let { return it }
        return null
    }

    /** Taps "下一页" until the page of question [questionId] (or the submit page, for null) shows. */
    private fun choose(answer: HomeworkAnswerActivity, questionId: Long, value: String) {
        // goTo moves to the question's page. The option group of the fragment at the pager's
        // current item is then awaited, and the option keyed by value is clicked.
        goTo(answer, questionId)
        var options: View? = null
        waitFor("the options of question $questionId") {
            // Only the fragment at the current pager position is searched, because neighbouring
            // pages can also be alive with their own option groups.
            options = answer.supportFragmentManager.fragments.filterIsInstance<TestPaperPageFragment2>()
                .firstOrNull { it.position == answer.viewPager.currentItem }?.let { f -> findView(f.contentLayout) { it is OptionGroupView } }
            options != null
        }
        (options as OptionGroupView).itemViews.getValue(value).performClick()
    }

    /** Submits from the submit page, confirming the questions left unanswered, and hands the result to [paper]. */
    private fun submit(paper: TestPaperActivity, answer: HomeworkAnswerActivity) {
        goTo(answer, null)
        waitFor("the answer clock") { answer.spentTime != null }
        answer.findViewById<View>(R.id.preview_submit_button).performClick()
        // Only a message that starts with 您还有 is confirmed; in any other case the submit goes
        // straight on to the wait below.
        if (alertMessage()?.startsWith("您还有") == true) ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the answer pages to close") { answer.isFinishing }
        // The answer screen's result reaches the paper only through this explicit call.
        shadowOf(paper).receiveResult(answer.intent, shadowOf(answer).resultCode, shadowOf(answer).resultIntent)
    }

    @Test
    fun practisesTestPaperAndListsAttempts() {
        val study = openSubject("student_li", "英语")
        val paper = openTestPaper(study, "Unit 1 单元测试")
        paper.headerView.answerButton.performClick()
        val answer = follow(paper) as TestPaperPageActivity
        choose(answer, 1, "A")
        choose(answer, 2, "T")
        submit(paper, answer)

        // Graded with the homework rules: question 1 right, 2 wrong, the rest unanswered: 4 of 20.
        val sheet = server.state.answerSheets.single { it.testPaperId == 1L && it.homeworkId == null }
        // The score of 4 out of 20 is the 20% that the header shows just below.
        assertEquals(listOf(1L, null, 11L, "4"), listOf(sheet.testPaperId, sheet.homeworkId, sheet.studentId, sheetScore(sheet).toPlainString()))
        waitFor("the result") { paper.headerView.resultLayout.isShown }
        assertEquals(listOf("20%", "重新答题"), listOf(paper.headerView.resultValueTextView.text.toString(), paper.headerView.answerButton.text.toString()))

        // Opened again, the paper shows its last attempt and lists the attempts.
        val again = openTestPaper(study, "Unit 1 单元测试")
        waitFor("the last attempt") { again.headerView.resultLayout.isShown }
        shadowOf(again).clickMenuItem(R.id.answer_sheet_history)
        val history = follow(again) as AnswerSheetListActivity
        // The history must list exactly this one attempt, with the same percentage.
        waitFor("the attempts") { texts(history.root, R.id.answer_sheet_history_tag_value) == listOf("20%") }
    }
}
