/*
 * Robolectric tests of the teacher's teaching-resources tab: browsing the class textbook and its
 * coursewares, switching the class and the schoolbook, and trying a test paper that the server
 * grades. Expected names come straight from the server's seed JSON, so the tests follow any change
 * to the seed. The local tap helper polls for a shown text and clicks its clickable ancestor.
 * Activity results are handed back by hand with returnResult, since Robolectric does not deliver
 * them.
 */
package com.ll100.leaf.ui.teacher_study

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ll100.bang_english.R
import com.ll100.leaf.AppTest
import com.ll100.leaf.ui.common.courseware.SchoolbookV3Activity
import com.ll100.leaf.ui.common.testable.OptionGroupView
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Finds the shown view under [v] that [match] accepts. */
fun findView(v: View, match: (View) -> Boolean): View? {
    // A view matches only if it is also shown, and since isShown is false under a hidden parent,
    // hidden subtrees never yield a match.
    if (match(v) && v.isShown) return v
    // Returns the first match in depth-first order.
    if (v is ViewGroup) for (i in 0 until v.childCount) findView(v.getChildAt(i), match)?.let { return it }
    return null
}

/** The texts shown under [v], in layout order. */
fun shownTexts(v: View): List<String> = when {
    // A hidden view contributes nothing, and neither does its subtree.
    !v.isShown -> listOf()
    // Empty texts are kept, unlike in the filtered list of TeacherSubmissionTest.
    v is TextView -> listOf(v.text.toString())
    v is ViewGroup -> (0 until v.childCount).flatMap { shownTexts(v.getChildAt(it)) }
    else -> listOf()
}

@RunWith(RobolectricTestRunner::class)
class TeacherStudyTest : AppTest() {

    /** The teacher's main screen opens on the teaching-resources tab; waits for the class's schoolbook. */
    private fun studyTab(): TeacherStudyFragment {
        // signIn returns the main screen, which opens here on the study fragment.
        val main = signIn("teacher_wang", "teach123") as AppCompatActivity
        val study = main.supportFragmentManager.fragments.filterIsInstance<TeacherStudyFragment>().single()
        // Waits up to 30000 ms for the grouped textbooks and for at least one laid-out row, so
        // taps can find them.
        waitFor("the textbooks", 30000) { study.groupedTextbooks.isNotEmpty() && study.groupingRecycleView.childCount > 0 }
        return study
    }

    /** Taps the row or tile showing [text] (its nearest clickable parent). */
    private fun Activity.tap(text: String, match: (String) -> Boolean = { it == text }) {
        var v: View? = null
        // The view is looked up inside the wait, so text that loads late is still found.
        waitFor("\"$text\" on screen", 30000) { v = findView(window.decorView) { it is TextView && match(it.text.toString()) }; v != null }
        // Climbs from the text to the first ancestor with a click listener.
        while (!v!!.hasOnClickListeners()) v = v!!.parent as View
        v!!.performClick()
    }

