/*
 * Builds a three-level pick list for a schoolbook: unit modules, the units in each module and the
 * coursewares that belong to each unit. setupView reads the schoolbook and the optional
 * preselected module, unit and courseware from the arguments, attaches FilterCoursewareAdapter and
 * starts the first refresh. onRefresh fetches the modules and stores them in unitModules, then
 * fetches coursewares for those modules. On the main thread it rebuilds items as the nested tree
 * before notifying the adapter.
 */
package com.ll100.leaf.ui.teacher_errorbag

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.client.SchoolbookCoursewaresRequest
import com.ll100.leaf.client.SchoolbookUnitModules
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.CoursewareUnits
import com.ll100.leaf.model.Textbook as Schoolbook
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.ui.common.BaseFragment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import kotterknife.bindView
import org.jetbrains.anko.bundleOf
import java.util.LinkedList

@VersionTag(R.layout.fragment_teacher_filter_courseware)
class ErrorbagUnitFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_container)
    val recyclerView: RecyclerView by bindView(R.id.recycler)

    lateinit var adapter: FilterCoursewareAdapter

    lateinit var schoolbook: Schoolbook
    /**
     * Preselected module, unit and courseware, null when none; rows are marked selected by
     * comparing ids with these.
     */
    var unitModule: CoursewareUnits? = null
    var unit: Unit2? = null
    var courseware: Courseware2? = null

    val unitModules = LinkedList<CoursewareUnits>()
    val coursewares = LinkedList<Courseware2>()
    /**
     * The very list handed to the adapter, so it is refreshed in place.
     */
    val items = LinkedList<SelectableItem>()

    companion object {
        fun newInstance(schoolbook: Schoolbook, unitModule: CoursewareUnits?, unit: Unit2?, courseware: Courseware2?): ErrorbagUnitFragment {
            val fragment = ErrorbagUnitFragment()

            fragment.arguments = bundleOf(
                    "schoolbook" to schoolbook,
                    "unitModule" to unitModule,
                    "unit" to unit,
                    "courseware" to courseware
            )

            return fragment
        }
    }

    override fun setupView() {
        super.setupView()

        // Only schoolbook is required: as throws if it is missing or of another type, while the
        // optional values become null through as?.
        this.schoolbook = arguments!!.getSerializable("schoolbook") as Schoolbook
        this.unitModule = arguments!!.getSerializable("unitModule") as? CoursewareUnits
        this.unit = arguments!!.getSerializable("unit") as? Unit2
        this.courseware = arguments!!.getSerializable("courseware") as? Courseware2

        recyclerView.layoutManager = LinearLayoutManager(baseActivity)
        adapter = FilterCoursewareAdapter(items)
        recyclerView.adapter = adapter

        swipeRefreshLayout.setOnRefreshListener(this)
        // Deferred with post so the spinner and the first load start once the view is ready.
        swipeRefreshLayout.post {
            swipeRefreshLayout.setRefreshing(true)
            onRefresh()
        }
    }

    fun fetchUnitModules(): Observable<ArrayList<CoursewareUnits>> {
        val client_req = SchoolbookUnitModules()
        client_req.initEndpoint()
        client_req.setSchoolbook(schoolbook)

        return baseActivity.request(client_req)
    }

    fun fetchCoursewares(): Observable<ArrayList<Courseware2>> {
        val courseware_req = SchoolbookCoursewaresRequest()
        courseware_req.prepare()
        courseware_req.setSchoolbook(schoolbook)
        // The request is built from unitModules, so it must run after onRefresh has stored the
        // fetched modules.
        courseware_req.addErrorbagUnits(unitModules)
        courseware_req.setType("TestPaper")

        return baseActivity.request(courseware_req)
    }

    override fun onRefresh() {
        // Modules are stored before fetchCoursewares is called inside flatMap, since that request
        // reads them; a failure in either call reaches the error consumer, and doFinally stops the
        // spinner in every case.
        fetchUnitModules().flatMap { module_res ->
            unitModules.clear()
            unitModules.addAll(module_res)

            fetchCoursewares()
        }.observeOn(AndroidSchedulers.mainThread())
            .doFinally(Action {
            swipeRefreshLayout.setRefreshing(false)
        }).subscribe(Consumer { courseware_res ->
            coursewares.clear()
            coursewares.addAll(courseware_res)

            items.clear()
            // Every module and every unit becomes a row whether or not it has children, and a
            // courseware goes under each unit whose id equals its errorbagUnitId. For example,
            // module A with units 4 and 5 and coursewares tagged 4, 4 and null yields A, then unit
            // 4 holding two coursewares, then an empty unit 5; the third courseware is dropped.
            unitModules.forEach { module ->
                val parent = UnitModuleItem(module, unitModule?.id == module.id)
                module.units.forEach { unit2 ->
                    val subParent = UnitItem(unit2, unit?.id == unit2.id)
                    coursewares.forEach { courseware ->
                        if (courseware.errorbagUnitId != null && courseware.errorbagUnitId == unit2.id) {
                            subParent.addSubItem(CoursewareItem(courseware, this.courseware?.id == courseware.id))
                        }
                    }
                    parent.addSubItem(subParent)
                }
                items.add(parent)
            }

            // One full redraw follows the rebuild, since rows may have been added, removed or
            // regrouped.
            adapter.notifyDataSetChanged()
        }, Consumer { throwable ->
            baseActivity.showError(throwable)
        })
    }
}
