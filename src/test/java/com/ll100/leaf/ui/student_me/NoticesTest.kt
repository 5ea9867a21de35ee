/*
 * Drives notice reading end to end against the test server for a student and a teacher. Each test
 * signs in, dismisses the notice popup and opens unread notices from the me tab. Because reads are
 * sent in the background, the tests poll the server's read state before they check lists, colours
 * and the badge. The student test must read notices in this order (popup, me tab, full list),
 * because the badge clears only after the last one is read. The teacher test closes the detail
 * screen itself and calls the me fragment's refresh directly.
 */
package com.ll100.leaf.ui.student_me

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_english.R
import com.ll100.leaf.AppTest
import com.ll100.leaf.ui.common.StudentMainActivity
import com.ll100.leaf.ui.common.TeacherMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NoticesTest : AppTest() {
    /**
     * Reads a notice row's title colour, which the list test uses to tell an unread row from a
     * read one.
     */
    private fun titleColor(row: View) = row.findViewById<TextView>(R.id.broadcast_item_title).currentTextColor

    @Test
    fun aStudentReadsThePopupAndTheMeTabsNoticesUntilTheBadgeClears() {
        val main = signIn("student_li", "study123") as StudentMainActivity
        val popup = noticePopup()
        assertEquals("系统升级公告", popup.titleTextView.text.toString())
        assertTrue(popup.publishTimeTextView.text.startsWith("2020-01-12")) // published, not expiring
        // The badge number is expected to be -1 here, and 0 only after every notice in force has
        // been read.
        assertEquals(-1, main.noticeBadge.badgeNumber)
        popup.dismissButton.performClick()
        // The read is sent to the server off the main thread, so the test polls the server state
        // instead of asserting right after the click.
        waitFor("the popup's notice read") { server.state.isNoticeRead("student_li", 2) }

        openMeTab(main)
        val unread = main.view<RecyclerView>(R.id.student_container_broadcast_recycle_view)
        row(unread, "寒假作业安排").performClick()
        val detail = follow(main) as NoticesDetailActivity
        assertEquals("寒假期间每周完成两次听说训练。", detail.text(R.id.broadcast_detail_content))
        assertEquals("王芳", detail.text(R.id.broadcast_detail_people))
        waitFor("the notice read") { server.state.isNoticeRead("student_li", 1) }
        back(detail, main)
        // The unread list reloads only after the detail screen closes, so the test waits for the
        // read notice to drop out rather than checking once.
        waitFor("the me tab's unread list reloaded") { !unread.hasText("寒假作业安排") }

        main.click(R.id.student_container_broadcast_total)
        val list = follow(main) as NoticesListActivity
        val notices = list.view<RecyclerView>(R.id.broadcast_list_recycle)
        // Black means the notice is still unread. After its detail screen closes, the same row is
        // expected in the date gray colour.
        assertEquals(ContextCompat.getColor(list, R.color.black), titleColor(row(notices, "口语打卡活动")))
        row(notices, "口语打卡活动").performClick()
        val second = follow(list) as NoticesDetailActivity
        waitFor("the second notice read") { server.state.isNoticeRead("student_li", 5) }
        back(second, list)
        assertEquals(ContextCompat.getColor(list, R.color.text_gray_date), titleColor(row(notices, "口语打卡活动")))

        // Every notice in force is read now: the me tab reloads the account and the badge goes.
        back(list, main)
        waitFor("the badge cleared") { main.noticeBadge.badgeNumber == 0 }
    }

    @Test
    fun aTeacherOpensANoticeWithALinkFromTheMeTabAndTheListFollowsTheServer() {
        val main = signIn("teacher_wang", "teach123") as TeacherMainActivity
        noticePopup().dismissButton.performClick()
        waitFor("the popup's notice read") { server.state.isNoticeRead("teacher_wang", 2) }

        openMeTab(main)
        val unread = main.view<RecyclerView>(R.id.student_container_broadcast_recycle_view)
        assertFalse(unread.hasText("口语打卡活动")) // a students' notice
        row(unread, "教师培训报名").performClick()
        val detail = follow(main) as NoticesDetailActivity
        waitFor("the notice read") { server.state.isNoticeRead("teacher_wang", 3) }
        // The link text is expected to be visible for this notice.
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.notice_go_text).visibility)
        // A teacher may edit a notice in force of the class the me tab shows.
        assertEquals("编辑", detail.menuButton!!.text.toString())

        // Unlike the student test, this test finishes the detail screen directly and then triggers
        // the reload through the single teacher me fragment's onRefresh.
        detail.finish()
        main.supportFragmentManager.fragments.filterIsInstance<com.ll100.leaf.ui.teacher_me.MainContainerFragment>().single().onRefresh()
        waitFor("the unread list reloaded") { !unread.hasText("教师培训报名") }
        // Other unread notices stay listed, and the badge is expected to stay at -1 while any
        // remain unread.
        assertTrue(unread.hasText("寒假作业安排"))
        assertEquals(-1, main.noticeBadge.badgeNumber)
    }
}
