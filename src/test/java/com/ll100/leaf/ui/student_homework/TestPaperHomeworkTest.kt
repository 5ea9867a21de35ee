/*
 * Runs the "Unit 1 单元测试" test-paper homework for student_li. The flow opens the paper from the
 * unfinished list, starts the pager of answer pages, and answers questions 1 to 5 by kind: choice,
 * true/false, blanks and a written answer. It then submits and passes the answer screen's result
 * back to the paper screen by hand. The fake server's answer sheet, homework paper and exams are
 * checked after submission, revision, redo and strengthening. main is signed in once per test, and
 * the later steps in a test reuse it. page() waits for the pager's current page, since
 * neighbouring pages may also exist as fragments.
 */
package com.ll100.leaf.ui.student_homework

import android.Manifest
import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.ll100.bang_english.R
import com.ll100.leaf.AppTest
import com.ll100.leaf.ui.common.testable.AnswerInputLayout
import com.ll100.leaf.ui.common.testable.ExamPageActivity
import com.ll100.leaf.ui.common.testable.ExamResultActivity
import com.ll100.leaf.ui.common.testable.HomeworkAnswerActivity
import com.ll100.leaf.ui.common.testable.InputGroupLayout
import com.ll100.leaf.ui.common.testable.OptionGroupView
import com.ll100.leaf.ui.common.testable.QuestionInputFragment
import com.ll100.leaf.ui.common.testable.RevisionConfirmDialog
import com.ll100.leaf.ui.common.testable.RevisionPageActivity
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import com.ll100.leaf.ui.common.testable.TestPaperPageFragment2
import com.ll100.leaf.ui.common.testable.TextAreaView
import java.io.File
import leafserver.homeworkAnswerSheet
import leafserver.homeworkPaper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TestPaperHomeworkTest : AppTest() {
    /**
     * main is set by the first openTestPaper. homeworkList and listedTitle read it, so they need
     * that call to have run.
     */
    private lateinit var main: AppCompatActivity

    /**
     * The search runs depth-first in pre-order and returns the first match, or null when no view
     * matches.
     */
    private fun findView(root: View, match: (View) -> Boolean): View? {
        if (match(root)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) findView(root.getChildAt(i), match)?.let { return it }
        return null
    }

    /**
     * Pager fragment 0 is the unfinished list.
     */
    private fun homeworkList() = main.supportFragmentManager.fragments.filterIsInstance<HomeworkContainerFragment>().single().recycleAdapter.fragments[0]

    /** The title of "Unit 1 单元测试" on the unfinished homework list. */
    private fun listedTitle(): TextView {
        var title: View? = null
        // The search is repeated on every poll, since rows may be bound or rebound while the list
        // loads.
        waitFor("the test paper on the list") {
            title = findView(homeworkList().recyclerView) { it.id == R.id.homework_item_title && (it as TextView).text == "Unit 1 单元测试" }
            title != null
        }
        return title as TextView
    }

    /** Opens "Unit 1 单元测试" from the homework list (signing [login] in first, unless signed in). */
    private fun openTestPaper(login: String = "student_li"): TestPaperActivity {
        // Once main is set, later calls keep its session and ignore login.
        if (!::main.isInitialized) main = signIn(login, "study123") as AppCompatActivity
        var item: View = listedTitle()
        // The loop climbs until the view's parent is the card list, so the click lands on the card
        // row.
        while ((item.parent as View).id != R.id.workathon_card_list_view) item = item.parent as View
        item.performClick()
        // The cast fails if the tap opens any other screen.
        return follow(main) as TestPaperActivity
    }

    private fun startAnswering(paper: TestPaperActivity): TestPaperPageActivity {
        // Start is tapped only once it is enabled.
        waitFor("the start button") { paper.headerView.startButton.isEnabled }
        paper.headerView.startButton.performClick()
        return follow(paper) as TestPaperPageActivity
    }

    /** The page on screen, once its content is laid out. */
    private fun page(answer: HomeworkAnswerActivity): TestPaperPageFragment2 {
        var fragment: TestPaperPageFragment2? = null
        // The position, child count and isShown checks skip neighbouring pages the pager keeps
        // alive, and pages still empty.
        waitFor("page ${answer.viewPager.currentItem}") {
            fragment = answer.supportFragmentManager.fragments.filterIsInstance<TestPaperPageFragment2>()
                .firstOrNull { it.position == answer.viewPager.currentItem && it.contentLayout.childCount > 0 && it.contentLayout.isShown }
            fragment != null
        }
        return fragment!!
    }

    /** Taps "下一页" until the page of question [questionId] (or the submit page, for null) shows. */
    private fun choose(answer: HomeworkAnswerActivity, questionId: Long, value: String) {
        // goTo moves the pager to the question's page first. Options are keyed by value, such as
        // "A", and getValue throws on an unknown value.
        goTo(answer, questionId)
        (findView(page(answer).contentLayout) { it is OptionGroupView } as OptionGroupView).itemViews.getValue(value).performClick()
    }

    /** Taps each blank of question [questionId] in turn and types the text for it. */
    private fun fillIn(answer: HomeworkAnswerActivity, questionId: Long, vararg texts: String) {
        goTo(answer, questionId)
        // Blank questions must open as a QuestionInputFragment, or the cast fails.
        val fragment = page(answer) as QuestionInputFragment
        // texts maps to blanks by index, and the wait requires the page's blank count to equal the
        // number of texts. Question 4 therefore takes two.
        for ((i, text) in texts.withIndex()) {
            val blanks = mutableListOf<InputGroupLayout>()
            fun collect(v: View) { if (v is InputGroupLayout) blanks.add(v); if (v is ViewGroup) (0 until v.childCount).forEach { collect(v.getChildAt(it)) } }
            // Blanks are re-collected on every poll and every round, since a tap may rebuild them.
            waitFor("the blanks") { blanks.clear(); collect(fragment.contentLayout); blanks.size == texts.size }
            // Tapping blank i brings up the input layout, whose first edit text receives the text
            // for that blank.
            blanks[i].performClick()
            (fragment.inputLayout.getChildAt(0) as AnswerInputLayout).editTexts.first().setText(text)
        }
    }

    private fun write(answer: HomeworkAnswerActivity, questionId: Long, text: String): TestPaperPageFragment2 {
        // The page is returned so writeWithPhoto can find its picture button.
        goTo(answer, questionId)
        return page(answer).also { (findView(it.contentLayout) { v -> v is TextAreaView } as TextAreaView).textArea.setText(text) }
    }

    /** Writes [text] for question [questionId] and attaches the newest picture of the gallery (the Matisse stand-in). */
    private fun writeWithPhoto(answer: HomeworkAnswerActivity, questionId: Long, text: String, photo: ByteArray) {
        val fragment = write(answer, questionId, text)
        // The picture is written to the public pictures directory, where the picker takes the
        // newest picture from.
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).apply { mkdirs() }
        File(pictures, "answer.jpg").writeBytes(photo)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        findView(fragment.contentLayout) { it.id == R.id.pic_iv }!!.performClick()
        // The picker screen opened by the picture tap is followed, and its result is handed back
        // to the answer screen.
        val picker = follow(answer)
        shadowOf(answer).receiveResult(picker.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    }

    /** The message of the alert on screen, progress dialogs aside. */
    private fun message(): String? = alertMessage()?.takeUnless { ShadowAlertDialog.getLatestAlertDialog() is ProgressDialog }

    /**
     * This taps a button of the latest alert, for example BUTTON_POSITIVE to confirm.
     */
    private fun clickDialogButton(which: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()
    }

    /** Taps submit on the submit page (confirming when questions are left unanswered). */
    private fun submit(answer: HomeworkAnswerActivity) {
        goTo(answer, null)
        // Submit is tapped only after the answer clock has a value.
        waitFor("the answer clock") { answer.spentTime != null }
        answer.findViewById<View>(R.id.preview_submit_button).performClick()
        // Only the unanswered-questions warning, which starts with "您还有", is confirmed. When every
        // question is answered, no alert is expected.
        if (alertMessage()?.startsWith("您还有") == true) clickDialogButton(DialogInterface.BUTTON_POSITIVE)
    }

    /** Submits and hands the result back to the paper screen, which then shows the graded answer sheet. */
    private fun submitAndShowResult(paper: TestPaperActivity, answer: TestPaperPageActivity) {
        submit(answer)
        // The answer screen finishes once the server accepts the submission, and its result is
        // then given to the paper screen.
        waitFor("the answer pages to close") { answer.isFinishing }
        shadowOf(paper).receiveResult(answer.intent, shadowOf(answer).resultCode, shadowOf(answer).resultIntent)
        // The result is only taken as shown once the start button is hidden and no alert other
        // than a progress dialog is open.
        waitFor("the result") { paper.headerView.resultLinearLayout.isShown && !paper.headerView.startButton.isShown && message() == null }
    }

    /** Answers the paper with a wrong choice (1), true/false (2) and blank (3 "meat"), 4 right and 5 written. */
    private fun submitWithMistakes(): TestPaperActivity {
        val paper = openTestPaper()
        val answer = startAnswering(paper)
        // Question 1 gets B where A is right, 2 gets T where F is right, and 3 gets "meat" where
        // "meet" is right. Question 4 is answered right, and 5 is written without a photo.
        choose(answer, 1, "B")
        choose(answer, 2, "T")
        fillIn(answer, 3, "meat")
        fillIn(answer, 4, "number", "twelve")
        write(answer, 5, "I am Li Ming.")
        submitAndShowResult(paper, answer)
        return paper
    }

    @Test
    fun answersAndSubmitsTheTestPaper() {
        val paper = openTestPaper()
        val answer = startAnswering(paper)
        choose(answer, 1, "A")
        choose(answer, 2, "F")
        fillIn(answer, 3, "meet")
        // "Twelve" is capitalized, and the statuses below still count both blanks of question 4 as
        // correct.
        fillIn(answer, 4, "number", "Twelve")
        // These are the photo's bytes, which must come back unchanged from the upload.
        val photo = byteArrayOf(-1, -40, -1, -32, 0, 16, 74, 70, 73, 70)
        writeWithPhoto(answer, 5, "My name is Li Ming.", photo)

        submitAndShowResult(paper, answer)
        val sheet = server.state.homeworkAnswerSheet(1, 11)!!
        // Choice, true/false and blanks are graded at once; the written answer waits for the teacher.
        assertEquals(listOf("correct", "correct", "correct", "correct", "correct", "pending"), sheet.inputs.values.map { it.status })
        // Input 106 holds the written answer, question 5.
        assertEquals("My name is Li Ming.", sheet.inputs[106]!!.answerText)
        assertTrue(photo.contentEquals(server.state.upload(sheet.inputs[106]!!.attachmentUrls.single())!!.bytes))
        val homeworkPaper = server.state.homeworkPaper(1, 11)!!
        assertEquals("16", homeworkPaper.score)
        // Back on the list, refreshed, the homework shows as finished.
        paper.onBackPressed()
        homeworkList().onRefresh()
        waitFor("the homework shown finished") { listedTitle().currentTextColor == ContextCompat.getColor(app, R.color.student_tab_gray) }
    }

    @Test
    fun submittingWithUnansweredQuestionsAsksFirst() {
        // Only question 1 is answered, which leaves four, as the alert states.
        val answer = startAnswering(openTestPaper())
        choose(answer, 1, "A")
        goTo(answer, null)
        waitFor("the answer clock") { answer.spentTime != null }
        answer.findViewById<View>(R.id.preview_submit_button).performClick()
        assertEquals("您还有 4 题没有完成", alertMessage())
        // The negative button cancels, so the sheet stays unsubmitted.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertNull(server.state.homeworkAnswerSheet(1, 11)!!.submittedAt)

        // Swiped back page by page, question 2's page, rebuilt by the pager, shows it to answer.
        goTo(answer, 2)
        // One more answered question leaves three unanswered.
        choose(answer, 2, "F")
        goTo(answer, null)
        answer.findViewById<View>(R.id.preview_submit_button).performClick()
        assertEquals("您还有 3 题没有完成", alertMessage())
        // The positive button submits despite the unanswered questions.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        waitFor("the submission") { answer.isFinishing }
        // The questions left out count as wrong (the written one waits for the teacher only when answered).
        assertEquals(listOf("correct", "correct", "wrong", "wrong", "wrong", "wrong"), server.state.homeworkAnswerSheet(1, 11)!!.inputs.values.map { it.status })
    }

    @Test
    fun aSecondSubmissionIsRefused() {
        val answer = startAnswering(openTestPaper())
        choose(answer, 1, "A")
        // Meanwhile the homework was submitted from another device.
        server.state.homeworkPaper(1, 11)!!.apply { finishedAt = "2020-01-14T10:00:00+08:00"; submissionCount = 1 }
        submit(answer)
        // The alert is waited for, because it appears after the server's reply.
        waitFor("the refusal") { message() == "请不要重复提交数据, 请退出刷新." }
        // After the refusal the answer screen stays open, the sheet is not submitted, and the
        // count remains the one set above.
        assertTrue(!answer.isFinishing)
        assertNull(server.state.homeworkAnswerSheet(1, 11)!!.submittedAt)
        assertEquals(1, server.state.homeworkPaper(1, 11)!!.submissionCount)
    }

    @Test
    fun showsTheGradedResultAndRevisesTheWrongAnswers() {
        val paper = submitWithMistakes()
        // The revision entry appears only after the graded result.
        waitFor("the revision entry") { paper.revisionView.isShown }
        assertEquals("20%", paper.headerView.resultValueTextView.text.toString())
        // The wrong blank counts as wrong, on the server and in the per-question grid.
        assertEquals("wrong", server.state.homeworkAnswerSheet(1, 11)!!.inputs[103]!!.status)

        // One wrong question per round; a right revision moves on to the next.
        paper.revisionView.startReviseTextView.performClick()
        var revision = follow(paper) as RevisionPageActivity
        // The three wrong questions are answered right, one per round, in order.
        val revise = listOf<(RevisionPageActivity) -> Unit>({ choose(it, 1, "A") }, { choose(it, 2, "F") }, { fillIn(it, 3, "meet") })
        var dialog: RevisionConfirmDialog? = null
        for ((round, answerIt) in revise.withIndex()) {
            answerIt(revision)
            revision.menuButton!!.performClick()
            val before = dialog
            // before holds the previous round's dialog, so the identity check waits for a new
            // dialog rather than accepting a stale one.
            waitFor("the revision result") { (ShadowDialog.getLatestDialog() as? RevisionConfirmDialog)?.takeIf { it !== before }?.also { dialog = it } != null }
            assertEquals("订正答题正确", dialog!!.titileTextView.text.toString())
            // Every round but the last moves on with next, which opens a fresh revision screen to
            // follow.
            if (round < revise.size - 1) {
                dialog!!.nextButton.performClick()
                revision = follow(revision) as RevisionPageActivity
            }
        }
        // After the last wrong question, the dialog offers finish instead of next.
        assertTrue(dialog!!.finishButton.isShown)
        dialog!!.finishButton.performClick()
        assertTrue(revision.isFinishing)

        // Each of the three revised questions is recorded as revised, and the paper is then marked
        // revised.
        assertEquals(listOf("revised", "revised", "revised"), server.state.homeworkAnswerSheet(1, 11)!!.revisions.values.toList())
        assertTrue(server.state.homeworkPaper(1, 11)!!.revised)
        paper.onRefresh()
        // After the refresh, a revised paper shows no revision entry.
        waitFor("the revision entry gone") { !paper.revisionView.isShown }
    }

    @Test
    fun redoesTheWrongQuestionsAndStrengthensTheirCategories() {
        server.state.grantSubscription("student_li", "english-member")
        val paper = submitWithMistakes()
        // The practice menu belongs to the paper's single detail fragment, and the wait is for it
        // to show.
        val detail = paper.supportFragmentManager.fragments.filterIsInstance<HomeworkTestPaperDetailFragment>().single()
        waitFor("the practice menu") { detail.floatingDraggableActionMenu.isShown }

        detail.testPaperRedoButton.performClick()
        val redo = follow(paper) as ExamPageActivity
        // The redo exam holds exactly the wrong questions 1, 2 and 3.
        assertEquals(listOf(1L, 2L, 3L), redo.exam.questions().map { it.id })
        choose(redo, 1, "A")
        choose(redo, 2, "F")
        fillIn(redo, 3, "meet")
        submit(redo)
        val redoResult = follow(redo) as ExamResultActivity
        // The detail text must match exactly, including the missing space in "做错了0 题".
        waitFor("the redo result") { redoResult.detailTextView.text.toString() == "您做对了 3 题, 做错了0 题" }

        detail.testPaperStrengthButton.performClick()
        val strengthen = follow(paper) as ExamPageActivity
        // Other questions of the wrong questions' categories, five at a time.
        val questions = strengthen.exam.questions()
        assertEquals(5, questions.size)
        // Strengthening draws questions outside the paper's 1 to 5 from categories 1 to 3.
        assertTrue(questions.all { it.id !in 1L..5L && it.category.id in setOf(1L, 2L, 3L) })
        val first = questions.first()
        // Only the first question is answered: with a blank when it has no options, otherwise with
        // its first option. The rest are confirmed away as unanswered.
        if (first.options.isEmpty()) fillIn(strengthen, first.id, "x") else choose(strengthen, first.id, first.options.first().value)
        submit(strengthen)
        val result = follow(strengthen) as ExamResultActivity
        val exam = server.state.exams.last()
        // Wrong questions are counted by distinct question id, since a question may have several
        // inputs. Four wrong gives "您做对了 1 题, 做错了4 题".
        val wrong = exam.inputs.values.filter { it.status == "wrong" }.map { it.questionId }.distinct().size
        waitFor("the strengthen result") { result.detailTextView.text.toString() == "您做对了 ${5 - wrong} 题, 做错了$wrong 题" }

        // The rest are left for the next quiz.
        waitFor("the next quiz offer") { result.remainTextView.text.toString() == "你还有${exam.remainQuestionIds.size}题没做, 是否继续答题?" }
        result.nextButton.performClick()
        val next = follow(result) as ExamPageActivity
        // The next quiz takes the first five remaining questions, and the server counts a second
        // generation.
        assertEquals(exam.remainQuestionIds.take(5), next.exam.questions().map { it.id })
        assertEquals(2, server.state.exams.last().generatedTimes)
    }
}
