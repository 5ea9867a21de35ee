/*
 * Robolectric tests of how a teacher follows up one homework: reminding the students who have not
 * finished, allowing the answers to be shown, and confirming the review of submitted papers. Each
 * test opens a homework card from the unfinished page of the teacher's homework tab, using the
 * shared helpers of TeacherHomeworkTest.kt. It then drives the homework screen's header, toolbar
 * and tabs through confirmation dialogs. Some tests change the fake server's seed before opening
 * the screen, and each checks the server's state after the UI reports success.
 */
package com.ll100.leaf.ui.teacher_homework

import android.app.AlertDialog
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ll100.bang_english.R
import com.ll100.leaf.AppTest
import com.ll100.leaf.ui.teacher_clazz.row
import leafserver.homeworkPaper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TeacherFollowupTest : AppTest() {

    /** From the homework tab, the homework [title] on the card at [position] of the unfinished page. */
    private fun openHomework(position: Int, title: String, main: AppCompatActivity = teacherHomeworkTab()): HomeworkMainActivity {
        // Index 0 is always the unfinished page, because homeworkPages sorts that page ahead of
        // the all page.
        val unfinished = homeworkPages(main)[0]
        // Waits until the adapter holds more than position cards, so that row(position) exists.
        // For example, position 2 needs at least 3 cards.
        waitFor("the cards") { unfinished.workathonRecycleAdapter.data.size > position }
        clickText(unfinished.recyclerView.row(position), title)
        // The card's tap starts a new activity from main, and follow returns that activity.
        return follow(main) as HomeworkMainActivity
    }

    /**
     * Only names of shown cells are listed, in layout order, so the list follows the grid's
     * visible order.
     */
    private fun gridNames(homework: HomeworkMainActivity): List<String> = shownTexts(homework.viewPager, R.id.workathoner_item_name)

    @Test
    fun followsAHomeworkRemindsTheStudentsWhoHaveNotFinishedAndAllowsTheAnswers() {
        // The seeded Unit 1 test paper already shows its answers; here it starts without.
        server.state.seed.workathons.first { it.id == 1L }.homeworks.first { it.id == 1L }.allowDisplayCorrect = false
        // In the unfinished order 3, 4, 1, 2, 9000, 8000, position 2 is workathon 1, whose
        // homework 1 was changed above.
        val homework = openHomework(2, "Unit 1 单元测试")
        // Neither has finished: ordered by name (code order).
        waitFor("the students") { gridNames(homework) == listOf("张伟", "李明") }
        // The header reads 0 finished out of 2 students, and the check button reads 未提交 because
        // nothing has been submitted yet.
        assertEquals(listOf("0", "2", "未提交"), listOf(homework.header.finishedCountTextView, homework.header.totalCountTextView, homework.header.checkHomeworkButton).map { it.text.toString() })
        assertEquals(listOf("完成情况", "作业详情", "题目统计"), (0 until homework.tabLayout.tabCount).map { homework.tabLayout.getTabAt(it)!!.text.toString() })

        homework.click(R.id.toolbar_menu)
        // The first positive click confirms the reminder. The second, below, closes the alert that
        // reports it.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        waitFor("the reminder") { alertMessage() == "已提醒未完成的学生" }
        // single fails if the server recorded more than one reminder for homework 1, so a repeated
        // request would fail the test.
        assertEquals(listOf(11L, 12L), server.state.reminds.single { it.homeworkId == 1L }.studentIds)
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)

        // Tab 1 is the second title, 作业详情, which holds the allow-answers button.
        homework.tabLayout.getTabAt(1)!!.select()
        val allow = homework.view<TextView>(R.id.homework_detail_allow_display_button)
        waitFor("the settings") { allow.isShown }
        allow.performClick()
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        // The button hides once the server accepts the change, so its disappearance marks the end
        // of the request.
        waitFor("the answers allowed") { !allow.isShown }
        assertTrue(server.state.seed.workathons.first { it.id == 1L }.homeworks.first { it.id == 1L }.allowDisplayCorrect)
    }

    @Test
    fun confirmingTheReviewLeavesTheSubmittedPapersNoLongerAwaitingIt() {
        // Workathon 9000's speaking homework: 李明 recorded it (1 of 2 finished, awaiting review), 张伟 has not.
        val main = teacherHomeworkTab()
        // The card is a lambda so the row is looked up again on each call, because a reload may
        // bind a different view at position 4.
        val card = { homeworkPages(main)[0].recyclerView.row(4) }
        // Position 4 of the unfinished order 3, 4, 1, 2, 9000, 8000 is workathon 9000.
        waitFor("the card") { homeworkPages(main)[0].workathonRecycleAdapter.data.size > 4 }
        // Before the review the card shows the total, 2, and the count awaiting review, 1.
        assertEquals(listOf("2", "1"), shownTexts(card(), R.id.fragment_homework_item_count))
        val homework = openHomework(4, "Unit 1 课文跟读", main)
        waitFor("the students") { gridNames(homework) == listOf("李明", "张伟") }
        // Exactly one cell carries the awaiting-review status, matching the one recorded
        // submission.
        assertEquals(listOf("待批阅"), shownTexts(homework.viewPager, R.id.workathoner_item_check_status))

        homework.header.checkHomeworkButton.performClick()
        assertEquals("确认已批阅全部已提交的作业?", alertMessage())
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        waitFor("the review confirmed") { homework.header.checkHomeworkButton.text.toString() == "已批阅" }
        assertEquals(emptyList<String>(), shownTexts(homework.viewPager, R.id.workathoner_item_check_status))
        // The server's paper record gains a confirmedAt time once the review is confirmed.
        assertNotNull(server.state.homeworkPaper(9001, 11)!!.confirmedAt)
        // After the confirmation the second count turns into "1 / 2", finished out of total, since
        // nothing awaits review any more.
        waitFor("the card without it") { shownTexts(card(), R.id.fragment_homework_item_count) == listOf("2", "1 / 2") }
    }
}
