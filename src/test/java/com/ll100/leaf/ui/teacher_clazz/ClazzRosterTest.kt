/*
 * Holds shared helpers for the teacher's class screens and tests the class roster and class
 * notices against the test server. openClazz goes from the main activity to the first class
 * through the me tab. back and confirm imitate what Android does between activities and dialogs,
 * which Robolectric leaves undone: delivering a result and running queued main-looper work. row
 * forces a RecyclerView to lay out at once so that a row's view can be used in the same call. The
 * tests chain these helpers: sign in, open the class, open the roster or notices, act, then check
 * both the screens and the server state.
 */
package com.ll100.leaf.ui.teacher_clazz

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ll100.bang_english.R
import com.ll100.leaf.AppTest
import com.ll100.leaf.ui.common.school.ClazzActivity
import com.ll100.leaf.ui.common.school.StudentListActivity
import com.ll100.leaf.ui.student_me.NoticeAdapter
import com.ll100.leaf.ui.student_me.NoticesDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import com.ll100.leaf.ui.student_me.MainContainerFragment as StudentMeFragment
import com.ll100.leaf.ui.teacher_me.MainContainerFragment as TeacherMeFragment

/** The teacher's me tab, then its first class (七年级(1)班). */
internal fun AppTest.openClazz(main: Activity): ClazzActivity {
    // Selecting the tab is what creates the me fragment that is looked up on the next line.
    main.view<BottomNavigationView>(R.id.main_tab).selectedItemId = R.id.teacher_me
    val me = (main as AppCompatActivity).supportFragmentManager.fragments.filterIsInstance<TeacherMeFragment>().single()
    // Position 0 only gets a view holder once the class list has loaded and laid out.
    waitFor("the classes") { me.teacherClazzRecycle.findViewHolderForAdapterPosition(0) != null }
    me.teacherClazzRecycle.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
    // Tapping the row starts the class activity, and follow returns it.
    return follow(main) as ClazzActivity
}

