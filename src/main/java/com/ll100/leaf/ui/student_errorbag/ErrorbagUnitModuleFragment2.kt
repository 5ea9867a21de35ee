/*
 * Lists a schoolbook's unit modules, lets the student pick some, and builds a strengthen or redo
 * exam from the picked unit ids. readArguments supplies the type and schoolbook. setupViews binds
 * an adapter to the shared items list and starts the first load. onRefresh fetches statistics into
 * items, and the adapter's selection callback copies the chosen ids into selectedIds and arms the
 * floating button. A click on that button sends selectedIds in a create-exam request, opens
 * ExamPageActivity with the result and finishes the host activity.
 */
package com.ll100.leaf.ui.student_errorbag

import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotterknife.bindView
import com.ll100.bang_english.R
import com.ll100.leaf.client.CreateRedoExamRequest
import com.ll100.leaf.client.CreateStrengthenExamRequest
import com.ll100.leaf.client.UnitModuleStatRequest
import com.ll100.leaf.model.CoursewareUnits
import com.ll100.leaf.model.Textbook as Schoolbook
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.testable.ExamPageActivity
import com.ll100.leaf.ui.common.testable.TestableExamFragment
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionButton
import app.annotation.VersionTag
import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.intentFor

@VersionTag(R.layout.fragment_errorbag_unit_module)
class ErrorbagUnitModuleFragment2 : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Filled only by readArguments; onRefresh and both exam builders force-unwrap it, so they
     * depend on readArguments having run first.
     */
    private var schoolbook: Schoolbook? = null
    private var adapter: UnitModuleSelectAdapter? = null
    /**
     * Holds the ids from the most recent selection callback, replaced as a whole each time; the
     * exam requests read it when the button is clicked, not when it is armed.
     */
    private val selectedIds = ArrayList<Long>()
    /**
     * Only the values "strengthen" and "redo" attach a click handler in updateSelectionFor.
     */
    lateinit var type: String
    val recyclerView by bindView<RecyclerView>(R.id.list)
    val swipeRefreshLayout by bindView<SwipeRefreshLayout>(R.id.error_unit_module_refresh_layout)
    val floatingDraggableActionButton by bindView<FloatingDraggableActionButton>(R.id.fab_submit)

    /**
     * Handed to the adapter by reference, so setStatistics mutates it in place rather than
     * replacing it; a new list object would leave the adapter showing stale rows.
     */
    private val items = java.util.ArrayList<CoursewareUnits>()

    companion object {
        // The bundle keys here must match the ones readArguments reads back.
        fun newInstance(schoolbook: Schoolbook, type: String): ErrorbagUnitModuleFragment2 {
            val fragment = ErrorbagUnitModuleFragment2()
            fragment.arguments = bundleOf("schoolbook" to schoolbook, "type" to type)
            return fragment
        }
    }

    override fun readArguments() {
        // Throws if the fragment was created without newInstance, because the arguments or the
        // "type" entry would be missing.
        this.type = arguments!!.getString("type")!!
        this.schoolbook = arguments!!.getSerializable("schoolbook") as Schoolbook
    }

    override fun setupViews() {
        this.swipeRefreshLayout.setOnRefreshListener(this)
        this.recyclerView.layoutManager = LinearLayoutManager(this.activity)

        // The adapter reports each change of selection as a list of ids; items is the same list
        // instance that setStatistics later fills.
        this.adapter = UnitModuleSelectAdapter({ updateSelectionFor(it)},items)
        this.floatingDraggableActionButton.visibility = View.VISIBLE
        this.recyclerView.adapter = this.adapter
        // Posting waits until the layout is attached so the spinner can show; onRefresh is called
        // directly because setting isRefreshing in code does not fire the refresh listener.
        this.swipeRefreshLayout.post({
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        })
    }

    /**
     * Called from request callbacks, so the work is marshalled to the UI thread; it stops the
     * spinner and redraws the whole list.
     */
    fun refreshList() {
        baseActivity.runOnUiThread {
            this.swipeRefreshLayout.isRefreshing = false
            this.adapter!!.notifyDataSetChanged()
        }
    }

    private fun setStatistics(data: List<CoursewareUnits>) {
        items.clear()
        items.addAll(data)
        refreshList()
    }

    /**
     * Example: a selection of [3, 7] copies both ids, makes the button clickable with the theme
     * tint and attaches the handler for the current type; an empty selection leaves the button
     * unclickable and grey.
     */
    private fun updateSelectionFor(list: ArrayList<Long>) {
        this.selectedIds.clear()
        this.selectedIds.addAll(list)

        if (list.size > 0) {
            this.floatingDraggableActionButton.isClickable = true
            when {
                // The listener is reattached on every non-empty selection; because it reads
                // selectedIds at click time, the latest selection is always sent.
                this.type == "strengthen" -> this.floatingDraggableActionButton.setOnClickListener { createStrengthenExam() }
                this.type == "redo" -> this.floatingDraggableActionButton.setOnClickListener { createRedoExam() }
            }
            this.floatingDraggableActionButton.backgroundTintList = ContextCompat.getColorStateList(this.activity!!, R.color.student_theme)
        } else {
            this.floatingDraggableActionButton.isClickable = false
            this.floatingDraggableActionButton.backgroundTintList = ContextCompat.getColorStateList(this.activity!!, R.color.light_gray)
        }
    }

    /**
     * Runs on the initial load and on each swipe; on failure the spinner is stopped before the
     * error is shown, while success stops it through refreshList.
     */
    override fun onRefresh() {
        val request = UnitModuleStatRequest().prepare().withSchoolbook(this.schoolbook!!)
        baseActivity.request(request)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe({ xs ->
                    setStatistics(xs)
                }, { e ->
                    baseActivity.runOnUiThread { this.swipeRefreshLayout.isRefreshing = false }
                    baseActivity.showError(e)
                })
    }

    /**
     * Shows progress, then requests a strengthen exam for the selected unit ids with a null
     * heading item. On success it opens ExamPageActivity in testing mode with the bottom slide-in
     * animation, dismisses the dialog and finishes the host activity, so going back skips this
     * screen.
     */
    private fun createStrengthenExam() {
        baseActivity.showProgress("正在创建新试卷...")

        val createStrengthenExamRequest = CreateStrengthenExamRequest().prepare().setHeadingItem(null).setUnitIds(this.selectedIds).setSchoolbook(this.schoolbook!!)
        baseActivity.request(createStrengthenExamRequest)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe({ exam ->
                    val exerciseIntent = baseActivity.intentFor<ExamPageActivity>("schoolbook" to this.schoolbook, "exam" to exam, "testing" to true, "previewFragmentClass" to TestableExamFragment::class.java)
                    exerciseIntent.putExtra("intentInBottomOutBottom", true)
                    baseActivity.startActivity(exerciseIntent)
                    baseActivity.overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
                    baseActivity.dismissDialog()
                    activity!!.finish()
                }, { e ->
                    baseActivity.showError(e)
                })
    }

    /**
     * Same flow as createStrengthenExam, except that it uses the redo request and also passes
     * "previewType" = "Exam" to the exam page.
     */
    private fun createRedoExam() {
        baseActivity.showProgress("正在创建新试卷...")

        val createRedoExamRequest = CreateRedoExamRequest().prepare().setHeadingItem(null).setUnitIds(this.selectedIds).setSchoolbook(this.schoolbook!!)
        baseActivity.request(createRedoExamRequest)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe({ exam ->
                    val exerciseIntent = baseActivity.intentFor<ExamPageActivity>("schoolbook" to this.schoolbook, "exam" to exam, "testing" to true, "previewType" to "Exam", "previewFragmentClass" to TestableExamFragment::class.java)
                    exerciseIntent.putExtra("intentInBottomOutBottom", true)
                    baseActivity.startActivity(exerciseIntent)
                    baseActivity.overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
                    baseActivity.dismissDialog()
                    activity!!.finish()
                }, { e -> baseActivity.showError(e) })

    }
}
