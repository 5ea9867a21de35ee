/*
 * Shared test helpers for the teacher screens, followed by tests of listing and archiving
 * homework, publishing it, its validation, and student groups. The helpers walk the view tree for
 * shown text, click the nearest clickable ancestor of a text, press dialog buttons, sign the
 * teacher in on the homework tab, and pick out that tab's two list pages. After each click the
 * helpers idle the main looper, so that posted work runs before the next assertion. Robolectric
 * does not deliver activity results by itself, so deliverResult hands a finished child's result to
 * its parent before the parent's screen is checked. Every test asserts both what the screen shows
 * and what the fake server stored.
 */
package com.ll100.leaf.ui.teacher_homework

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_english.R
import com.ll100.leaf.AppTest
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.ui.student_homework.HomeworkContainerFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

/** Text views under [root] that are shown, in layout order. */
internal fun shownTextViews(root: View, id: Int = View.NO_ID): List<TextView> {
    // Collects matches in depth-first pre-order, which is the order the views appear in the
    // layout.
    val found = mutableListOf<TextView>()
    fun walk(v: View) {
        // Returning here prunes the whole subtree, since nothing under a hidden view is shown.
        if (!v.isShown) return
        // With the default NO_ID every shown TextView matches; otherwise only views with the given
        // id match.
        if (v is TextView && (id == View.NO_ID || v.id == id)) found.add(v)
        if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
    }
    walk(root)
    return found
}

internal fun shownTexts(root: View, id: Int = View.NO_ID) = shownTextViews(root, id).map { it.text.toString() }

/** Clicks the nearest clickable view holding the shown text [text] under [root]. */
internal fun clickText(root: View, text: String) {
    // Returns the first shown TextView whose text equals text exactly, searching depth-first.
    fun find(v: View): View? {
        if (!v.isShown) return null
        if (v is TextView && v.text.toString() == text) return v
        if (v is ViewGroup) (0 until v.childCount).forEach { i -> find(v.getChildAt(i))?.let { return it } }
        return null
    }
    // Fails with the missing text named, rather than with a null error further on.
    var v: View? = find(root) ?: throw AssertionError("no \"$text\" shown")
    // Click handlers usually sit on a row or cell container rather than the text itself, so the
    // search climbs to the first ancestor that has a listener.
    while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
    v!!.performClick()
    // Idling runs the tasks the click posted to the main thread, so the screen is settled when the
    // call returns.
    shadowOf(Looper.getMainLooper()).idle()
}