/** Finishes [child] (by back unless it finished itself) and hands its result to [parent], as Android does. */
internal fun back(child: Activity, parent: Activity) {
    // Screens that finish themselves after a submit are not pressed back a second time.
    if (!child.isFinishing) child.onBackPressed()
    // Robolectric does not pass a finished activity's result to its caller, so the child's result
    // code and intent are handed over here, with the child's own intent standing in as the
    // request.
    shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
    // Idling the main looper runs whatever the parent posted while handling the result before the
    // test continues.
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Casts to the AndroidX dialog, so a dialog of any other type throws here.
 */
internal fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

internal fun confirm() {
    // The positive button is clicked first; the looper is idled after it so the dialog's callback
    // and its request are dispatched.
    latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Row [i] of the list, scrolled into view (laid out now, with any data change since the last layout). */
internal fun RecyclerView.row(i: Int): View {
    // Scrolling only requests the position, so the explicit measure and layout below bind the row
    // now instead of on a later frame.
    scrollToPosition(i)
    requestLayout()
    // The list is measured at its present size, which keeps the layout from changing while its
    // rows are rebound.
    measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
    layout(left, top, right, bottom)
    // Throws if position i is still not bound, for example when it is beyond the adapter's items.
    return findViewHolderForAdapterPosition(i)!!.itemView
}

@RunWith(RobolectricTestRunner::class)
class ClazzRosterTest : AppTest() {
    /**
     * Only rows that are currently bound count, so a roster longer than the screen would be cut
     * short.
     */
    private fun names(list: StudentListActivity) = list.recyclerView.let { rv ->
        (0 until rv.adapter!!.itemCount).mapNotNull { rv.findViewHolderForAdapterPosition(it) }
            .map { it.itemView.findViewById<TextView>(R.id.student_list_item_name).text.toString() }
    }

    private fun openStudents(clazz: ClazzActivity): StudentListActivity {
        // The students row gets its click listener only once the class has loaded, so the listener
        // stands in as the loaded signal.
        waitFor("the class to load") { clazz.studentShipsRelativeLayout.hasOnClickListeners() }
        clazz.click(R.id.teacher_clazz_detail_clazz_item_students)
        return follow(clazz) as StudentListActivity
    }

    @Test
    fun theTeacherAddsRenamesResetsAndRemovesAStudentWhoSignsInWithTheResetPassword() {
        // The roster starts with the two seeded students.
        val list = openStudents(openClazz(signIn("teacher_wang", "teach123")))
        waitFor("the roster") { names(list) == listOf("李明", "张伟") }

        // A new student: the success screen shows the new account, whose first password is its authcode.
        list.click(R.id.toolbar_menu)
        val add = follow(list) as AddStudentActivity
        add.type(R.id.add_student_name, "赵雷")
        add.click(R.id.add_student_submit)
        val success = follow(add) as AddStudentSuccessActivity
        // The name field on the success screen holds the new account's login, which is used to
        // look it up on the server.
        val created = server.state.user(success.view<TextView>(R.id.add_student_success_name).text.toString())!!
        assertEquals("赵雷", created.name)
        // The password shown is the new account's first password as the server holds it.
        assertEquals(created.password, success.view<TextView>(R.id.add_student_success_pwd).text.toString())
        // Both screens are backed out in turn so that the roster sees the result and reloads.
        back(success, add)
        back(add, list)
        waitFor("the new student listed") { names(list) == listOf("李明", "张伟", "赵雷") }

        // Rename 李明.
        list.recyclerView.row(0).performClick()
        val detail = follow(list) as StudentDetailActivity
        detail.click(R.id.student_detail_edit_user_name)
        val rename = follow(detail) as UpdateStudentNameActivity
        rename.type(R.id.update_student_name_edit_text, "李明明")
        rename.click(R.id.update_student_name_submit)
        // The rename screen finishes itself once saved, so back only passes on its result.
        waitFor("the rename") { rename.isFinishing }
        back(rename, detail)
        assertEquals("李明明", detail.nameTextView.text.toString())
        assertEquals("李明明", server.state.user("student_li")!!.name)

        // Reset the password: the dialog shows the new one.
        detail.click(R.id.student_detail_reset_pwd)
        // Confirms the question dialog; the reset dialog replaces it once the server answers.
        confirm()
        waitFor("the new password") { ShadowDialog.getLatestDialog() is ResetPasswordDialog }
        val password = server.state.user("student_li")!!.password
        // The login and the new password are parsed from the dialog's two lines, and the student
        // signs in with both later on.
        val (login, shown) = Regex("账号: (.*)\n新密码: (.*)").find(latestDialog().findViewById<TextView>(android.R.id.message)!!.text)!!.destructured
        assertEquals(password, shown)
        // The new password differs from the one the student used before the reset.
        assertFalse(password == "study123")
        latestDialog().dismiss()

        // Remove 李明明 from the class.
        detail.click(R.id.student_detail_remove_student)
        // Confirms the removal; the detail screen finishes itself on success.
        confirm()
        waitFor("the removal") { detail.isFinishing }
        back(detail, list)
        waitFor("the roster without him") { names(list) == listOf("张伟", "赵雷") }
        // The server no longer links student id 11, the student renamed above, to any class.
        assertTrue(server.state.seed.studentships.none { it.studentId == 11L })

        // The student signs in with the reset password.
        app.accountManager.logout()
        val student = signIn(login, shown)
        // The class is compared by its simple name, so the student's main activity is never
        // referenced directly.
        assertEquals("StudentMainActivity", student.javaClass.simpleName)
    }

    @Test
    fun addingAStudentWithAnEmptyNameShowsTheErrorAndSendsNothing() {
        val list = openStudents(openClazz(signIn("teacher_wang", "teach123")))
        list.click(R.id.toolbar_menu)
        val add = follow(list) as AddStudentActivity
        // The server's user count is taken before the submit, to show that nothing was sent.
        val users = server.state.seed.users.size
        add.type(R.id.add_student_name, "  ")
        add.click(R.id.add_student_submit)
        // A name of blanks alone is rejected the same way as an empty one, and the message is
        // shown on the field.
        assertEquals("不能为空字符", add.nameEditText.error.toString())
        assertNull(shadowOf(add).nextStartedActivity)
        assertEquals(users, server.state.seed.users.size)
    }

    @Test
    fun aClassNoticeTheTeacherCreatesAndEditsReachesTheStudents() {
        val clazz = openClazz(signIn("teacher_wang", "teach123"))
        clazz.click(R.id.clazz_detail_create_notice_layout)
        val create = follow(clazz) as CreateNoticeActivity
        create.type(R.id.create_notice_title_edit_text, "春游通知")
        create.type(R.id.create_notice_content_edit_text, "周五上午八点校门口集合。")
        create.click(R.id.create_notice_content_create_floating)
        waitFor("the notice") { create.isFinishing }
        val notice = server.state.seed.notices.single { it.title == "春游通知" }
        // The notice belongs to class id 1, the class opened through openClazz.
        assertEquals(1L, notice.clazzId)
        back(create, clazz)

        // The class reloads its notices; the new one opens, and its editor saves a new content.
        waitFor("the notice listed") { (clazz.noticesRecycle.adapter as NoticeAdapter).data.any { it.id == notice.id } }
        // The row is found by the notice's id because the list's order is not asserted.
        val row = (clazz.noticesRecycle.adapter as NoticeAdapter).data.indexOfFirst { it.id == notice.id }
        clazz.noticesRecycle.row(row).performClick()
        val detail = follow(clazz) as NoticesDetailActivity
        detail.click(R.id.toolbar_menu)
        val edit = follow(detail) as EditNoticeActivity
        edit.type(R.id.create_notice_content_edit_text, "周五上午七点半校门口集合。")
        edit.click(R.id.create_notice_content_create_floating)
        waitFor("the edit") { edit.isFinishing }
        // notice is the server's own record, so the edit shows in it without a reload.
        assertEquals("周五上午七点半校门口集合。", notice.content)

        // A student of the class sees it on the me tab.
        app.accountManager.logout()
        // A student of the same class signs in after the teacher logs out.
        val student = signIn("student_li", "study123") as AppCompatActivity
        student.view<BottomNavigationView>(R.id.main_tab).selectedItemId = R.id.student_me
        val me = student.supportFragmentManager.fragments.filterIsInstance<StudentMeFragment>().single()
        // The cast is safe-called because the me tab's list may still have no adapter while its
        // notices load.
        waitFor("the student's notices") { (me.noticeRecycle.adapter as? NoticeAdapter)?.data?.any { it.title == "春游通知" } == true }
    }
}
