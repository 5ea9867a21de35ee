/*
 * Lets the user choose one courseware from the textbooks linked to a schoolbook passed in by the
 * caller, and returns that choice. onReady reads the intent extras, attaches the adapter to the
 * shared items list and starts the first refresh. onRefresh loads textbooks, then coursewares,
 * stores both and calls buildItems, which rebuilds the group, textbook and courseware tree in
 * place. The confirm menu action reads the selected courseware from the adapter and sends it back
 * with the schoolbook as the activity result.
 */
package com.ll100.leaf.ui.teacher_cart

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.annotation.VersionTag
import kotterknife.bindView
import com.ll100.bang_english.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.SchoolbookCoursewaresRequest
import com.ll100.leaf.client.TextbookListRequest
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.CoursewarePackage
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.teacher_errorbag.CoursewareItem
import com.ll100.leaf.ui.teacher_errorbag.FilterCoursewareAdapter
import com.ll100.leaf.ui.teacher_errorbag.GroupItem
import com.ll100.leaf.ui.teacher_errorbag.SelectableItem
import com.ll100.leaf.ui.teacher_errorbag.TextbookItem
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.Serializable
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.LinkedList

@VersionTag(R.layout.layout_courseware_selected)
class TextbookSelectActivity: AccountActivity(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Assigned in onReady; buildItems and the confirm action use it, so neither can run before
     * onReady.
     */
    lateinit var adapter: FilterCoursewareAdapter
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)
    val recyclerView: RecyclerView by bindView(R.id.recyclerview)
    lateinit var schoolbook: Textbook
    /**
     * Starts as the preselection passed by the caller and is overwritten with the user's choice on
     * confirm; null means nothing is selected.
     */
    var courseware: Courseware2? = null

    private var textbooks: List<CoursewarePackage> = ArrayList()
    fun setTextbooks(value: List<CoursewarePackage>) { textbooks = value }

    private var coursewares: List<Courseware2> = ArrayList()
    fun setCoursewares(value: List<Courseware2>) { coursewares = value }

    /**
     * The same list instance is given to the adapter, so buildItems must clear and refill it
     * rather than assign a new list, or the adapter would keep showing the old rows.
     */
    private val items = LinkedList<SelectableItem>()

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)

        setToolbarTitle("辅导书")

        // The schoolbook extra is required: a missing extra makes this non-null cast throw.
        schoolbook = intent.getSerializableExtra("schoolbook") as Textbook
        // The safe cast yields null when the extra is absent, so no row starts selected.
        courseware = intent.getSerializableExtra("courseware") as? Courseware2

        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = FilterCoursewareAdapter(items)
        recyclerView.adapter = adapter

        swipeRefreshLayout.setOnRefreshListener(this)
        // Posting defers the spinner and the first load until the view has been laid out.
        swipeRefreshLayout.post{
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }

        setMenuAction("确认", View.OnClickListener {
            val intent = Intent()
            // Yields null when no courseware row is selected; that null is then put into the
            // result as the courseware.
            courseware  = findSelectedCourseware(adapter.data)
            intent.putExtra("courseware", courseware as? Serializable)
            intent.putExtra("schoolbook", this.schoolbook as Serializable)
            setResult(CartFilterBySchoolbookActivity.resultCode, intent)
            finish()
        })
    }

    // Groups textbooks by their grouping, each textbook carrying its coursewares as sub-items.
    private fun buildItems() {
        items.clear()
        // The LinkedHashMap keeps groups in first-seen order; for groupings A, null, A the result
        // is A then 其它.
        val groups = textbooks.groupByTo(LinkedHashMap()) { it.grouping ?: "其它" }
        for ((key, value) in groups) {
            val groupItem = GroupItem(Pair(key, value), false)

            for (textbook in value) {
                val textbookItem = TextbookItem(textbook, false)

                // Coursewares whose textbookId matches no loaded textbook appear nowhere in the
                // tree.
                val coursewares = this.coursewares.filter {
                    it.textbookId == textbook.id
                }

                for (courseware in coursewares) {
                    // Rows are marked selected by id match, so a preselected id found under two
                    // textbooks marks both rows.
                    textbookItem.addSubItem(CoursewareItem(courseware, this.courseware?.id == courseware.id))
                }
                groupItem.addSubItem(textbookItem)
            }

            items.add(groupItem)
        }
        adapter.notifyDataSetChanged()
    }

    fun loadTextbooks(): Observable<ArrayList<CoursewarePackage>> {
        val req = TextbookListRequest()
        req.prepare()
        req.setSchoolbookId(schoolbook.id)
        req.prepare()
        return request(req)
    }

    fun loadCoursewares(): Observable<ArrayList<Courseware2>> {
        val req = SchoolbookCoursewaresRequest()
        req.prepare()
        req.setSchoolbook(schoolbook)
        req.setTextbooks(textbooks)
        return request(req)
    }

    override fun onRefresh() {
        // Coursewares are requested only after textbooks arrive, because the courseware request is
        // built from the stored textbook list. Results are handled on the main thread,
        // and the spinner is cleared there before either the success or the error callback runs.
        loadTextbooks()
                .flatMap { setTextbooks(it); loadCoursewares() }
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { swipeRefreshLayout.isRefreshing = false }
                .subscribe({ coursewares -> this.setCoursewares(coursewares); buildItems() }, { error -> showError(error) })
    }

    private fun findSelectedCourseware(items: List<SelectableItem>): Courseware2? {
        // Only rows of the courseware type are searched; the first selected one wins, and null is
        // returned when none is selected.
        val coursewareItems = items.filter { it.itemType == CoursewareItem.coursewareItemType }
        return coursewareItems.find { it.isSelected() }?.let { (it as? CoursewareItem)?.courseware }
    }
}