internal fun clickDialogButton(which: Int) {
    (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** The seeded teacher's main screen on its homework tab. */
internal fun AppTest.teacherHomeworkTab(): AppCompatActivity {
    // signIn returns the activity shown after login, which for this account is the main screen.
    val main = signIn("teacher_wang", "teach123") as AppCompatActivity
    // Setting the selected item runs the bottom bar's listener, which switches to the homework
    // tab.
    main.findViewById<BottomNavigationView>(R.id.main_tab).selectedItemId = R.id.teacher_homework
    return main
}

/** The unfinished and all pages of the homework tab. */
internal fun homeworkPages(main: AppCompatActivity) = main.supportFragmentManager.fragments.filterIsInstance<TeacherHomeworkContainerFragment>()
    .flatMap { it.childFragmentManager.fragments }.filterIsInstance<WorkathonListFragment>()
    .sortedBy { if (it.arguments!!.getString("filter") == "unfinished") 0 else 1 }

@RunWith(RobolectricTestRunner::class)
class TeacherHomeworkTest : AppTest() {

    private fun homeworkTab() = teacherHomeworkTab()

    private fun pages(main: AppCompatActivity) = homeworkPages(main)

    /**
     * Workathon ids in adapter order, which is the order the page shows its cards.
     */
    private fun ids(page: WorkathonListFragment) = page.workathonRecycleAdapter.data.map { it.workathon.id }

    private fun waitForIds(page: WorkathonListFragment, expected: List<Long>) {
        // Keeps the last list seen, so a failure reports what the page actually held.
        var held = emptyList<Long>()
        // runCatching swallows a timeout, so that the assertEquals below fails with the expected
        // and actual lists rather than a bare timeout.
        runCatching { waitFor("workathons") { ids(page).also { held = it } == expected } }
        assertEquals(expected, held)
    }

    /** The result [child] finished with, handed to [parent] that started it for a result. */
    private fun deliverResult(child: Activity, parent: Activity) {
        // The child must have called finish before its result code and intent are final.
        waitFor("${child.javaClass.simpleName} to finish") { child.isFinishing }
        // Calls the parent's onActivityResult with the child's result, matched by the intent that
        // started the child.
        shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** From the homework tab, 发布 opens the publishing screen with the teacher's classes listed. */
    private fun openPublish(main: AppCompatActivity): Activity {
        main.click(R.id.publish_text_view)
        val publish = follow(main)
        // The class list loads asynchronously, so the screen is returned only once a known class
        // is shown.
        waitFor("the classes") { "七年级(1)班" in shownTexts(publish.view(R.id.clazz_list_recycler)) }
        return publish
    }

    @Test
    fun listsPublishedHomeworkAndDeletingArchivesIt() {
        val main = homeworkTab()
        // Destructuring relies on homeworkPages putting the unfinished page first.
        val (unfinished, all) = pages(main)
        // The tab bar: both titles on one line each, the selected one white on the theme colour.
        val tabs = main.view<TabLayout>(R.id.teacher_homework_tab_layout)
        assertEquals(listOf("未完成", "全部作业"), shownTexts(tabs))
        assertEquals(listOf(1, 1), shownTextViews(tabs).map { it.lineCount })
        // Only the tab bar's own background is checked to be transparent; the selected tab's
        // colour comes from elsewhere.
        assertEquals(Color.TRANSPARENT, (tabs.background as MaterialShapeDrawable).fillColor!!.defaultColor)

        // Newest first; workathon 6001 (class 2) was finished by its only student, so it is left out of 未完成 (9000 of
        // seed-followup.json, whose speaking homework student_zhang has not done, stays).
        waitForIds(unfinished, listOf(3, 4, 1, 2, 9000, 8000))
        // The all page keeps 6001 in its date position, between 1 and 2.
        waitForIds(all, listOf(3, 4, 1, 6001, 2, 9000, 8000))
        // take(2) checks only the first two cards, the newest.
        assertEquals(listOf("第一章 有理数 知识梳理", "Unit 1 单元测试"), shownTexts(unfinished.recyclerView, R.id.homework_item_title).take(2))

        // 删除 on the third card archives workathon 1 after confirmation.
        val card = unfinished.recyclerView.findViewHolderForAdapterPosition(2)!!.itemView
        card.findViewById<View>(R.id.more_event).performClick()
        // Runs the popup's remove item as if it had been tapped.
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.remove, 0)
        // Deleting only happens after this confirmation dialog.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        waitForIds(unfinished, listOf(3, 4, 2, 9000, 8000))
        // The record stays in the seed with archivedAt set, so deleting archives the workathon
        // rather than removing it.
        assertNotNull(server.state.seed.workathons.first { it.id == 1L }.archivedAt)

        // Reloaded, the all page leaves it out too.
        all.onRefresh()
        waitForIds(all, listOf(3, 4, 6001, 2, 9000, 8000))
    }

    @Test
    fun publishesACoursewareOfTheClassTextbookToAClassWhoseStudentsThenSeeIt() {
        val main = homeworkTab()
        val publish = openPublish(main)
        clickText(publish.view(R.id.clazz_list_recycler), "七年级(1)班")
        // Tapping the class row selects it, and the summary counts 1 class and no courseware yet.
        assertEquals("已选择 1 个班级, 0 个课件", publish.view<TextView>(R.id.clazz_list_summary).text.toString())
        publish.click(R.id.clazz_list_next)

        // The class textbook's unit textbooks; the first lists its coursewares, Unit 1 单元测试 marked as already given.
        waitFor("the textbooks") { "同步练习 七年级上册" in shownTexts(publish.view(R.id.clazz_list_view_pager)) }
        clickText(publish.view(R.id.clazz_list_view_pager), "同步练习 七年级上册")
        val coursewares = follow(publish)
        waitFor("the coursewares") { "Unit 1 单元测试 - 王芳" in shownTexts(coursewares.view(R.id.publish_textbook_fragment_container)) }
        clickText(coursewares.view(R.id.publish_textbook_fragment_container), "Unit 1 单元测试 - 王芳")
        assertEquals("已选择 1 个课件", coursewares.view<TextView>(R.id.publish_textbook_summary).text.toString())
        coursewares.click(R.id.publish_textbook_confirm)
        // Without the delivered result the publishing screen would not learn of the chosen
        // courseware, and its summary would stay at 0.
        deliverResult(coursewares, publish)
        assertEquals("已选择 1 个班级, 1 个课件", publish.view<TextView>(R.id.clazz_list_summary).text.toString())

        publish.click(R.id.clazz_list_next)
        // The settings dialog is an AppCompat one, so it is fetched through ShadowDialog and cast
        // below.
        val settings = ShadowDialog.getLatestDialog()
        settings.findViewById<TextView>(R.id.publish_settings_remark).text = "明天交"
        (settings as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Publishing is asynchronous, and the success dialog appears only after the server
        // replies.
        waitFor("the success dialog") { ShadowAlertDialog.getLatestAlertDialog() is PublishSuccessDialog }
        val success = ShadowAlertDialog.getLatestAlertDialog() as PublishSuccessDialog
        assertEquals("已选择 1 个班级 共 2 个学生", success.studentNumberTextView.text.toString())
        success.confirmButton.performClick()
        // Confirming the success dialog closes the publishing screen.
        assertTrue(publish.isFinishing)

        // The server appends the new workathon, so it is the last one in the seed.
        val created = server.state.seed.workathons.last()
        assertEquals(listOf(1L, "明天交", listOf(1L)), listOf(created.clazzId, created.remark, created.homeworks.map { it.coursewareId }))
        // Page 1 is the all page, where the new id leads because cards are listed newest first.
        waitForIds(pages(main)[1], listOf(created.id, 3, 4, 1, 6001, 2, 9000, 8000))

        // student_li, of class 1, finds it on the homework list.
        (main as BaseActivity).logout()
        // Takes the activity that logging out started, so that the next sign-in follows from a
        // clean state.
        follow(main)
        val student = signIn("student_li", "study123") as AppCompatActivity
        // Fragment 0 of the student's homework container holds the list checked here.
        val list = student.supportFragmentManager.fragments.filterIsInstance<HomeworkContainerFragment>().single().recycleAdapter.fragments[0]
        // The new workathon is expected first in the student's list.
        waitFor("the new homework") { list.workathonerRecycleAdapter.data.firstOrNull()?.workathon?.id == created.id }
        assertEquals("明天交", list.workathonerRecycleAdapter.data.first().workathon.remark)
    }

    @Test
    fun publishingNeedsAClassACoursewareAndADeadlineAfterNow() {
        server.state.accessTokenTtlSeconds = 7 * 24 * 3600L // the token outlives the clock moved on below
        val publish = openPublish(homeworkTab())
        publish.click(R.id.clazz_list_next)
        // Next with no class selected shows an alert instead of moving on.
        assertEquals("请选择班级", alertMessage())
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)

        clickText(publish.view(R.id.clazz_list_recycler), "七年级(1)班")
        publish.click(R.id.clazz_list_next)
        waitFor("the textbooks") { "同步练习 七年级上册" in shownTexts(publish.view(R.id.clazz_list_view_pager)) }
        // With a class selected but no courseware, next shows an alert again.
        publish.click(R.id.clazz_list_next)
        assertEquals("请选择课件", alertMessage())
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)

        // A courseware of the school library; then the default deadline (tomorrow 22:00) is passed by the clock.
        publish.view<TabLayout>(R.id.clazz_list_tab_layout).getTabAt(2)!!.select()
        // Tab 2 lists the school library's textbooks.
        waitFor("the school textbooks") { "青叶实验中学 英语周练" in shownTexts(publish.view(R.id.clazz_list_view_pager)) }
        clickText(publish.view(R.id.clazz_list_view_pager), "青叶实验中学 英语周练")
        val coursewares = follow(publish)
        waitFor("the coursewares") { "第一周 周练 - 王芳" in shownTexts(coursewares.view(R.id.publish_textbook_fragment_container)) }
        clickText(coursewares.view(R.id.publish_textbook_fragment_container), "第一周 周练 - 王芳")
        coursewares.click(R.id.publish_textbook_confirm)
        deliverResult(coursewares, publish)
        publish.click(R.id.clazz_list_next)
        // Three days on, the default deadline (tomorrow 22:00) has passed: the server refuses it and the screen says so.
        val count = server.state.seed.workathons.size
        // Moves the server clock 3 days, which is 259200 seconds. The 7-day token lifetime set
        // above, 604800 seconds, keeps the session valid.
        server.state.advanceClock(3 * 24 * 3600L)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The == true comparison also covers a null message, when no alert is shown yet.
        waitFor("the server's refusal") { alertMessage()?.contains("必须晚于当前时间") == true }
        assertEquals(count, server.state.seed.workathons.size)
    }

    /** Selects tab [tab] of the group screen and returns its page, that of group [id]. */
    private fun groupPage(groups: Activity, tab: Int, id: Long): GroupStudentsFragment {
        groups.view<TabLayout>(R.id.group_main_tab_layout).getTabAt(tab)!!.select()
        var page: GroupStudentsFragment? = null
        // The page is chosen inside the wait because the pager creates fragments asynchronously.
        waitFor("the group's page") {
            page = (groups as AppCompatActivity).supportFragmentManager.fragments.filterIsInstance<GroupStudentsFragment>()
                .lastOrNull { it.isResumed && it.group.id == id }
            page != null
        }
        return page!!
    }

    @Test
    fun createsRenamesAndDeletesAStudentGroupAndPicksItForPublishing() {
        val publish = openPublish(homeworkTab())
        // The class row's "0 / 2" cell opens the group screen for that class.
        clickText(publish.view(R.id.clazz_list_recycler), "0 / 2")
        val groups = follow(publish)
        val tabs = groups.view<TabLayout>(R.id.group_main_tab_layout)
        // Two tabs means the first tab plus the one seeded group.
        waitFor("the groups") { tabs.tabCount == 2 }
        assertEquals("第一组", tabs.getTabAt(1)!!.text)

        // A new group of 张伟.
        groups.click(R.id.group_main_new_group)
        val create = follow(groups)
        waitFor("the students") { "张伟" in shownTexts(create.view(R.id.group_edit_studentships)) }
        create.type(R.id.group_edit_name, "第二组")
        clickText(create.view(R.id.group_edit_studentships), "张伟")
        create.click(R.id.group_edit_save)
        deliverResult(create, groups)
        // single fails if the name was saved twice.
        val group = server.state.seed.groups.single { it.name == "第二组" }
        // The group holds just the one tapped student's studentship, id 2.
        assertEquals(listOf(2L), group.studentshipIds)
        waitFor("the new group's tab") { tabs.tabCount == 3 && tabs.getTabAt(2)!!.text == "第二组" }

        // Renamed from its tab.
        groupPage(groups, 2, group.id).updateGroupButton.performClick()
        val edit = follow(groups)
        waitFor("the students") { "张伟" in shownTexts(edit.view(R.id.group_edit_studentships)) }
        edit.type(R.id.group_edit_name, "口语组")
        edit.click(R.id.group_edit_save)
        deliverResult(edit, groups)
        // The server renames the same seed object in place, so the earlier reference shows the new
        // name.
        assertEquals("口语组", group.name)
        waitFor("the renamed tab") { tabs.tabCount == 3 && tabs.getTabAt(2)!!.text == "口语组" }

        // Picking the group's students makes it the publish target of class 1.
        groupPage(groups, 2, group.id).selectAllStudentsButton.performClick()
        // The toolbar action finishes the group screen with the selected students as its result.
        groups.findViewById<View>(R.id.toolbar_menu).performClick()
        deliverResult(groups, publish)
        // The class row now reads "1 / 2", one of the class's two students picked.
        assertTrue("1 / 2" in shownTexts(publish.view(R.id.clazz_list_recycler)))

        // Deleted after confirmation.
        clickText(publish.view(R.id.clazz_list_recycler), "1 / 2")
        val again = follow(publish)
        val againTabs = again.view<TabLayout>(R.id.group_main_tab_layout)
        // Three tabs means the new group still exists when the screen is reopened.
        waitFor("the groups") { againTabs.tabCount == 3 }
        groupPage(again, 2, group.id).updateGroupButton.performClick()
        val delete = follow(again)
        waitFor("the students") { "张伟" in shownTexts(delete.view(R.id.group_edit_studentships)) }
        delete.click(R.id.group_edit_delete)
        // Deleting only happens after this confirmation dialog.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        deliverResult(delete, again)
        assertTrue(server.state.seed.groups.none { it.id == group.id })
        // The tab disappears only after the result reaches the group screen, which then reloads.
        waitFor("the tab to go") { againTabs.tabCount == 2 }
    }
}
