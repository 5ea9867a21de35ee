/*
 * Shows one textbook's units for homework publishing inside PublishTextbookContainerActivity.
 * newInstance packs the schoolbook, textbook, homeworks, chosen coursewares and coursewares into
 * the arguments. setupViews unpacks them and feeds a PublishUnitAdapter, whose selection callback
 * pushes the selection to the activity and refreshes its summary. A scroll listener lets the
 * activity's swipe-to-refresh work only while the list is at its top.
 */
package com.ll100.leaf.ui.teacher_homework

import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.account.Courseware
import com.ll100.leaf.account.CoursewareKey
import com.ll100.leaf.account.Courseware2 as Homework
import com.ll100.leaf.account.Schoolbook
import com.ll100.leaf.account.Textbook
import com.ll100.leaf.ui.common.BaseFragment
import java.io.Serializable
import kotterknife.bindView

@VersionTag(R.layout.fragment_publish_unit_recyle)
class PublishUnitFragment2: BaseFragment() {
    val recycler: RecyclerView by bindView(R.id.swipe_recycler)

    lateinit var schoolbook: Schoolbook
    lateinit var textbook: Textbook

    private var homeworks = mutableListOf<Homework>()
    private var coursewares = mutableListOf<Courseware>()

    private var choseCoursewares: ArrayList<CoursewareKey> = arrayListOf()


    companion object Factory {
        fun newInstance(
            schoolbook: Schoolbook,
            textbook: Textbook,
            homeworks: List<Homework>,
            choseCoursewares: ArrayList<CoursewareKey>,
            coursewares: List<Courseware>
            ): PublishUnitFragment2 {
            return PublishUnitFragment2().apply {
                // The `as Serializable` casts throw a ClassCastException if a passed list is not
                // Serializable, so callers must pass serializable lists.
                arguments = bundleOf(
                    "schoolbook" to schoolbook,
                    "textbook" to textbook,
                    "homeworks" to homeworks as Serializable,
                    "choseCoursewares" to choseCoursewares,
                    "coursewares" to coursewares as Serializable
                )
            }
        }
    }

    override fun setupViews() {
        super.setupViews()
        // Requires arguments set through newInstance, or the !! throws; the activity cast below
        // also throws unless the host is PublishTextbookContainerActivity.
        val tmpArguments = this.arguments!!
        schoolbook = tmpArguments.getSerializable("schoolbook") as Schoolbook
        textbook = tmpArguments.getSerializable("textbook") as Textbook
        // Each list is cleared before refilling, so calling setupViews again does not duplicate
        // entries. A missing or non-List entry falls back to an empty list.
        homeworks.clear()
        homeworks.addAll((tmpArguments.getSerializable("homeworks") as? List<Homework>) ?: arrayListOf<Homework>())
        choseCoursewares.clear()
        choseCoursewares.addAll((tmpArguments.getSerializable("choseCoursewares") as? List<CoursewareKey>) ?: arrayListOf<CoursewareKey>())
        coursewares.clear()
        coursewares.addAll((tmpArguments.getSerializable("coursewares") as? List<Courseware>) ?: arrayListOf<Courseware>())

        val activity = activity as PublishTextbookContainerActivity
        recycler.adapter = PublishUnitAdapter(schoolbook, textbook, coursewares, homeworks, activity) { selectedCoursewares ->
            activity.updateChoseCoursewares(selectedCoursewares)
            // The activity's choseCoursewares is read after updateChoseCoursewares has run, so the
            // summary reflects the selection just made.
            activity.refreshSummary(activity.choseCoursewares)
        }
        recycler.layoutManager = LinearLayoutManager(requireAccountActivity())
        recycler.adapter!!.notifyDataSetChanged()
        recycler.addOnScrollListener(SwipeRefreshScrollListener(activity))

    }
    class SwipeRefreshScrollListener(private val activity: PublishTextbookContainerActivity) : RecyclerView.OnScrollListener() {

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // canScrollVertically(-1) is false only when the list is at its top. So
            // pull-to-refresh is enabled there and disabled as soon as the list scrolls down.
            activity.swipeRefreshLayout.isEnabled = !recyclerView.canScrollVertically(-1)
        }

    }
}
