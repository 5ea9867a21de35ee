package com.ll100.leaf.ui.student_study

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_english.R
import com.ll100.leaf.AppTest
import com.ll100.leaf.ui.common.courseware.SchoolbookV3Activity
import com.ll100.leaf.ui.student_homework.ListenTextActivity
import com.ll100.leaf.ui.student_homework.ReferenceActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StudyTest : AppTest() {
    /** The texts of the shown TextViews with one of [ids] under [root], in layout order. */
    private fun texts(root: View, vararg ids: Int): List<String> {
        val found = mutableListOf<String>()
        fun walk(v: View) {
            if (v.id in ids && v.isShown) found.add((v as TextView).text.toString())
            if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(root)
        return found
    }

    /** Taps the shown row or view that displays [text] under [root] (its nearest clickable ancestor). */
    private fun tap(root: View, text: String) {
        var target: View? = null
        fun find(v: View): View? = when {
            v is TextView && v.isShown && v.text.toString() == text -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        waitFor("\"$text\" on screen") { find(root).also { target = it } != null }
        while (!target!!.hasOnClickListeners()) target = target!!.parent as View
        target!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private val Activity.root: View get() = window.decorView

    /** Signs in and opens the subject [name] from the study tab. */
    fun openSubject(login: String, name: String): StudentStudyActivity {
        val main = signIn(login, "study123") as AppCompatActivity
        val tab = main.supportFragmentManager.fragments.filterIsInstance<StudentStudyFragment>().single()
        tap(tab.view!!, name)
        return follow(main) as StudentStudyActivity
    }

    private fun waitForTextbooks(study: StudentStudyActivity, schoolbook: String, textbooks: List<String>) {
        waitFor("schoolbook $schoolbook") { study.schoolbookNameTextView.text.toString() == schoolbook }
        var shown = emptyList<String>()
        runCatching { waitFor("textbooks") { texts(study.root, R.id.recommend_name_text, R.id.study_more_test_name).also { shown = it } == textbooks } }
        assertEquals(textbooks, shown)
    }

    @Test
    fun choosesSchoolbookAndKeepsTheChoice() {
        val study = openSubject("student_li", "英语")
        waitForTextbooks(study, "新目标英语 七年级上册", listOf("同步练习 七年级上册", "听说训练 七年级上册", "单元学习 七年级上册"))

        // The picker's other-editions page lists 外研英语's books; picking one shows its textbooks.
        study.click(R.id.student_study_change_schoolbook)
        val picker = follow(study) as SchoolbookV3Activity
        picker.view<TabLayout>(R.id.schoolbook_select_tabs).getTabAt(1)!!.select()
        tap(picker.root, "外研英语 七年级上册")
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        shadowOf(study).receiveResult(picker.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        waitForTextbooks(study, "外研英语 七年级上册", listOf("外研同步 七年级上册", "外研阅读 七年级上册"))
    }

    /** Opens [textbook] from the study screen, taps [row] on it and returns the screen that row starts. */
    private fun openFromTextbook(study: StudentStudyActivity, textbook: String, row: String): Intent {
        tap(study.root, textbook)
        val screen = follow(study)
        tap(screen.root, row)
        var next: Intent? = null
        waitFor("the screen of $row") { shadowOf(screen).nextStartedActivity.also { next = it } != null }
        return next!!
    }

    @Test
    fun opensCoursewaresByUnitUnitTextAndGrouping() {
        val study = openSubject("student_li", "英语")
        waitForTextbooks(study, "新目标英语 七年级上册", listOf("同步练习 七年级上册", "听说训练 七年级上册", "单元学习 七年级上册"))
        assertEquals(ReferenceActivity::class.java.name, openFromTextbook(study, "单元学习 七年级上册", "Unit 1 语法讲解").component!!.className)
        assertEquals(ListenTextActivity::class.java.name, openFromTextbook(study, "听说训练 七年级上册", "Unit 1 Section A 1b").component!!.className)
        assertEquals(TestPaperActivity::class.java.name, openFromTextbook(study, "同步练习 七年级上册", "Unit 1 单元测试").component!!.className)
    }
}
