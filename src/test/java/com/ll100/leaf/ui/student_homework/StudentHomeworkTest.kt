/*
 * Shared helpers for the student homework tests, built on the unfinished page of the homework
 * container's pager. tapHomework first waits until the title is in the adapter data, because
 * scrolling needs that row's index. It then scrolls there, waits for the title view to be laid
 * out, climbs to the view that takes clicks, and follows the screen that opens. confirmSubmit
 * answers the submit confirmation and reads the finished dialog.
 */
package com.ll100.leaf.ui.student_homework

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ll100.bang_english.R
import com.ll100.leaf.AppTest
import org.junit.Assert.assertEquals
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** The student's homework list as the homework job tests use it. */
abstract class StudentHomeworkTest : AppTest() {
    /**
     * This expects exactly one homework container. Pager fragment 0 is the unfinished page.
     */
    fun unfinishedList(main: Activity): HomeworkListFragment =
        (main as AppCompatActivity).supportFragmentManager.fragments.filterIsInstance<HomeworkContainerFragment>().single().recycleAdapter.fragments[0]

    fun unfinishedTitles(main: Activity) = unfinishedList(main).workathonerRecycleAdapter.data.flatMap { row -> row.workathon.homeworks.map { it.coursewareName } }

    /** Taps the homework of this title in the unfinished list and returns the screen it opens. */
    fun tapHomework(main: Activity, title: String): Activity {
        var item: View? = null
        fun find(v: View) {
            if (v.id == R.id.homework_item_title && v.isShown && (v as TextView).text == title) item = v
            if (v is android.view.ViewGroup) (0 until v.childCount).forEach { find(v.getChildAt(it)) }
        }
        val list = unfinishedList(main)
        // Adapter data is checked first, since the scroll below needs the row's index.
        waitFor(title) { title in unfinishedTitles(main) }
        // The position is the row, or card, that holds the homework, not the homework's place
        // among all titles.
        list.recyclerView.scrollToPosition(list.workathonerRecycleAdapter.data.indexOfFirst { row -> row.workathon.homeworks.any { it.coursewareName == title } })
        // item keeps the last match found, so the wait ends once the title view is laid out and
        // visible.
        waitFor("$title on screen") { find(list.recyclerView); item != null }
        var clickable: View = item!!
        // The title itself may take no clicks, so the loop climbs parents until it reaches a view
        // with a click listener.
        while (!clickable.hasOnClickListeners()) clickable = clickable.parent as View
        clickable.performClick()
        return follow(main)
    }

    /** Answers the confirmation "是否提交作业？" with 确定 and returns the name the finished dialog shows. */
    fun confirmSubmit(): String {
        assertEquals("是否提交作业？", alertMessage())
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        var dialog: CoursewareFinishedDialog? = null
        // The takeIf excludes a dialog that has already been dismissed, and the also keeps the
        // match for the return.
        waitFor("the finished dialog") { (ShadowDialog.getLatestDialog() as? CoursewareFinishedDialog)?.takeIf { it.isShowing }.also { dialog = it } != null }
        return dialog!!.nameText.text.toString()
    }

}
