/*
 * Lists the school's textbooks for one subject, grouped by their grouping label, and opens a
 * courseware picker activity when a textbook is tapped. loadArguments reads the bundle that
 * newInstance writes, registers the refresh listener and posts the first load. loadTextbooks
 * fetches the list, and showTextbooks builds the adapter on the main thread. The same
 * choseCoursewares list is shared with the adapter and sent to the launched activities.
 * onItemsSelected replaces its contents in place and redraws the list.
 */
package com.ll100.leaf.ui.teacher_homework

import android.annotation.SuppressLint
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.account.CoursewareKey as ChoseCourseware
import com.ll100.leaf.account.Clazz
import com.ll100.leaf.account.Schoolbook
import com.ll100.leaf.account.Textbook
import com.ll100.leaf.api.request.TextbookListRequest
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.jetbrains.anko.intentFor

@VersionTag(R.layout.fragment_publish_school)
class PublishSchoolFragment : BaseFragment(), SelectionCallback, SwipeRefreshLayout.OnRefreshListener {
    lateinit var schoolbookV3: Schoolbook
    lateinit var clazz: Clazz
    /**
     * Falls back to 0 when the bundle has no "subjectId".
     */
    private var subjectId: Long = 0
    var choseCoursewares = ArrayList<ChoseCourseware>()
        private set

    val recyclerView: RecyclerView by bindView(R.id.swipe_recycler)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_container)

    companion object {
        fun newInstance(clazz: Clazz, schoolbook: Schoolbook, choseCoursewares: ArrayList<ChoseCourseware>, subjectId: Long) =
                PublishSchoolFragment().apply {
                    // These keys must match the ones read back in loadArguments.
                    arguments = bundleOf("clazz" to clazz, "schoolbook" to schoolbook, "choseCoursewares" to choseCoursewares, "subjectId" to subjectId)
                }
    }

    @SuppressLint("CheckResult")
    private fun loadTextbooks() {
        // The request is set up for the school filter and this fragment's subjectId. doFinally
        // stops the spinner after both success and error.
        requireBaseActivity().request(TextbookListRequest().apply {
            setPath()
            setSchoolFilter()
            setSubjectId(this@PublishSchoolFragment.subjectId)
        })
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { swipeRefreshLayout.isRefreshing = false }
                .subscribe({
                    showTextbooks(it)
                }, {
                    requireBaseActivity().showError(it)
                })
    }

    override fun onItemsSelected(choseCoursewares: ArrayList<ChoseCourseware>) {
        // Clearing and refilling keeps the same list instance the adapter already holds, so
        // notifyDataSetChanged shows the new picks. The adapter is assumed to exist, so
        // showTextbooks must have run first.
        this.choseCoursewares.clear()
        this.choseCoursewares.addAll(choseCoursewares)
        recyclerView.adapter!!.notifyDataSetChanged()
    }

    override fun onRefresh() {
        loadTextbooks()
    }

    override fun loadArguments() {
        super.loadArguments()
        schoolbookV3 = arguments!!.getSerializable("schoolbook") as Schoolbook
        subjectId = arguments!!.getLong("subjectId", 0L)
        clazz = arguments!!.getSerializable("clazz") as Clazz
        // Unchecked cast; a wrong type only fails later, when elements are read.
        choseCoursewares = arguments!!.getSerializable("choseCoursewares") as ArrayList<ChoseCourseware>
        swipeRefreshLayout.setOnRefreshListener(this)

        // Posting defers the spinner and first load until the layout has been attached.
        swipeRefreshLayout.post(object: Runnable {
            override fun run() {
                swipeRefreshLayout.isRefreshing = true
                onRefresh()
            }
        })
    }

    fun showTextbooks(textbooks: List<Textbook>) {
        // Textbooks with a null grouping are gathered under a fallback group label.
        val groupedTextbooks = textbooks.groupBy { it.grouping ?: "其它" }
        recyclerView.adapter = TextbookGroupAdapter(groupedTextbooks, choseCoursewares) { textbook ->
            val params = arrayOf("clazz" to clazz, "schoolbook" to schoolbookV3, "textbook" to textbook, "choseCoursewares" to choseCoursewares, "filter" to "school")

            // A lookupBy of "grouping" opens the grouping activity; any other value opens the
            // courseware list. Both use request code 0 and the same extras, including filter
            // "school".
            if (textbook.lookupBy == "grouping") {
                requireBaseActivity().startActivityForResult(requireBaseActivity().intentFor<PublishTextbookGroupingActivity>(*params), 0)
            } else {
                requireBaseActivity().startActivityForResult(requireBaseActivity().intentFor<PublishTextbookCoursewareListActivity>(*params), 0)
            }
        }
        recyclerView.layoutManager = LinearLayoutManager(requireBaseActivity())
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // canScrollVertically(-1) is false only at the top, so pull-to-refresh works only
                // once the list is scrolled all the way up.
                swipeRefreshLayout.isEnabled = !recyclerView.canScrollVertically(-1)
            }
        })
    }
}