    /** Hands [child]'s result back to [parent], which started it. */
    private fun returnResult(parent: Activity, child: Activity) =
        shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)

    /**
     * Keeps textbooks of the given schoolbook whose school_id is missing or JSON null. A
     * school-library textbook, which has a school_id, is left out.
     */
    private fun textbookNames(schoolbookId: Long) = server.state.seed.textbooks.map { it.asJsonObject }
        .filter { it["schoolbook_id"].asLong == schoolbookId && (it["school_id"]?.isJsonNull ?: true) }.map { it["name"].asString }

    @Test
    fun browsesTheClassTextbookAndItsCoursewares() {
        val study = studyTab()
        val main = study.activity!!
        assertEquals("七年级(1)班", study.clazzNameTextView.text)
        assertEquals("新目标英语 七年级上册", study.schoolbookNameTextView.text)
        assertEquals(View.VISIBLE, study.bannerImage.visibility)
        // Sorting both lists makes the comparison ignore display order.
        assertEquals(textbookNames(1).sorted(), study.groupedTextbooks.map { it.name }.sorted())

        // A textbook read by courseware lists its coursewares; the one given to class 1 is marked.
        main.tap("同步练习 七年级上册")
        val textbook = follow(main) as TextbookByCoursewareActivity
        // Courseware names of textbook 1 in seed order, which the list is expected to show in the
        // same order.
        val names = server.state.seed.coursewares.map { it.asJsonObject }.filter { it["textbook_id"].asLong == 1L }.map { it["name"].asString }
        waitFor("the coursewares") { findView(textbook.recyclerView) { it.id == R.id.courseware_name } != null }
        // The 已布置 marker is removed, so only names are compared.
        assertEquals(names, shownTexts(textbook.recyclerView).filter { it != "已布置" })
        // Exactly one courseware of textbook 1 is marked as given to class 1.
        assertEquals(1, shownTexts(textbook.recyclerView).count { it == "已布置" })

        // A textbook read by grouping lists its coursewares by grouping; a reading opens with its content.
        textbook.finish()
        main.tap("阅读拓展 七年级上册")
        val byGrouping = follow(main) as TextbookByGroupingActivity
        byGrouping.tap("My Family 阅读")
        val reference = follow(byGrouping) as ReferenceActivity
        val html = server.state.seed.coursewares.map { it.asJsonObject }.single { it["token"].asString == "rf-6001" }["content_html"].asString
        // The page must load exactly the seed's content_html for that courseware.
        waitFor("its content") { shadowOf(reference.webView).lastLoadDataWithBaseURL?.data == html }
    }

    @Test
    fun switchesTheClassAndTheSchoolbook() {
        val study = studyTab()
        val main = study.activity!!
        main.click(R.id.switch_clazz_text)
        val switch = follow(main) as SwitchClazzActivity
        switch.tap("七年级(2)班")
        // The chosen class reaches the main screen only through this result.
        returnResult(main, switch)
        waitFor("class 2") { study.clazzNameTextView.text == "七年级(2)班" }
        // Teachership id 2 is the teacher's link to class 2.
        assertEquals(2L, study.teachership!!.id)

        main.click(R.id.change_schoolbook_text)
        val picker = follow(main) as SchoolbookV3Activity
        // Page 1 of the pager holds the schoolbook picked next.
        picker.findViewById<androidx.viewpager.widget.ViewPager>(R.id.schoolbook_select_pager).currentItem = 1
        // endsWith matches the tile whose label ends with the grade and term.
        picker.tap("七年级下册") { it.endsWith("七年级下册") }
        returnResult(main, picker)
        waitFor("the picked schoolbook") { study.schoolbookNameTextView.text == "新目标英语 七年级下册" }
        assertEquals(2L, study.schoolbook!!.id)
        waitFor("its textbooks") { study.groupedTextbooks.map { it.name }.sorted() == textbookNames(2).sorted() }
    }

    /** Taps "下一页" until the page holding question [questionId] (or the submit page, for null) shows. */
    private fun choose(answer: TestPaperPageActivity, questionId: Long, value: String) {
        // Moves to the question's page, then clicks the option keyed by value on the first shown
        // option group.
        goTo(answer, questionId)
        var options: OptionGroupView? = null
        waitFor("the options of question $questionId") { options = findView(answer.viewPager) { it is OptionGroupView } as OptionGroupView?; options != null }
        options!!.itemViews.getValue(value).performClick()
    }

    @Test
    fun triesATestPaperAndSeesItGraded() {
        val study = studyTab()
        val main = study.activity!!
        main.tap("同步练习 七年级上册")
        val textbook = follow(main)
        textbook.tap("Unit 1 单元测试")
        val paper = follow(textbook) as TestPaperActivity
        // Preview turns enabled once the paper has loaded.
        waitFor("the paper") { paper.previewButton.isEnabled }
        // The paper has 5 questions worth 20 points in total.
        assertEquals("5题 (20分)", paper.infoTextView.text.toString())

        paper.previewButton.performClick()
        val answer = follow(paper) as TestPaperPageActivity
        choose(answer, 1, "A")
        choose(answer, 2, "T")
        goTo(answer, null)
        // The spent time must be set before submitting.
        waitFor("the answer clock") { answer.spentTime != null }
        answer.findViewById<View>(R.id.preview_submit_button).performClick()
        // With two of the five questions answered, 3 remain, and the screen asks before
        // submitting.
        assertEquals("您还有 3 题没有完成", alertMessage())
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()

        // Graded by the server's rules and kept under the teacher: the choice is right, the T/F wrong, blanks wrong.
        waitFor("the graded sheet") { answer.isFinishing }
        val sheet = server.state.answerSheets.single { it.studentId == 1L }
        // Six inputs across the five questions: only the first is correct.
        assertEquals(listOf("correct", "wrong", "wrong", "wrong", "wrong", "wrong"), sheet.inputs.values.map { it.status })
        returnResult(paper, answer)
        // Only the correct choice scores, giving 4 of the paper's 20 points.
        assertEquals("得分 4 / 20", paper.infoTextView.text.toString())
        // Follows the review screen opened after the result, which carries the same graded sheet.
        val review = follow(paper) as TestPaperPageActivity
        assertEquals(sheet.id, (review.intent.getSerializableExtra("answerSheet") as com.ll100.leaf.model.PaperAttempt).id)
    }
}
