/*
 * Shows the units of one module that have coursewares, in a RecyclerView, so the user can choose
 * coursewares to publish. Create it only through newInstance, because initViews reads everything
 * back from that arguments bundle. The host must be PublishTextbookContainerActivity: each
 * selection change goes to its updateChoseCoursewares and then refreshSummary, and a scroll
 * listener toggles its publish button.
 */
package com.ll100.leaf.ui.teacher_homework

import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.account.Courseware
import com.ll100.leaf.account.CoursewareKey
import com.ll100.leaf.account.Courseware2 as Homework
import com.ll100.leaf.account.Schoolbook
import com.ll100.leaf.account.Textbook
import com.ll100.leaf.account.Unit2 as TextbookUnit
import com.ll100.leaf.account.Series as UnitModule
import kotterknife.bindView
import java.io.Serializable

@VersionTag(R.layout.fragment_publish_unit_recyle)
class UnitPublishFragment : BaseFragment() {
    lateinit var unitModule: UnitModule
    lateinit var schoolbook: Schoolbook
    lateinit var textbook: Textbook
    private var homeworks: MutableList<Homework> = ArrayList()
    private var choseCoursewares: ArrayList<CoursewareKey> = ArrayList()
    private var coursewaresMapping: MutableMap<Long, List<Courseware>> = HashMap()

    val recycler: RecyclerView by bindView(R.id.swipe_recycler)

    companion object {
        // The lists and the map are put in as Serializable. The map's ArrayList values are read
        // back as List in initViews.
        fun newInstance(unitModule: UnitModule, schoolbook: Schoolbook, textbook: Textbook, homeworks: MutableList<Homework>, choseCoursewares: ArrayList<CoursewareKey>, coursewaresMapping: MutableMap<Long, ArrayList<Courseware>>): UnitPublishFragment {
            return UnitPublishFragment().apply {
                arguments = bundleOf(
                        "unitModule" to unitModule,
                        "schoolbook" to schoolbook,
                        "textbook" to textbook,
                        "homeworks" to homeworks as Serializable,
                        "choseCoursewares" to choseCoursewares,
                        "coursewaresMapping" to coursewaresMapping as Serializable
                )
            }
        }
    }

    override fun initViews() {
        super.initViews()
        unitModule = arguments!!.getSerializable("unitModule") as UnitModule
        val units = unitModule.units

        schoolbook = arguments!!.getSerializable("schoolbook") as Schoolbook
        textbook = arguments!!.getSerializable("textbook") as Textbook

        // Clearing before adding keeps a repeated initViews from duplicating entries.
        homeworks.clear()
        // A missing or mistyped entry falls back to an empty list instead of throwing.
        homeworks.addAll(arguments!!.getSerializable("homeworks") as? List<Homework> ?: arrayListOf())

        choseCoursewares.clear()
        choseCoursewares.addAll(arguments!!.getSerializable("choseCoursewares") as? List<CoursewareKey> ?: arrayListOf())

        // A hard cast, unlike the lists above: a missing mapping throws here.
        coursewaresMapping = arguments!!.getSerializable("coursewaresMapping") as MutableMap<Long, List<Courseware>>

        val activity = this.activity as PublishTextbookContainerActivity
        val unitIds: List<Long> = coursewaresMapping.entries.map { it.key }
        var us: MutableList<TextbookUnit> = arrayListOf()
        // Keeps the module's unit order but only units that have a mapping key. Example: units 1,
        // 2, 3 with keys 3 and 1 give [1, 3].
        units.forEach {
            if (unitIds.contains(it.id)) {
                us.add(it)
            }
        }

        // On each selection change the activity records the change, then rebuilds its summary from
        // its own chosen list.
        recycler.adapter = UnitAdapter(us, schoolbook, textbook, coursewaresMapping, arrayListOf(), homeworks, choseCoursewares, activity) {
            activity.updateChoseCoursewares(it)
            activity.refreshSummary(activity.choseCoursewares)
        }
        recycler.layoutManager = LinearLayoutManager(this.requireAccountActivity())
        recycler.adapter!!.notifyDataSetChanged()
        recycler.addOnScrollListener(RecyclerScrollListener(activity))
    }

    // The publish button is only enabled while the list is scrolled to the top
    class RecyclerScrollListener(val activity: PublishTextbookContainerActivity) : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Runs on every scroll callback; canScrollVertically(-1) is false exactly when there
            // is no content above the visible rows.
            activity.publishButton.isEnabled = !recyclerView.canScrollVertically(-1)
        }
    }
}
