/*
 * Lists a unit module's coursewares, grouped by unit, inside a TextbookByUnitActivity, and reports
 * a tapped courseware through a callback. newInstance stores the module, the answer-sheet and
 * courseware maps, and the handler. setupViews later hands these to CoursewareGroupAdapter, so the
 * fragment has to be built through newInstance. A scroll listener ties the host's pull-to-refresh
 * to the list position.
 */
package com.ll100.leaf.ui.student_study

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.annotation.VersionTag

import com.ll100.bang_english.R
import com.ll100.leaf.model.CoursewareUnits
import com.ll100.leaf.model.PaperAttempt
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.account.Courseware

import kotterknife.bindView

@VersionTag(R.layout.fragment_study_unit_module)
class TextbookByUnitFragment : BaseFragment() {
    val recyclerView: RecyclerView by bindView(R.id.list)

    lateinit var unitModule: CoursewareUnits
    var answerSheetMapping: Map<Long, PaperAttempt> = HashMap()
    var coursewaresMapping = HashMap<Long, ArrayList<Courseware>>()
    /**
     * Receives only the tapped courseware. The unit that the adapter also passes is dropped in
     * setupViews.
     */
    lateinit var onItemClick: (Courseware) -> Unit

    override fun setupViews() {
        recyclerView.layoutManager = LinearLayoutManager(getActivity())
        // Throws ClassCastException under any other host activity, because the listener needs that
        // activity's swipeRefreshLayout.
        val unitActivity = getActivity() as TextbookByUnitActivity
        recyclerView.addOnScrollListener(TextbookByUnitScrollListener(activity = unitActivity))
        // answerSheetMapping is copied into a new mutable map with nullable keys, so the adapter's
        // map is a separate object. coursewaresMapping is passed on as the same object.
        recyclerView.adapter = CoursewareGroupAdapter.create(unitModule.units, { courseware, unit -> onItemClick(courseware) }, answerSheetMapping.toMutableMap<Long?, PaperAttempt>(), coursewaresMapping, baseActivity())
        (recyclerView.adapter as CoursewareGroupAdapter).notifyDataSetChanged()
    }

    // Pull-to-refresh is only enabled while the list is scrolled to the top
    class TextbookByUnitScrollListener(private val activity: TextbookByUnitActivity) : RecyclerView.OnScrollListener() {
        /**
         * Re-evaluated on every scroll event, so scrolling even one pixel down from the top turns
         * refresh off, and returning to the top turns it back on.
         */
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            activity.swipeRefreshLayout.isEnabled = !recyclerView.canScrollVertically(-1)
        }
    }

    companion object {
        fun newInstance(
            unitModule: CoursewareUnits,
            answerSheetMapping: Map<Long, PaperAttempt>,
            coursewaresMapping: Map<Long, ArrayList<Courseware>>,
            onItemClick: (Courseware) -> Unit
        ): TextbookByUnitFragment {
            val fragment = TextbookByUnitFragment()
            fragment.unitModule = unitModule
            fragment.answerSheetMapping = answerSheetMapping
            // The cast needs a HashMap at runtime; any other Map implementation throws here.
            fragment.coursewaresMapping = coursewaresMapping as HashMap<Long, ArrayList<Courseware>>
            fragment.onItemClick = onItemClick
            return fragment
        }
    }
}
