/*
 * Robolectric tests that drive the teacher's error-book class tab against the in-process server
 * fixture. openErrorbag must run first, because it sets main and bag, which page, waitForQuestions
 * and filter all read. Each test waits for the class statistics, then filters, sorts, removes a
 * question or recreates the activity, and waits for the list again. filter opens
 * FilterMainActivity through follow and lets the caller set it up. It then confirms the screen and
 * passes the child's result back to main through returnResult.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import com.ll100.bang_english.R
import com.ll100.leaf.AppTest
import com.ll100.leaf.ui.common.TeacherMainActivity
import com.ll100.leaf.ui.teacher_clazz.row
import com.ll100.leaf.ui.teacher_homework.shownTexts
import com.ll100.leaf.ui.teacher_study.findView
import java.time.Duration
import java.time.OffsetDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ClazzStatisticTest : AppTest() {
    /**
     * Set by openErrorbag and set again after recreate, because the old instance is destroyed.
     */
    lateinit var main: TeacherMainActivity
    lateinit var bag: TeacherErrorbagFragment

    /** Signs the teacher in with the server's clock a few days after the seeded wrong answers, on the error-book tab. */
    private fun openErrorbag() {
        // Moves the fixture clock forward by the whole-second gap between its current time and the
        // fixed target, so the seeded answers fall a few days in the past.
        server.state.advanceClock(Duration.between(server.state.now(), OffsetDateTime.parse("2020-03-05T12:00:00+08:00")).seconds)
        main = signIn("teacher_wang", "teach123") as TeacherMainActivity
        main.bottomNavigationView.selectedItemId = R.id.teacher_errorbag
        bag = main.supportFragmentManager.fragments.filterIsInstance<TeacherErrorbagFragment>().single()
    }

    /** The class tab on screen. */
    private fun page(): StatisticClazzFragment {
        waitFor("the class tabs") { bag.viewPager.adapter != null }
        // Takes the adapter's item for the current position and casts it, so a tab of another type
        // fails here.
        return bag.viewPager.adapter!!.instantiateItem(bag.viewPager, bag.viewPager.currentItem) as StatisticClazzFragment
    }

    /** Waits for the class tab to list the questions [ids] and returns their rows' wrong-percent texts. */
    private fun waitForQuestions(ids: List<Long>): List<String> {
        val page = page()
        var held = listOf<Long>()
        // runCatching swallows the timeout, so the assertion below reports the last ids seen.
        // Waiting for refreshing to stop keeps a stale list from matching too early.
        runCatching { waitFor("questions $ids", 30000) { held = page.statistics.map { it.question.id }; held == ids && !page.swipeRefreshLayout.isRefreshing } }
        assertEquals(ids, held)
        // Reads row i for the i-th id, so the texts come back in the same order as ids.
        return ids.indices.map { page.recyclerView.row(it).findViewById<TextView>(R.id.wrong_percent).text.toString() }
    }

    private fun Activity.tap(text: String) {
        var v: View? = null
        // Searches the whole window for a TextView whose text matches exactly.
        waitFor("\"$text\" on screen", 30000) { v = findView(window.decorView) { it is TextView && it.text.toString() == text }; v != null }
        // Climbs up the parents until one has a click listener, because the label is often not
        // itself clickable.
        while (!v!!.hasOnClickListeners()) v = v!!.parent as View
        v!!.performClick()
    }

    /**
     * Delivers the child's result code and intent to the parent as the result for the child's own
     * intent.
     */
    private fun returnResult(parent: Activity, child: Activity) =
        shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)

    /** Opens the filter screen, lets [choose] set it up, and confirms it. */
    private fun filter(choose: (FilterMainActivity) -> Unit) {
        bag.filterTextView.performClick()
        val filter = follow(main) as FilterMainActivity
        choose(filter)
        filter.menuButton!!.performClick()
        returnResult(main, filter)
    }

    @Test
    fun listsFiltersSortsAndRemovesTheClassesMostMissedQuestions() {
        openErrorbag()
        // Class 1: student_zhang missed question 2 on 03-03, question 1 on 03-01 evening and question 4's blanks that morning; newest first, half the class each.
        assertEquals("七年级(1)班", bag.tabLayout.getTabAt(0)!!.text)
        // substringBefore keeps the class percent and drops everything from " /" on.
        assertEquals(listOf("错率: 50.0%", "错率: 50.0%", "错率: 50.0%"), waitForQuestions(listOf(2, 1, 4)).map { it.substringBefore(" /") })
        // Question 4's row, below the screen at first, shows the right answers in its blanks.
        waitFor("question 4's answers") { shownTexts(page().recyclerView.row(2), R.id.input_answer_text) == listOf("number", "twelve 12") }

        // Only the category 物主代词 (question 1), sorted by the class's wrong percent.
        filter { f ->
            f.click(R.id.category_layout)
            val categories = follow(f) as FilterCategoryActivity
            categories.tap("物主代词")
            returnResult(f, categories)
            assertEquals("物主代词", f.categoryTextView.text.toString())
            f.click(R.id.sort_layout)
            // Item 1 of the sort dialog, which the check on bag.sort below confirms.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        }
        waitForQuestions(listOf(1))
        assertEquals("clazz_wrong_percent", bag.sort)

        // Removing it from the class's error book: the server keeps it out.
        val page = page()
        // Calls the row's menu listener directly with the only statistic, as if remove had been
        // picked in its popup.
        QuestionStatisticAdapter.MoreMenuListener(page.recycleAdapter, page.statistics.single()).onMenuItemClick(RoboMenuItem(R.id.remove))
        assertEquals("是否将该题移出错题袋", alertMessage())
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the removal") { page.recycleAdapter.data.isEmpty() }
        assertTrue(server.state.statisticRemovals.containsKey(1L to 1L))
        // A fresh load proves the removal holds on the server and not only in the local adapter.
        page.onRefresh()
        waitForQuestions(listOf())
    }

    @Test
    fun theClassTabLoadsAgainWhenTheScreenIsRecreated() {
        openErrorbag()
        waitForQuestions(listOf(2, 1, 4))
        main = recreate(main) as TeacherMainActivity
        // The recreated activity holds a new fragment, so bag is looked up again.
        bag = main.supportFragmentManager.fragments.filterIsInstance<TeacherErrorbagFragment>().single()
        waitForQuestions(listOf(2, 1, 4))
    }

    @Test
    fun aFilterThatMatchesNothingLeavesTheListEmpty() {
        openErrorbag()
        waitForQuestions(listOf(2, 1, 4))
        filter { f ->
            f.click(R.id.courseware_layout)
            val coursewares = follow(f) as FilterCoursewareActivity
            // The second page of the courseware picker lists the textbooks.
            coursewares.viewPager.currentItem = 1
            val book = "听说训练 七年级上册"
            waitFor("the textbooks", 30000) { findView(coursewares.window.decorView) { it is TextView && it.text == book } != null }
            (findView(coursewares.window.decorView) { it is TextView && it.text == book }!!.parent as View).findViewById<View>(R.id.check).performClick()
            coursewares.menuButton!!.performClick()
            returnResult(f, coursewares)
            assertEquals(book, f.coursewareTextView.text.toString())
        }
        waitForQuestions(listOf())
        // An empty result shows this message inside the recycler view instead of rows.
        waitFor("the empty view") { findView(page().recyclerView) { it is TextView && it.text == "没有符合条件的错题" } != null }
    }
}
