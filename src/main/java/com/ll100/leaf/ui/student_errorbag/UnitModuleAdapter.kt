/*
 * Lists unit modules, each with its title above a nested vertical list of its units built by
 * UnitStatAdapter. Every bind creates a new layout manager and a new UnitStatAdapter for the
 * nested list. A tap on a unit in that list is passed to onClickChildItem as that Unit2.
 */
package com.ll100.leaf.ui.student_errorbag

import android.content.Context
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ll100.bang_english.R
import com.ll100.leaf.model.CoursewareUnits
import com.ll100.leaf.model.Unit2

class UnitModuleAdapter(
    unitModuleLists: List<CoursewareUnits>,
    onClickChildItem: (Unit2) -> Unit,
    private val context: Context
) :
    com.chad.library.adapter.base.BaseQuickAdapter<CoursewareUnits, com.chad.library.adapter.base.BaseViewHolder>(
        R.layout.errorbag_recycle_item,
        unitModuleLists
    ) {

    private val itemClickListener = onClickChildItem

    override fun convert(holder: com.chad.library.adapter.base.BaseViewHolder, unitModule: CoursewareUnits) {
        val recyclerView = holder.itemView.findViewById<RecyclerView>(R.id.errorbag_stat_group_list)
        val titleView = holder.itemView.findViewById<TextView>(R.id.errorbag_stat_group_title)
        titleView.text = unitModule.name
        recyclerView.layoutManager = LinearLayoutManager(context)
        val units = unitModule.units
        val unitStatAdapter = UnitStatAdapter(units)
        recyclerView.adapter = unitStatAdapter
        unitStatAdapter.setOnItemClickListener(object : com.chad.library.adapter.base.BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: com.chad.library.adapter.base.BaseQuickAdapter<Any, com.chad.library.adapter.base.BaseViewHolder>, view: View, position: Int) {
                // units is captured from this bind, so position indexes the tapped module's own
                // units.
                itemClickListener(units[position])
            }
        })
    }
}
