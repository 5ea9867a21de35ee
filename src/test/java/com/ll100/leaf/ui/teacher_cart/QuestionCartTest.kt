/*
 * Covers the teacher's question cart against the test server. openCart signs the teacher in and
 * opens the cart from the cart tab's floating button. openFilter goes from the cart to the add
 * screen on a given page and opens that page's filter screen. papers finds the paper list for
 * every grade inside the cart tab. The long test follows one paper from picking and replacing
 * questions through composing, sharing, assigning, previewing and deleting it. Selected question
 * ids live in the account manager's preference, which composing clears. The other tests cover each
 * filter, a textbook refresh that finds nothing, an empty cart and a paper without a name.
 */
package com.ll100.leaf.ui.teacher_cart

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ll100.bang_english.R
import com.ll100.leaf.AppTest
import com.ll100.leaf.model.Grade
import com.ll100.leaf.ui.common.account.clickPositive
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import com.ll100.leaf.ui.teacher_clazz.back
import com.ll100.leaf.ui.teacher_clazz.row
import com.ll100.leaf.ui.teacher_homework.ClazzListActivity
import com.ll100.leaf.ui.teacher_homework.shownTexts
import leafserver.paperQuestionEntries
import leafserver.testPapers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QuestionCartTest : AppTest() {
    /** The cart tab's list of papers for every grade. */
    private fun papers(main: AppCompatActivity): CartListByGradeFragment {
        // Looked up inside the wait because the grade pages are child fragments of the cart list,
        // added after the tab shows. Grade id 0 picks the page of every grade.
        var page: CartListByGradeFragment? = null
        waitFor("the paper list") {
            page = main.supportFragmentManager.fragments.filterIsInstance<CartListFragment>()
                .flatMap { it.childFragmentManager.fragments }.filterIsInstance<CartListByGradeFragment>()
                .firstOrNull { it.isAdded && (it.requireArguments().getSerializable("grade") as Grade).id == 0L }
            page != null
        }
        return page!!
    }

    /**
     * Names come back in list order, so the assertions also check ordering, with the newest paper
     * first.
     */
    private fun names(page: CartListByGradeFragment) = page.items.map { it.name }

    /**
     * Null until the cart's adapter is set; the waits compare against this.
     */
    private fun cartIds(cart: CartQuestionListActivity) = cart.adapter?.data?.map { it.question.id }

    /** Signs the teacher in and opens the cart from the 组卷 tab's floating button. */
    private fun openCart(): Pair<AppCompatActivity, CartQuestionListActivity> {
        val main = signIn("teacher_wang", "teach123") as AppCompatActivity
        // Setting the selected item id switches to the cart tab, as a tap would.
        main.view<BottomNavigationView>(R.id.main_tab).selectedItemId = R.id.teacher_cart
        val tab = main.supportFragmentManager.fragments.filterIsInstance<TeacherCartFragment>().single()
        // The tab's view is created later, so its action button is only used after this wait.
        waitFor("the cart tab") { tab.view != null }
        tab.actionButton.performClick()
        val cart = follow(main) as CartQuestionListActivity
        // Callers read cart ids through the adapter, so the cart must have one before it is
        // returned.
        waitFor("the cart") { cart.adapter != null }
        return main to cart
    }

    /** From the cart, the add screen turned to [page] and the filter screen its menu opens there. */
    private inline fun <reified T : android.app.Activity> openFilter(cart: CartQuestionListActivity, page: Int): Pair<CartAddListActivity, T> {
        cart.click(R.id.cart_question_create)
        val add = follow(cart) as CartAddListActivity
        // The page index picks the kind of filter. In these tests, 0 is used for knowledge points,
        // 1 for schoolbook chapters and 2 for textbooks.
        add.viewPager.currentItem = page
        // The toolbar menu opens the filter screen for the current page. T must name that screen,
        // or the cast fails.
        add.click(R.id.toolbar_menu)
        return add to follow(add) as T
    }

    @Test
    fun theTeacherFillsTheCartComposesAPaperAndSharesAssignsPreviewsAndDeletesIt() {
        val (main, cart) = openCart()
        val list = papers(main)
        waitFor("the seeded paper") { names(list) == listOf("Unit 1 周末练习") }

        // Find questions by knowledge point: 语法 covers 物主代词; pick the first two.
        val (add, knowledge) = openFilter<KnowledgeSelectActivity>(cart, 0)
        waitFor("the knowledge points") { knowledge.recyclerView.findViewHolderForAdapterPosition(0) != null }
        // Checks the first knowledge point, then confirms with the toolbar menu and returns to the
        // add screen.
        knowledge.recyclerView.row(0).findViewById<View>(R.id.check).performClick()
        knowledge.click(R.id.toolbar_menu)
        back(knowledge, add)
        // The add screen holds several filter fragments. The one with a non-empty knowledges list
        // is the one the knowledge filter fed.
        val found = add.supportFragmentManager.fragments.filterIsInstance<CartAddFilterFragment>().single { it.knowledges.isNotEmpty() }
        waitFor("the questions") { found.cartAddFilterRecycleAdapter.data.size == 3 }
        assertEquals(listOf(1L, 7001L, 7002L), found.questionInterpretations.map { it.question.id })
        found.recyclerView.row(0).findViewById<View>(R.id.errorbag_selected_icon).performClick()
        found.recyclerView.row(1).findViewById<View>(R.id.errorbag_selected_icon).performClick()
        // Each selection writes its id to the preference at once, and the tab's action button
        // count follows it: two picks give a count of 2.
        assertEquals(setOf(1L, 7001L), app.accountManager.selectedCartQuestionIdsPref.get()!!.toSet())
        assertEquals(2, main.supportFragmentManager.fragments.filterIsInstance<TeacherCartFragment>().single().actionButton.count)
        add.onBackPressed()
        // The cart reloads after the add screen closes. The ids are compared as sets, so their
        // order does not matter here.
        waitFor("the cart to reload") { cartIds(cart)?.toSet() == setOf(1L, 7001L) }

        // A similar question (same knowledge point) takes the place of question 1.
        val row = cartIds(cart)!!.indexOf(1L)
        waitFor("the cart rows") { cart.recyclerView.findViewHolderForAdapterPosition(row) != null }
        cart.recyclerView.row(row).findViewById<View>(R.id.testpaper_simler).performClick()
        val similar = follow(cart) as CartSimilarActivity
        waitFor("the similar questions") { (similar.recyclerView.adapter as? SimilarAdapter)?.data?.map { it.question.id } == listOf(7002L) }
        waitFor("the similar row") { similar.recyclerView.findViewHolderForAdapterPosition(0) != null }
        // Replacing with question 7002, which has question 1's knowledge point, changes the cart's
        // ids to 7002 and 7001.
        similar.recyclerView.row(0).findViewById<View>(R.id.similar_replace).performClick()
        waitFor("the cart to reload") { cartIds(cart)?.toSet() == setOf(7002L, 7001L) }

        // Compose: the paper holds the cart's questions in order, and the cart is emptied.
        val order = cartIds(cart)!!
        cart.click(R.id.cart_question_publish)
        val create = follow(cart) as CartCreateDialog
        create.type(R.id.cart_create_name, "物主代词练习")
        create.click(R.id.cart_create_confirm)
        waitFor("the paper") { create.isFinishing }
        // Found by name on the server; single also asserts that only one paper has that name.
        val paper = server.state.testPapers().single { it["name"].asString == "物主代词练习" }
        assertEquals(order, paperQuestionEntries(paper).map { it["question_id"].asLong })
        // Composing leaves the selected ids preference null, not an empty list.
        assertNull(app.accountManager.selectedCartQuestionIdsPref.get())
        waitFor("the new paper listed") { names(list) == listOf("物主代词练习", "Unit 1 周末练习") }

        // Share it, assign it, preview it, delete it.
        fun paperRow(): View {
            waitFor("the paper row") { list.recyclerView.findViewHolderForAdapterPosition(0) != null }
            return list.recyclerView.row(0)
        }
        paperRow().findViewById<View>(R.id.testpaper_show).performClick()
        clickPositive()
        // Both the server's shared flag and the row's shared label must change. The show button is
        // then expected to offer the undo label.
        waitFor("the paper shared") { paper["shared"].asBoolean && shownTexts(paperRow(), R.id.testpaper_shared_tv) == listOf("已公开") }
        assertEquals(listOf("取消公开"), shownTexts(paperRow(), R.id.testpaper_show))
        // No alert is showing after sharing.
        assertNull(alertMessage())

        paperRow().findViewById<View>(R.id.testpaper_publish).performClick()
        // Assigning only starts the class list screen. The test checks the started intent's target
        // and does not open that screen.
        assertEquals(ClazzListActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // Tapping the row itself opens the paper preview.
        paperRow().performClick()
        val preview = follow(main) as TestPaperPageActivity
        assertEquals("物主代词练习", preview.testPaper.name)

        paperRow().findViewById<View>(R.id.testpaper_delete).performClick()
        clickPositive()
        // Deletion is checked on the server first, then in the list.
        waitFor("the paper deleted") { server.state.testPapers().none { it["name"].asString == "物主代词练习" } }
        waitFor("the list without it") { names(list) == listOf("Unit 1 周末练习") }
    }

    /** The 辅导书 filter on Unit 1 单元测试 lists its questions, blanks and all. */
    @Test
    fun theCoursewareFilterListsAPapersQuestions() {
        // Opens page 2 of the add screen with its textbook filter; the cart is not used after
        // that.
        val (add, books) = openFilter<TextbookSelectActivity>(openCart().second, 2)
        // Four top-level groups are expected before any is expanded.
        waitFor("the textbook groups") { books.adapter.data.size == 4 }
        // The group sync expanded shows 同步练习 七年级上册 below it; that expanded, Unit 1 单元测试 is picked.
        books.recyclerView.row(0).findViewById<View>(R.id.indicator).performClick()
        books.recyclerView.row(1).findViewById<View>(R.id.indicator).performClick()
        books.recyclerView.row(2).findViewById<View>(R.id.check).performClick()
        books.click(R.id.toolbar_menu)
        back(books, add)
        // The fragment fed by the textbook filter is the one with a courseware set.
        val found = add.supportFragmentManager.fragments.filterIsInstance<CartAddFilterFragment>().single { it.courseware != null }
        waitFor("the paper's questions") { found.questionInterpretations.map { it.question.id } == listOf(1L, 2L, 3L, 4L, 5L) }
        // Question 4's row, below the screen at first, shows the right answers in its blanks.
        waitFor("question 4's blanks") { shownTexts(found.recyclerView.row(3), R.id.input_answer_text) == listOf("number", "twelve 12") }

        // A row bound twice before its content is laid out shows only the last item's question.
        val first = shownTexts(found.recyclerView.row(0))
        // Rebinding the same holder to item 1 and then back to item 0 must leave exactly the texts
        // captured in first, with none of item 1's question added.
        val holder = found.recyclerView.findViewHolderForAdapterPosition(0) as PrimaryAudioHolder
        found.cartAddFilterRecycleAdapter.bindViewHolder(holder, 1)
        found.cartAddFilterRecycleAdapter.bindViewHolder(holder, 0)
        waitFor("the row showing its question once") { shownTexts(found.recyclerView.row(0)) == first }
    }

    @Test
    fun aRefreshThatFindsNoTextbooksEmptiesTheList() {
        val (_, books) = openFilter<TextbookSelectActivity>(openCart().second, 2)
        // childCount counts laid-out rows, so 4 means all four groups are on screen.
        waitFor("the textbook groups") { books.recyclerView.childCount == 4 }
        // Emptying the seeded textbooks makes the next refresh find none.
        server.state.seed.textbooks = com.google.gson.JsonArray()
        books.onRefresh()
        // After a refresh that returns nothing, the list must drop its old rows.
        waitFor("the list emptied") { books.recyclerView.childCount == 0 }
    }

    @Test
    fun theChapterFilterListsTheQuestionsOfThePickedUnit() {
        val (add, filter) = openFilter<CartFilterBySchoolbookActivity>(openCart().second, 1)
        // Three top-level units are expected before any is expanded.
        waitFor("the units") { filter.adapter.data.size == 3 }
        // Unit 2 expanded shows its unit below it; that unit picked.
        filter.recyclerView.row(1).findViewById<View>(R.id.indicator).performClick()
        // After Unit 2 is expanded, row 2 is its unit.
        filter.recyclerView.row(2).findViewById<View>(R.id.check).performClick()
        filter.click(R.id.toolbar_menu)
        back(filter, add)
        val found = add.supportFragmentManager.fragments.filterIsInstance<CartAddFilterFragment>().single { it.unit != null }
        assertEquals("Unit 2 This is my sister.", found.unit!!.name)
        // Only question 7003 belongs to the picked unit.
        waitFor("the unit's questions") { found.questionInterpretations.map { it.question.id } == listOf(7003L) }
    }

    @Test
    fun anEmptyCartComposesNothing() {
        val (_, cart) = openCart()
        // With nothing selected, publishing shows an alert and starts no screen.
        cart.click(R.id.cart_question_publish)
        assertEquals("没有题目可供操作", alertMessage())
        assertNull(shadowOf(cart).nextStartedActivity)
    }

    @Test
    fun aPaperWithoutANameIsNotComposed() {
        val (_, cart) = openCart()
        app.accountManager.selectedCartQuestionIdsPref.set(listOf(1L)) // the cart as the code keeps it
        // Posting the change event makes the cart reload from the preference just set.
        cart.onEventMainThread(AmountChangeEvent())
        waitFor("the cart") { cartIds(cart) == listOf(1L) }
        // The paper count is kept so the test can show that confirming adds no paper.
        val count = server.state.testPapers().size
        cart.click(R.id.cart_question_publish)
        val create = follow(cart) as CartCreateDialog
        // Confirms with the name field left empty.
        create.click(R.id.cart_create_confirm)
        assertEquals("请输入组卷名称", alertMessage())
        // The dialog stays open, waiting for a name.
        assertFalse(create.isFinishing)
        assertEquals(count, server.state.testPapers().size)
    }
}
