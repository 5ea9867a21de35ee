/*
 * Robolectric tests of what a teacher sees on tapping a student's cell in a homework grid: answers
 * for a test paper, a recording and scores for a speaking homework, and nothing for a homework no
 * one has submitted. The helper finds the homework card by workathon id rather than by position,
 * scrolls it into view, opens it, then waits for both students before tapping one. Each test
 * checks the opened screen against the server's seeded answer sheet or speakable record.
 */
package com.ll100.leaf.ui.teacher_homework

import com.ll100.bang_english.R
import com.ll100.leaf.AppTest
import com.ll100.leaf.model.PaperAttempt
import com.ll100.leaf.ui.common.speakable.PlaybackSpeakableView
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import com.ll100.leaf.ui.common.widget.JsBridgeView
import leafserver.homeworkAnswerSheet
import leafwebview.ShadowScriptingWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

/** A student's submission, from a cell of the teacher's homework grid (seeded in seed-followup.json). */
@RunWith(RobolectricTestRunner::class)
class TeacherSubmissionTest : AppTest() {

    /** From the homework tab's unfinished page, the homework [title] on the card of workathon [workathonId]. */
    private fun openHomework(workathonId: Long, title: String): HomeworkMainActivity {
        val main = teacherHomeworkTab()
        val page = homeworkPages(main)[0]
        var position = -1
        // indexOfFirst gives -1 until the card loads, so the wait repeats until the id is present.
        waitFor("the card") { position = page.workathonRecycleAdapter.data.indexOfFirst { it.workathon.id == workathonId }; position >= 0 }
        // RecyclerView binds only rows near the viewport, so the card must be scrolled in before
        // its view holder exists.
        page.recyclerView.scrollToPosition(position)
        // The view holder stays null until the scroll has been laid out.
        waitFor("the card shown") { page.recyclerView.findViewHolderForAdapterPosition(position) != null }
        clickText(page.recyclerView.findViewHolderForAdapterPosition(position)!!.itemView, title)
        return follow(main) as HomeworkMainActivity
    }

    /** Taps the grid cell of the student [name] once both students are shown. */
    private fun tapStudent(homework: HomeworkMainActivity, name: String) {
        // Both cells must be shown before tapping, or clickText could miss a cell that is not yet
        // bound.
        waitFor("the students") { shownTexts(homework.viewPager, R.id.workathoner_item_name).size == 2 }
        clickText(homework.viewPager, name)
    }

    @Test
    fun aTestPaperCellShowsTheStudentsAnswers() {
        val homework = openHomework(9000, "Unit 1 单元测试")
        tapStudent(homework, "张伟")
        val paper = follow(homework) as TestPaperPageActivity
        val sheet = server.state.homeworkAnswerSheet(9000, 12)!!
        // The screen receives the server's sheet itself, matched by id, rather than a new attempt.
        assertEquals(sheet.id, (paper.intent.getSerializableExtra("answerSheet") as PaperAttempt).id)
        waitFor("question 1 graded") { "得分: 4 / 4   回答正确" in shownTexts(paper.viewPager) }
        goTo(paper, 4)
        // containsAll ignores the order of the blanks.
        waitFor("the student's answers in question 4's blanks") { shownTexts(paper.viewPager, R.id.input_answer_text).containsAll(listOf("number", "12")) }
        goTo(paper, 5)
        waitFor("the student's own answer to question 5") { "I am Zhang Wei." in shownTexts(paper.viewPager) }
    }

    @Test
    fun aSpeakingCellShowsTheStudentsRecordingAndScores() {
        val homework = openHomework(9000, "Unit 1 课文跟读")
        tapStudent(homework, "李明")
        val repeat = follow(homework) as RepeatTextActivity
        // The Robolectric shadow exposes the page's HTML, so the scores inside the web view can be
        // read.
        val page = Shadow.extract<ShadowScriptingWebView>(repeat.findViewById<JsBridgeView>(R.id.homework_repeat_text_webview).webView)
        // Each sentence with the student's score (the page's marks), the record's mean in the header.
        waitFor("the scored sentences") { page.elementHtml("content")?.contains("Nice to meet you!<em class=\"score\">85.0</em>") == true }
        // take(4) checks only the header's first four texts, the last of which is the time spent.
        assertEquals(listOf("Unit 1 课文跟读", "七年级(1)班  英语", "Unit 1 课文跟读  得分: 83.0", "用时: 1:35"), shownTexts(repeat.headerView).take(4))
        assertTrue("开通会员" !in shownTexts(repeat.window.decorView)) // no subscription warning for the teacher
        // A delta of 0.0 requires the stored score to be exactly 83.0.
        assertEquals(83.0, server.state.seed.speakableRecords.single { it.homeworkPaperId == 9002L }.score, 0.0)

        // The student's recording plays from the server.
        val record = server.state.seed.speakableRecords.single { it.homeworkPaperId == 9002L }
        tellMediaPlayer(record.rawAudioPath!!)
        val panel = repeat.panelViewContainer.getChildAt(0) as PlaybackSpeakableView
        panel.evaluatorControlButton.performClick()
        waitFor("the recording playing") { panel.evaluatorPrompt.text.toString() == "正在播放录音" }
        // The audio URL is the server URL followed by the record's stored path.
        assertEquals(server.url + record.rawAudioPath, repeat.currentRecord!!.audioUrl())
    }

    @Test
    fun aHomeworkNoStudentHasSubmittedOpensNoSubmission() {
        val homework = openHomework(1, "Unit 1 单元测试")
        // Every cell shows the student unfinished, and tapping one opens nothing.
        tapStudent(homework, "李明")
        val grid = homework.findViewById<android.view.View>(R.id.workathon_workathoner_grid_view)
        // Blank texts are dropped. Each cell then reads index, name, status and time, and both
        // students show 未完成.
        assertEquals(listOf("1", "张伟", "未完成", "-:--", "2", "李明", "未完成", "-:--"), shownTexts(grid).filter { it.isNotEmpty() })
        // No activity was started, so the tap opened nothing.
        assertEquals(null, shadowOf(homework).nextStartedActivity)
        assertTrue(server.state.answerSheets.none { it.homeworkId == 1L })
    }
}
