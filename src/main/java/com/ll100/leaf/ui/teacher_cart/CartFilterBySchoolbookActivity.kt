/*
 * Loads the unit modules of the schoolbook into a two-level list of modules and their units, and
 * marks the unit passed in as selected. The confirm action walks that list to find the selection
 * and returns it with resultCode, which CartAddListActivity forwards to the current filter page.
 */
package com.ll100.leaf.ui.teacher_cart

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.SchoolbookUnitModules
import com.ll100.leaf.model.CoursewareUnits
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.ui.teacher_errorbag.FilterCoursewareAdapter
import com.ll100.leaf.ui.teacher_errorbag.SelectableItem
import com.ll100.leaf.ui.teacher_errorbag.UnitItem
import com.ll100.leaf.ui.teacher_errorbag.UnitModuleItem
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import java.util.LinkedList

/**
 * Picks one unit of the schoolbook as the question filter; the result carries the schoolbook, the
 * unit and its unit module.
 */
@VersionTag(R.layout.activity_cart_filter_by_schoolbook)
class CartFilterBySchoolbookActivity : AccountActivity(), SwipeRefreshLayout.OnRefreshListener {
    companion object {
        // The result code the filter list waits for (CartAddFilterFragment.RESULT_CODE).
        val resultCode: Int
            get() = CartAddFilterFragment.RESULT_CODE
    }

    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)
    val recyclerView: RecyclerView by bindView(R.id.recyclerview)

    lateinit var schoolbook: Textbook
    /**
     * Only its id is used, to preselect the matching unit after each load. If it is null, every
     * unit starts unselected.
     */
    var unit: Unit2? = null
    lateinit var adapter: FilterCoursewareAdapter
    /**
     * The adapter holds this same list, so it is cleared and refilled in place and then
     * notifyDataSetChanged is called.
     */
    private val items = LinkedList<SelectableItem>()

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)
        setToolbarTitle("章节")

        schoolbook = intent.getSerializableExtra("schoolbook") as Textbook
        unit = intent.getSerializableExtra("unit") as? Unit2

        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = FilterCoursewareAdapter(items)
        recyclerView.adapter = adapter

        swipeRefreshLayout.setOnRefreshListener(this)
        // The call is posted so it runs once the layout is attached, and the refresh spinner shows
        // while the first load runs.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }

        setMenuAction("确定", View.OnClickListener {
            // Scans every module in list order and keeps the last match. A selected module sets
            // only the module, and a selected unit sets both the unit and its module. With nothing
            // selected, both extras are null. Example: if module A is selected and unit u of
            // module B is selected, the result is module B and unit u.
            var selectedModule: CoursewareUnits? = null
            var selectedUnit: Unit2? = null
            for (item in items) {
                // Only module rows are checked here; units are reached through subItems.
                val moduleItem = item as? UnitModuleItem ?: continue
                if (moduleItem.isSelected()) {
                    selectedModule = moduleItem.unitModule
                }
                moduleItem.subItems?.filter { it.isSelected() }?.forEach {
                    selectedModule = moduleItem.unitModule
                    selectedUnit = it.unit
                }
            }
            val intent = Intent()
            intent.putExtra("schoolbook", schoolbook)
            intent.putExtra("unitModule", selectedModule)
            intent.putExtra("unit", selectedUnit)
            setResult(resultCode, intent)
            finish()
        })
    }

    override fun onRefresh() {
        val request = SchoolbookUnitModules()
        request.initEndpoint()
        request.setSchoolbook(schoolbook)
        request(request)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { swipeRefreshLayout.isRefreshing = false }
                .subscribe({ unitModules ->
                    items.clear()
                    unitModules.forEach { module ->
                        val moduleItem = UnitModuleItem(module, false)
                        module.units.forEach {
                            // A unit is preselected when its id equals the passed unit's id; a
                            // null unit matches none.
                            moduleItem.addSubItem(UnitItem(it, unit?.id == it.id))
                        }
                        items.add(moduleItem)
                    }
                    adapter.notifyDataSetChanged()
                }, { showError(it) })
    }
}
