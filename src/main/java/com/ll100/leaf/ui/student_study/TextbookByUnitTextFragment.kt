/*
 * Lists a unit module's listening texts, grouped by unit, inside a TextbookByUnitTextActivity, and
 * passes a tapped text to a callback. newInstance assigns the module, the courseware map, the text
 * list and the handler. setupViews reads these when it builds UnitTextGroupAdapter, so the
 * fragment must come from newInstance. A scroll listener enables the host's pull-to-refresh only
 * at the list top.
 */
package com.ll100.leaf.ui.student_study

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.annotation.VersionTag

import com.ll100.bang_english.R
import com.ll100.leaf.model.CoursewareUnits
import com.ll100.leaf.model.ListeningCourseware
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.account.Courseware

import kotterknife.bindView

@VersionTag(R.layout.fragment_study_unit_module)
class TextbookByUnitTextFragment : BaseFragment() {
    val recyclerView: RecyclerView by bindView(R.id.list)

    lateinit var unitModule: CoursewareUnits
    var unitTexts: List<ListeningCourseware> = ArrayList()
    var coursewaresMapping = HashMap<Long, ArrayList<Courseware>>()
    /**
     * Called with just the listening text; the unit supplied by the adapter is ignored in
     * setupViews.
     */
    lateinit var onItemClick: (ListeningCourseware) -> Unit

    override fun setupViews() {
        recyclerView.layoutManager = LinearLayoutManager(getActivity())
        // Casting fails under any other host, since the listener needs this activity's
        // swipeRefreshLayout.
        val unitTextActivity = getActivity() as TextbookByUnitTextActivity
        recyclerView.addOnScrollListener(TextbookByUnitTextScrollListener(activity = unitTextActivity))
        // unitTexts and coursewaresMapping go to the adapter as the fields hold them, without
        // copying; note that their argument order differs from newInstance's.
        recyclerView.adapter = UnitTextGroupAdapter.create(unitModule.units, { unitText, unit -> onItemClick(unitText) }, unitTexts, baseActivity(), coursewaresMapping)
        (recyclerView.adapter as UnitTextGroupAdapter).notifyDataSetChanged()
    }

    // Pull-to-refresh is only enabled while the list is scrolled to the top
    class TextbookByUnitTextScrollListener(private val activity: TextbookByUnitTextActivity) : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // With dy ignored, the state depends only on whether content remains above the
            // viewport, checked on each scroll callback.
            activity.swipeRefreshLayout.isEnabled = !recyclerView.canScrollVertically(-1)
        }
    }

    companion object {
        fun newInstance(
            unitModule: CoursewareUnits,
            coursewaresMapping: Map<Long, ArrayList<Courseware>>,
            unitTexts: List<ListeningCourseware>,
            onItemClick: (ListeningCourseware) -> Unit
        ): TextbookByUnitTextFragment {
            val fragment = TextbookByUnitTextFragment()
            fragment.unitModule = unitModule
            // Throws if the given map is not a HashMap at runtime.
            fragment.coursewaresMapping = coursewaresMapping as HashMap<Long, ArrayList<Courseware>>
            fragment.unitTexts = unitTexts
            fragment.onItemClick = onItemClick
            return fragment
        }
    }
}
