/*
 * Shows a schoolbook's textbooks as expandable rows with their coursewares nested beneath, so one
 * can be picked. setupView reads the schoolbook and the optional preselected textbook and
 * courseware from the arguments, attaches FilterCoursewareAdapter to the list and starts the first
 * refresh. onRefresh loads the textbooks and stores them in textbooks, then requests coursewares
 * for those textbooks. On the main thread it rebuilds items, the list the adapter draws, and
 * redraws it.
 */
package com.ll100.leaf.ui.teacher_errorbag

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.client.SchoolbookCoursewaresRequest
import com.ll100.leaf.client.TextbookListRequest
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.CoursewarePackage
import com.ll100.leaf.model.Textbook as Schoolbook
import com.ll100.leaf.ui.common.BaseFragment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import kotterknife.bindView
import org.jetbrains.anko.bundleOf
import java.util.LinkedList

@VersionTag(R.layout.fragment_teacher_filter_courseware)
class ErrorbagTextbookFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_container)
    val recyclerView: RecyclerView by bindView(R.id.recycler)

    lateinit var adapter: FilterCoursewareAdapter

    /**
     * Set from the arguments in setupView; both fetch methods read it, so neither may run before
     * setupView.
     */
    lateinit var schoolbook: Schoolbook

    /**
     * Preselected textbook and courseware, null when nothing is preselected; only their ids are
     * compared when items is rebuilt.
     */
    var textbook: CoursewarePackage? = null
    var courseware: Courseware2? = null

    val textbooks = LinkedList<CoursewarePackage>()
    val coursewares = LinkedList<Courseware2>()
    /**
     * This is the same list given to the adapter in setupView; onRefresh clears and refills it in
     * place and then notifies the adapter instead of handing it a new list.
     */
    val items = LinkedList<SelectableItem>()

    companion object {
        // Stores the three values under the keys setupView reads back; textbook and courseware may
        // be null.
        fun newInstance(schoolbook: Schoolbook, textbook: CoursewarePackage?, courseware: Courseware2?): ErrorbagTextbookFragment {
            val fragment = ErrorbagTextbookFragment()

            fragment.arguments = bundleOf(
                    "schoolbook" to schoolbook,
                    "textbook" to textbook,
                    "courseware" to courseware
            )

            return fragment
        }
    }

    override fun setupView() {
        super.setupView()

        // The schoolbook is cast with as, so a missing or mistyped value throws here, while the
        // two optional values use as? and fall back to null.
        this.schoolbook = arguments!!.getSerializable("schoolbook") as Schoolbook
        this.textbook = arguments!!.getSerializable("textbook") as? CoursewarePackage
        this.courseware = arguments!!.getSerializable("courseware") as? Courseware2

        recyclerView.layoutManager = LinearLayoutManager(baseActivity)
        adapter = FilterCoursewareAdapter(items)
        recyclerView.adapter = adapter

        swipeRefreshLayout.setOnRefreshListener(this)
        // Posting defers the first load until the view is ready, so the spinner shows; the same
        // onRefresh also serves pull-to-refresh.
        swipeRefreshLayout.post {
            swipeRefreshLayout.setRefreshing(true)
            onRefresh()
        }
    }

    fun fetchCoursewares(): Observable<ArrayList<Courseware2>> {
        val client_req = SchoolbookCoursewaresRequest()
        client_req.prepare()
        client_req.setSchoolbook(schoolbook)
        // The request is built from textbooks, so it carries the current textbooks only after
        // onRefresh has stored them.
        client_req.setTextbooks(textbooks)

        return baseActivity.request(client_req)
    }

    fun fetchTextbooks(): Observable<ArrayList<CoursewarePackage>> {
        val client_req = TextbookListRequest()
        client_req.setSchoolbookId(schoolbook.id)
        client_req.prepare()

        return baseActivity.request(client_req)
    }

    override fun onRefresh() {
        // Textbooks are stored before fetchCoursewares is called inside flatMap, because that
        // request is built from them; a failure in either request goes straight to the error
        // consumer.
        fetchTextbooks().flatMap { textbook_res ->
            textbooks.clear()
            textbooks.addAll(textbook_res)

            fetchCoursewares()
        }.observeOn(AndroidSchedulers.mainThread())
            .doFinally(Action {
            swipeRefreshLayout.setRefreshing(false)
        }).subscribe(Consumer { courseware_res ->
            coursewares.clear()
            coursewares.addAll(courseware_res)

            items.clear()
            // Every textbook becomes a parent row, even one with no coursewares, and a courseware
            // is nested under each textbook whose id equals its textbookId; one matching no
            // textbook is left out. For example, textbooks 1 and 2 with coursewares whose
            // textbookIds are 1, 2, 2 and 7 give one child under 1 and two under 2, and the fourth
            // is dropped.
            textbooks.forEach { textbook ->
                val parent = TextbookItem2(textbook, this.textbook?.id == textbook.id)
                coursewares.forEach { courseware ->
                    if (courseware.textbookId == textbook.id) {
                        parent.addSubItem(CoursewareItem(courseware, this.courseware?.id == courseware.id))
                    }
                }
                items.add(parent)
            }

            adapter.notifyDataSetChanged()
        }, Consumer { throwable ->
            baseActivity.showError(throwable)
        })
    }
}
