/*
 * Lets a teacher browse a schoolbook's textbooks while choosing homework to publish. It reads a
 * class, a schoolbook, a subject id and the already chosen coursewares from its arguments, fetches
 * the textbooks and lists them grouped by their grouping value. Loading runs once from setupViews,
 * again on each pull-to-refresh, and again when the schoolbook picker returns a new schoolbook.
 * Tapping a textbook opens one of two publishing activities, passing along the shared
 * chosen-courseware list.
 */
package com.ll100.leaf.ui.teacher_homework

import android.app.Activity
import android.content.Intent
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.courseware.SchoolbookV3Activity
import com.ll100.leaf.api.request.TextbookListRequest
import com.ll100.leaf.account.CoursewareKey as ChoseCourseware
import com.ll100.leaf.account.Clazz
import com.ll100.leaf.account.Schoolbook
import com.ll100.leaf.account.Textbook
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.jetbrains.anko.intentFor

@VersionTag(R.layout.fragment_publish_textbook_list)
class PublishTextbookListFragment : BaseFragment(), SelectionCallback, SwipeRefreshLayout.OnRefreshListener {
    companion object Factory {
        /**
         * Packs every input under the same keys that setupViews reads back from the arguments.
         */
        fun newInstance(clazz: Clazz, schoolbook: Schoolbook, choseCoursewares: ArrayList<ChoseCourseware>, subjectId: Long) = PublishTextbookListFragment().apply {
            arguments = bundleOf("clazz" to clazz, "schoolbook" to schoolbook, "choseCoursewares" to choseCoursewares, "subjectId" to subjectId)
        }
    }

    //inbound
    lateinit var schoolbookV3: Schoolbook
    lateinit var clazz: Clazz
    var subjectId: Long = 0L
        private set
    var choseCoursewares: ArrayList<ChoseCourseware> = arrayListOf()
        private set

    //ui
    val schoolbookSelectSection: RelativeLayout by bindView(R.id.schoolbook_select_section)
    val schoolbookNameTextView: TextView by bindView(R.id.schoolbook_name_text)

    val recyclerView: RecyclerView by bindView(R.id.swipe_recycler)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_container)

    /**
     * Requests the current schoolbookV3's textbooks with both lookup kinds. Results move to the
     * main thread before showTextbooks touches views, and doFinally stops the spinner after both
     * success and error.
     */
    private fun loadTextbooks() {
        val activity = baseActivity
        val m = TextbookListRequest().apply {
            setPath()
            setSchoolbookId(schoolbookV3.id)
            setLookupBy(listOf("courseware", "grouping"))
        }
        activity.request(m)
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { swipeRefreshLayout.isRefreshing = false }
            .subscribe({ showTextbooks(it) } ,{ baseActivity.showError(it)})
    }

    /**
     * Copies the selection into the existing list rather than reassigning it, so it stays the same
     * object that showTextbooks passed to TextbookGroupAdapter. This needs an adapter to have been
     * set already.
     */
    override fun onItemsSelected(choseCoursewares: ArrayList<ChoseCourseware>) {
        this.choseCoursewares.clear()
        this.choseCoursewares.addAll(choseCoursewares)
        recyclerView!!.adapter!!.notifyDataSetChanged()
    }

    override fun onRefresh() {
        loadTextbooks()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result swaps the schoolbook. The request code is not checked, and the data
        // must carry a schoolbook extra.
        if (resultCode == Activity.RESULT_OK) {
            schoolbookV3 = data!!.getSerializableExtra("schoolbook") as Schoolbook
            schoolbookNameTextView!!.text = schoolbookV3.fullname
            loadTextbooks()
        }

    }

    override fun setupViews() {
        super.setupViews()

        schoolbookV3 = arguments!!.getSerializable("schoolbook") as Schoolbook
        subjectId = arguments!!.getLong("subjectId", 0)
        clazz = arguments!!.getSerializable("clazz") as Clazz
        choseCoursewares = arguments!!.getSerializable("choseCoursewares") as ArrayList<ChoseCourseware>

        schoolbookNameTextView!!.text = schoolbookV3.fullname
        schoolbookSelectSection!!.setOnClickListener {
           startActivityForResult(baseActivity.intentFor<SchoolbookV3Activity>("schoolbook" to schoolbookV3, "subjectId" to subjectId),0)
        }

        swipeRefreshLayout!!.setOnRefreshListener(this)

        // Posting this waits until the view is laid out. Setting isRefreshing from code does not
        // call the listener, so onRefresh is called explicitly.
        swipeRefreshLayout.post(Runnable {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        })
    }

    fun showTextbooks(textbooks: List<Textbook>) {
        // 首先，将Textbooks按照grouping属性分组
        val groupedTextbooks: MutableMap<String, MutableList<Textbook>> = mutableMapOf()
        // Example: groupings A, null, A give {A: [first, third], 其它: [second]}, with keys in
        // first-seen order because mutableMapOf keeps insertion order.
        for (textbook in textbooks) {
            val groupKey = textbook.grouping ?: "其它"
            groupedTextbooks.getOrPut(groupKey) { mutableListOf() }.add(textbook)
        }

        recyclerView!!.adapter = TextbookGroupAdapter(groupedTextbooks, choseCoursewares) {
            val textbook = it
            val params = arrayOf("clazz" to clazz, "schoolbook" to schoolbookV3, "textbook" to textbook, "choseCoursewares" to choseCoursewares, "filter" to "public")

            // A textbook looked up by grouping opens the grouping screen, and any other lookupBy
            // goes to the courseware list.
            if (textbook.lookupBy == "grouping") {
                baseActivity.startActivityForResult(baseActivity.intentFor<PublishTextbookGroupingActivity>(*params), 0)
            } else {
                baseActivity.startActivityForResult(baseActivity.intentFor<PublishTextbookCoursewareListActivity>(*params), 0)
            }
        }
        recyclerView!!.layoutManager = LinearLayoutManager(baseActivity)
        recyclerView!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Pull-to-refresh is enabled only while the list is at its top, so dragging down
                // mid-list scrolls the list instead of refreshing.
                if (!recyclerView.canScrollVertically(-1)) {
                    swipeRefreshLayout!!.isEnabled = true
                } else {
                    swipeRefreshLayout!!.isEnabled = false
                }
            }
        })
    }
}
