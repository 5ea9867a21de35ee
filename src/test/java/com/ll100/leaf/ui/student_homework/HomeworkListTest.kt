/*
 * Checks the student's two homework list pages, unfinished and all, which come from the container
 * fragment's pager adapter. It compares their titles against the expected newest-first order and
 * then narrows both pages through the subject filter popup. The titles are read two ways: titles
 * flattens the adapter rows, where one card holds several homeworks, and shownTitles walks the
 * laid-out views. waitForTitles polls the adapter until the expected list appears.
 */
package com.ll100.leaf.ui.student_homework

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_english.R
import com.ll100.leaf.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class HomeworkListTest : AppTest() {
    /** The homework titles a list page holds, card by card (cards below the screen are not laid out). */
    private fun titles(page: HomeworkListFragment): List<String> =
        page.workathonerRecycleAdapter.data.flatMap { row -> row.workathon.homeworks.map { it.coursewareName } }

    /** The homework titles laid out on screen. */
    private fun shownTitles(page: HomeworkListFragment): List<String> {
        // Titles are collected in depth-first child order, so they follow the list from top to
        // bottom. Hidden or unbound title views are skipped through isShown.
        val found = mutableListOf<String>()
        fun walk(v: View) {
            if (v.id == R.id.homework_item_title && v.isShown) found.add((v as TextView).text.toString())
            if (v is android.view.ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(page.recyclerView)
        return found
    }

    private fun waitForTitles(page: HomeworkListFragment, expected: List<String>) {
        var held = emptyList<String>()
        // held keeps the last list polled. If waitFor throws, the exception is swallowed so the
        // assertion below reports the expected list against what was actually seen.
        runCatching { waitFor("titles") { titles(page).also { held = it } == expected } }
        assertEquals(expected, held)
    }

    @Test
    fun listsUnfinishedAndAllHomeworkBySubject() {
        val main = signIn("student_li", "study123") as AppCompatActivity
        val container = main.supportFragmentManager.fragments.filterIsInstance<HomeworkContainerFragment>().single()
        // The destructuring takes adapter fragments 0 and 1, so the pager must hold at least these
        // two pages, unfinished first.
        val (unfinished, all) = container.recycleAdapter.fragments

        // Newest first; the finished homework (listening of 2020-01-06, seed-followup.json's of 2020-01-02) and class 2's are left out.
        waitForTitles(unfinished, listOf("第一章 有理数 知识梳理", "Unit 1 单元测试", "Unit 1 课文跟读", "Unit 1 课文朗读"))
        // Only a prefix can be compared, because shownTitles sees only the cards that are laid
        // out.
        assertEquals(titles(unfinished).take(3), shownTitles(unfinished).take(3))

        // Tab 1 brings up the all page, which the next wait reads.
        main.findViewById<TabLayout>(R.id.teacher_homework_tab_layout).getTabAt(1)!!.select()
        waitForTitles(all, listOf("第一章 有理数 知识梳理", "Unit 1 单元测试", "Unit 1 课文跟读", "Unit 1 听力材料", "Unit 1 单元测试", "Unit 1 课文跟读", "Unit 1 课文朗读"))

        // The subject filter lists 全部 and the grade's subjects; choosing 英语 narrows every page.
        main.click(R.id.subject_filter)
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        assertEquals(listOf("全部", "英语", "数学"), (0 until menu.size()).map { menu.getItem(it).title.toString() })
        // Item id 1 is acted on, and the titles expected next are the English ones only.
        menu.performIdentifierAction(1, 0)
        waitForTitles(all, listOf("Unit 1 单元测试", "Unit 1 课文跟读", "Unit 1 听力材料", "Unit 1 单元测试", "Unit 1 课文跟读", "Unit 1 课文朗读"))
        // The unfinished page is checked after the filter too, which shows that one choice narrows
        // both pages.
        waitForTitles(unfinished, listOf("Unit 1 单元测试", "Unit 1 课文跟读", "Unit 1 课文朗读"))
    }
}
