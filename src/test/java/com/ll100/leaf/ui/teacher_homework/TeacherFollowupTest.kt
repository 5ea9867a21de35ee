package com.ll100.leaf.ui.teacher_homework

import android.app.AlertDialog
import android.widget.TextView
import com.ll100.bang_english.R
import com.ll100.leaf.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TeacherFollowupTest : AppTest() {

    /** From the homework tab, the homework [title] on the card at [position] of the unfinished page. */
    private fun openHomework(position: Int, title: String): HomeworkMainActivity {
        val main = teacherHomeworkTab()
        val unfinished = homeworkPages(main)[0]
        waitFor("the cards") { unfinished.workathonRecycleAdapter.data.size > position && unfinished.recyclerView.findViewHolderForAdapterPosition(position) != null }
        clickText(unfinished.recyclerView.findViewHolderForAdapterPosition(position)!!.itemView, title)
        return follow(main) as HomeworkMainActivity
    }

    private fun gridNames(homework: HomeworkMainActivity): List<String> = shownTexts(homework.viewPager, R.id.workathoner_item_name)

    @Test
    fun followsAHomeworkRemindsTheStudentsWhoHaveNotFinishedAndAllowsTheAnswers() {
        // The seeded Unit 1 test paper already shows its answers; here it starts without.
        server.state.seed.workathons.first { it.id == 1L }.homeworks.first { it.id == 1L }.allowDisplayCorrect = false
        val homework = openHomework(2, "Unit 1 单元测试")
        // Neither has finished: ordered by name (code order).
        waitFor("the students") { gridNames(homework) == listOf("张伟", "李明") }
        assertEquals(listOf("0", "2", "未提交"), listOf(homework.header.finishedCountTextView, homework.header.totalCountTextView, homework.header.checkHomeworkButton).map { it.text.toString() })
        assertEquals(listOf("完成情况", "作业详情", "题目统计"), (0 until homework.tabLayout.tabCount).map { homework.tabLayout.getTabAt(it)!!.text.toString() })

        homework.click(R.id.toolbar_menu)
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        waitFor("the reminder") { alertMessage() == "已提醒未完成的学生" }
        assertEquals(listOf(11L, 12L), server.state.reminds.single { it.homeworkId == 1L }.studentIds)
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)

        homework.tabLayout.getTabAt(1)!!.select()
        val allow = homework.view<TextView>(R.id.homework_detail_allow_display_button)
        waitFor("the settings") { allow.isShown }
        allow.performClick()
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        waitFor("the answers allowed") { !allow.isShown }
        assertTrue(server.state.seed.workathons.first { it.id == 1L }.homeworks.first { it.id == 1L }.allowDisplayCorrect)
    }
}
