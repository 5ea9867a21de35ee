/*
 * Robolectric tests of the student error book, starting from the overview tab. They cover a
 * schoolbook's unit, textbook and category tabs, a record's detail and removal, and the redo and
 * strengthen exams built from a selection. The helpers walk the live view tree: views keeps only
 * shown views, texts reads their TextView texts, and clickRow climbs from a matched text to its
 * list row. Most tests first grant student_li the english-member subscription through the server
 * state. Without it, opening a unit brings up a reminder dialog instead of its records.
 */
package com.ll100.leaf.ui.student_errorbag

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ll100.bang_english.R
import com.ll100.leaf.AppTest
import com.ll100.leaf.ui.common.testable.InputGroupLayout
import com.ll100.leaf.ui.common.testable.ExamPageActivity
import com.ll100.leaf.ui.common.testable.ExamResultActivity
import com.ll100.leaf.ui.common.testable.QuestionOptionItemView
import leafserver.question
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ErrorbagTest : AppTest() {
    /** The views shown under [v]. */
    private fun views(v: View): List<View> =
        if (!v.isShown) emptyList() else listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** The views of type [T] shown in [activity]. */
    private inline fun <reified T : View> shown(activity: Activity): List<T> = views(activity.window.decorView).filterIsInstance<T>()

    /** The texts of the text views shown under [v]. */
    private fun texts(v: View): List<String> = views(v).filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * Takes a supplier instead of a view so each poll reads the current view, which matters after
     * a tab switch has rebuilt a fragment's view.
     */
    private fun waitForText(v: () -> View, text: String) =
        waitFor("\"$text\" on screen") { texts(v()).any { it.contains(text) } }

    /** Clicks the list row (the child of a RecyclerView) that shows [text] under [root]. */
    private fun clickRow(root: View, text: String) {
        // The text must match exactly and the first shown match wins; when none matches, the error
        // lists the texts that were there.
        var row: View = views(root).filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }
            ?: throw AssertionError("no row \"$text\" in ${texts(root)}")
        // Walks up to the direct child of a RecyclerView. If no RecyclerView encloses the text,
        // the walk reaches the root, whose parent is not a View, and the cast throws.
        while (row.parent !is RecyclerView) row = row.parent as View
        row.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Signs [login] in and opens the error-book tab. */
    private fun errorbagTab(login: String): Pair<AppCompatActivity, ErrorbagSubjectFragment> {
        val main = signIn(login, "study123") as AppCompatActivity
        main.findViewById<BottomNavigationView>(R.id.main_tab).selectedItemId = R.id.student_errorbag
        // Assumes the tab's fragment is attached right after selection, with exactly one instance.
        val tab = main.supportFragmentManager.fragments.filterIsInstance<ErrorbagSubjectFragment>().single()
        return main to tab
    }

    @Test
    fun overviewListsSubjectsWithTheirSchoolbooksAndCounts() {
        val (_, tab) = errorbagTab("student_li")
        // The total line appears only once the list is bound from the server's reply; its 4 equals
        // the four question ids the server holds for student_li.
        waitForText({ tab.subjectRecycleView }, "共计 4 题")
        val shown = texts(tab.subjectRecycleView)
        assertEquals(listOf("英语", "数学"), tab.subjects.map { it.name })
        assertTrue(shown.toString(), shown.containsAll(listOf("英语", "新目标英语", "七年级上册", "共计 4 题")))
        assertTrue(shown.toString(), shown.any { it.endsWith("新增 2 题") })
        assertEquals(4, server.state.errorbagQuestionIds("student_li").size)
    }

    /** Opens the English schoolbook's error book from the overview. */
    private fun openSchoolbook(login: String): StudentErrorbagActivity {
        val (main, tab) = errorbagTab(login)
        waitForText({ tab.subjectRecycleView }, "共计")
        // The schoolbook row is found by its grade text and starts StudentErrorbagActivity from
        // the main activity.
        clickRow(tab.subjectRecycleView, "七年级上册")
        return follow(main) as StudentErrorbagActivity
    }

    @Test
    fun unsubscribedStudentSeesTheCountsButIsRemindedInsteadOfOpeningRecords() {
        val book = openSchoolbook("student_li")
        assertEquals(View.VISIBLE, book.vipWarningView.visibility)
        val units = book.errorbagUnitModuleFragment
        waitForText({ units.recyclerView }, "Unit 2 This is my sister.")
        clickRow(units.recyclerView, "Unit 1 My name's Gina.")
        // Without a subscription the warning view is visible, and a unit row opens the reminder
        // dialog instead of starting an activity.
        assertTrue(ShadowDialog.getLatestDialog() is com.ll100.leaf.d.reminder.AccountReminderDialog && ShadowDialog.getLatestDialog().isShowing)
        assertEquals(null, shadowOf(book).nextStartedActivity)
    }

    @Test
    fun browseByCategoryReviewARecordAndRemoveIt() {
        server.state.grantSubscription("student_li", "english-member")
        val book = openSchoolbook("student_li")
        assertEquals(View.GONE, book.vipWarningView.visibility)
        book.tabLayout.getTabAt(1)!!.select()
        val textbooks = book.errorbagTextbookFragment
        waitForText({ textbooks.recyclerView }, "Unit 2 单元测试")
        // The textbook tab lists each paper's title followed by its count, read as flat texts in
        // view order.
        assertEquals(listOf("同步练习 七年级上册", "Unit 1 单元测试", "2", "Unit 2 单元测试", "2"), texts(textbooks.recyclerView))
        book.tabLayout.getTabAt(2)!!.select()
        val categories = book.errorbagCategoryListFragment
        waitForText({ categories.recyclerView }, "物主代词")
        assertTrue(texts(categories.recyclerView).toString(), texts(categories.recyclerView).containsAll(listOf("语法", "物主代词", "2", "词汇", "单词拼写")))
        // Back on 同步, whose view the pager rebuilt, the units are listed again.
        book.tabLayout.getTabAt(0)!!.select()
        waitForText({ book.errorbagUnitModuleFragment.recyclerView }, "Unit 2 This is my sister.")
        book.tabLayout.getTabAt(2)!!.select()
        waitForText({ categories.recyclerView }, "物主代词")
        clickRow(categories.recyclerView, "物主代词")
        val records = follow(book) as RecordPageActivity
        assertEquals("物主代词", records.titleTextView.text.toString())
        assertEquals("2", records.countTextView.text.toString())
        // The pager may hold several RecordPageFragments; the one at position 0 shows the first
        // record.
        val page = records.supportFragmentManager.fragments.filterIsInstance<RecordPageFragment>().first { it.position == 0 }
        waitFor("the first record") { texts(page.parentLayout).any { it.contains("name is Gina") } }
        // The detail panel marks the student's choice B wrong and gives the correct answer A.
        page.recordDetailView.detailLayout.performClick()
        waitFor("the detail panel") { page.recordDetailView.contentLayout.isShown }
        val choices = (0 until page.parentLayout.childCount).map { page.parentLayout.getChildAt(it) }.filterIsInstance<QuestionOptionItemView>()
        val wrong = records.getColor(R.color.question_stat_wrong)
        assertEquals(listOf("B"), choices.filter { it.optionTextView.currentTextColor == wrong }.map { it.optionTextView.text.toString() })
        assertEquals(listOf("关闭题目详解", "正确答案", "A", "答案详解", "修饰名词 name 用形容词性物主代词 my。"), texts(page.recordDetailView))
        page.recordDetailView.removeButtton.performClick()
        assertEquals("确定要将错题移出错题袋", alertMessage())
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the removal") { page.recordDetailView.removeTextView.isShown }
        // One of the category's two records is gone, leaving three ids on the server. The category
        // list, still alive on its tab, is polled until its count reads 1.
        assertEquals(listOf(3L, 4001L, 4003L), server.state.errorbagQuestionIds("student_li"))
        waitForText({ categories.recyclerView }, "1")
        assertTrue(texts(categories.recyclerView).toString(), texts(categories.recyclerView).containsAll(listOf("物主代词", "1")))
    }

    /** Opens the redo (or [item]'s) selection from the "强化" menu of the English schoolbook's error book (a subscriber's). */
    private fun redoSelection(item: Int = R.id.popup_window_repeat): Pair<StudentErrorbagActivity, SelectQuestionContainerActivity> {
        server.state.grantSubscription("student_li", "english-member")
        val book = openSchoolbook("student_li")
        book.click(R.id.toolbar_menu)
        // The toolbar menu opens a popup window; the app shadow's latest popup holds the item
        // views, and the default item is the redo entry.
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(item).performClick()
        return book to follow(book) as SelectQuestionContainerActivity
    }

    @Test
    fun redoExamOfAChosenUnit() {
        val (_, select) = redoSelection()
        val units = select.unitListFragment
        waitForText({ units.recyclerView }, "Unit 1 My name's Gina.")
        val list = units.recyclerView.findViewById<android.widget.ListView>(R.id.errorbag_select_stat_group_list)
        // Selects the first unit row of the list inside the recycler; the floating button then
        // creates a redo exam from that unit, stored with ids 1 and 3.
        list.performItemClick(list.getChildAt(0), 0, 0)
        units.floatingDraggableActionButton.performClick()
        val exam = follow(select) as ExamPageActivity
        val stored = server.state.exams.single()
        assertEquals("ErrorbagRedoExam" to listOf(1L, 3L), stored.kind to stored.questionIds)
        assertEquals("错题重做: 七年级上册", exam.exam.headingTitle)
        // Question 1 answered right (A), question 2 wrong again ("meat"), then submitted.
        waitFor("the first question") { shown<QuestionOptionItemView>(exam).isNotEmpty() }
        shown<QuestionOptionItemView>(exam).first { it.optionTextView.text == "A" }.performClick()
        waitFor("the second question") { exam.viewPager.currentItem == 1 }
        // The second question's answer area is an InputGroupLayout; after the click and a looper
        // drain, exactly one EditText is shown to take the answer.
        shown<InputGroupLayout>(exam).single().performClick()
        shadowOf(Looper.getMainLooper()).idle()
        shown<android.widget.EditText>(exam).single().setText("meat")
        exam.click(R.id.toolbar_menu)
        waitFor("the submit page") { exam.viewPager.currentItem == 2 }
        waitFor("the answer clock") { exam.spentTime != null }
        exam.click(R.id.preview_submit_button)
        val result = follow(exam) as ExamResultActivity
        waitForText({ result.detailTextView }, "做对了")
        assertEquals("您做对了 1 题, 做错了1 题", result.detailTextView.text.toString())
        // The server graded the stored inputs in question order: A right, "meat" wrong.
        assertEquals(listOf("correct", "wrong"), stored.inputs.values.map { it.status })
        // Removing the right answers takes question 1 out of the error book; question 2 stays.
        result.click(R.id.activity_errorbag_redo_result_button)
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the removal") { result.removeButton.text == "已移除" }
        // Question 1 leaves the error book while 3 stays, and the expected list now puts 3 after
        // 4001 and 4003.
        assertEquals(listOf(4001L, 4003L, 3L), server.state.errorbagQuestionIds("student_li"))
    }

    @Test
    fun strengthenExamOfACategoryChosenOnTheCategoryTab() {
        // RxJava errors with no subscriber to receive them go to the plugin handler; they are
        // collected here, and the handler is reset to null once the list settles so the default
        // handling returns.
        val offMainThread = mutableListOf<Throwable>()
        io.reactivex.plugins.RxJavaPlugins.setErrorHandler { offMainThread += it }
        val (_, select) = redoSelection(R.id.popup_window_strength)
        select.tabLayout.getTabAt(2)!!.select()
        val categories = select.categoryListFragment
        waitForText({ categories.recyclerView }, "物主代词")
        // A stopped refresh spinner means the load has finished, so any error it raised has
        // reached the handler.
        waitFor("the spinner to stop") { !categories.swipeRefreshLayout.isRefreshing }
        io.reactivex.plugins.RxJavaPlugins.setErrorHandler(null)
        // The list's load ends on the main thread: no view is touched from a worker ("must have a looper").
        assertEquals(listOf<Throwable>(), offMainThread.filterIsInstance<IllegalStateException>())
        val item = views(categories.recyclerView).filterIsInstance<TextView>().first { it.text == "物主代词" }
        var row: View = item
        // Category rows sit in a ListView nested in the recycler, so the walk stops at the
        // ListView and the click goes through performItemClick with the row's index.
        while (row.parent !is android.widget.ListView) row = row.parent as View
        val list = row.parent as android.widget.ListView
        list.performItemClick(row, list.indexOfChild(row), 0)
        categories.floatingDraggableActionButton.performClick()
        val exam = follow(select) as ExamPageActivity
        assertEquals("错题强化: 七年级上册", exam.exam.headingTitle)
        val stored = server.state.exams.single()
        // Other questions of the chosen category only (not the ones already in the error book).
        assertEquals("ErrorbagStrengthenExam" to setOf(2L), stored.kind to stored.questionIds.map { server.state.question(it)["category_id"].asLong }.toSet())
        assertTrue(4002L in stored.questionIds && 4001L !in stored.questionIds)
    }

    @Test
    fun anExamAskedForWithNothingSelectedIsNotCreated() {
        val (_, select) = redoSelection()
        val units = select.unitListFragment
        waitForText({ units.recyclerView }, "Unit 1 My name's Gina.")
        // With no row selected, the floating button neither starts an activity nor creates an exam
        // on the server.
        units.floatingDraggableActionButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, shadowOf(select).nextStartedActivity)
        assertTrue(server.state.exams.isEmpty())
    }
}
