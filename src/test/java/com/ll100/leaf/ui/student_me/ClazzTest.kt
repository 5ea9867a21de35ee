/*
 * Robolectric tests open the class screen from the me tab of a signed-in main screen, once as a
 * student account and once as a teacher account. They check the header texts, the create-notice
 * section, the teacher list and the notices against server.state. openClazz and assertTeachers
 * chain the shared helpers: after each click, follow returns the screen that click started, so the
 * steps have to run in the order the screens open.
 */
package com.ll100.leaf.ui.student_me

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_english.R
import com.ll100.leaf.AppTest
import com.ll100.leaf.ui.common.school.ClazzActivity
import com.ll100.leaf.ui.common.school.TeacherListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClazzTest : AppTest() {
    /** From the main screen: the me tab's class row showing [name], then its class screen. */
    private fun openClazz(main: Activity, name: String): ClazzActivity {
        openMeTab(main)
        // row polls until the class list shows a row with this name, so the click never lands on a
        // list that is still loading.
        row(main.view(R.id.student_container_clazz_list), name).performClick()
        return follow(main) as ClazzActivity
    }

    private fun assertTeachers(clazz: ClazzActivity) {
        // Both accounts expect the same teacher row with its subject text, so both tests share
        // this one check.
        clazz.click(R.id.teacher_clazz_detail_clazz_item_teachers)
        val teachers = follow(clazz) as TeacherListActivity
        val teacher = row(teachers.view(R.id.teacher_list_recycler), "王芳")
        assertTrue(teacher.hasText("英语"))
    }

    @Test
    fun aStudentSeesTheClassTeachersAndReadsAClassNotice() {
        val clazz = openClazz(signIn("student_li", "study123"), "青叶实验中学 七年级(1)班")
        assertEquals("班级编号：1", clazz.text(R.id.teacher_clazz_detail_clazz_id))
        // For the student account the create-notice section is GONE, while the teacher test below
        // expects it to be VISIBLE.
        assertEquals(View.GONE, clazz.view<View>(R.id.clazz_detail_create_notice_layout).visibility)
        assertTeachers(clazz)

        val notices = clazz.view<RecyclerView>(R.id.clazz_detail_notices_recycle_view)
        // The ended notice must be left out even though the class has it.
        assertFalse(notices.hasText("期中考试安排(已结束)")) // only notices in force
        row(notices, "寒假作业安排").performClick()
        val detail = follow(clazz) as NoticesDetailActivity
        assertEquals("寒假期间每周完成两次听说训练。", detail.text(R.id.broadcast_detail_content))
        // The read mark reaches the server after the detail opens, so the test polls for it
        // instead of asserting at once.
        waitFor("the class notice read") { server.state.isNoticeRead("student_li", 1) }
    }

    @Test
    fun aTeacherSeesAClassWithoutNoticesAndMayPublishOne() {
        val clazz = openClazz(signIn("teacher_wang", "teach123"), "青叶实验中学 七年级(2)班")
        assertEquals("所属学校：青叶实验中学", clazz.text(R.id.teacher_clazz_detail_school))
        // The test polls because the notices section's visibility may change only after the screen
        // has started.
        waitFor("the class without notices") { clazz.view<View>(R.id.clazz_detail_notices_layout).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, clazz.view<View>(R.id.clazz_detail_create_notice_layout).visibility)
        assertTeachers(clazz)
    }
}
