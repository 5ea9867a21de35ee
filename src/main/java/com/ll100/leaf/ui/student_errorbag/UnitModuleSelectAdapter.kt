/*
 * Lets the user select unit modules and units. Each row shows a module's title, its summed error
 * count and a check icon, above an always-expanded list of its units drawn by
 * ErrorbagStatGroupAdapter. Unit ids are the actual selection, and module ids only mark modules
 * whose units are all selected. Tapping a unit toggles its id and re-derives the module mark,
 * while tapping the header adds or removes every unit of that module. Both paths hand the shared
 * unit id list to onClickChildItem and rebind the row.
 */
package com.ll100.leaf.ui.student_errorbag

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView
import com.ll100.bang_english.R
import com.ll100.leaf.model.CoursewareUnits
import com.ll100.leaf.model.Unit2

class UnitModuleSelectAdapter(
    private val onClickChildItem: (ArrayList<Long>) -> Unit,
    private var unitModules: List<CoursewareUnits>
) :
    RecyclerView.Adapter<UnitModuleSelectAdapter.UnitModuleSelectViewHolder>() {

    /**
     * Passed out through onClickChildItem as this same list and shared with ErrorbagStatGroupAdapter,
     * so changes appear in both.
     */
    private val selectedUnitIds = ArrayList<Long>()
    /**
     * Holds module ids whose units are all selected; it is read only to choose the header's check
     * or uncheck icon.
     */
    private val selectedUnitModuleIds = ArrayList<Long>()

    override fun getItemCount(): Int {
        return unitModules.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UnitModuleSelectViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.errorbag_select_stat_group, parent, false)
        return UnitModuleSelectViewHolder(v)
    }

    inner class UnitModuleSelectViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.errorbag_select_stat_group_title)
        val countView: TextView = itemView.findViewById(R.id.errorbag_select_stat_group_count)
        val statusView: ImageView = itemView.findViewById(R.id.errorbag_select_stat_group_status)
        val listView: ExpandableHeightListView =
            itemView.findViewById(R.id.errorbag_select_stat_group_list)
        val topView: RelativeLayout = itemView.findViewById(R.id.errorbag_select_stat_group_top)
    }

    /**
     * An empty unit list counts as all selected.
     */
    private fun List<Unit2>.isAllSelected(): Boolean {
        return this.all { selectedUnitIds.contains(it.id) }
    }

    private fun MutableList<Long>.removeUnitIds(list: List<Unit2>) {
        // Removes every occurrence of any id that belongs to one of these units.
        this.removeAll(UnitIdPredicate(list))
    }

    private fun MutableList<Long>.addUnitIds(list: List<Unit2>) {
        // Skips ids already selected, so a header tap adds each unit at most once even when some
        // were chosen one by one.
        this.addAll(list
            .filter { this.contains(it.id).not() }
            .map { it.id })
    }

    override fun onBindViewHolder(holder: UnitModuleSelectViewHolder, position: Int) {
        val item = unitModules[position]
        val unitModuleId = item.id
        val unitModuleName = item.name
        val units = item.units;
        holder.titleView.text = unitModuleName
        // Units with 2, 0 and 4 errorbag questions show "6".
        holder.countView.text = units.sumBy { it.errorbagQuestionsCount }.toString()
        if (selectedUnitModuleIds.contains(unitModuleId)) {
            holder.statusView.setImageResource(R.drawable.select_check)
        } else {
            holder.statusView.setImageResource(R.drawable.select_uncheck)
        }
        holder.listView.isExpanded = true
        // Recycled holders keep their ErrorbagStatGroupAdapter and just get this module's units,
        // and both paths pass on the same selectedUnitIds.
        if (holder.listView.adapter == null) {
            holder.listView.adapter = ErrorbagStatGroupAdapter(
                units,
                selectedUnitIds
            )
        } else {
            (holder.listView.adapter as ErrorbagStatGroupAdapter).setDataList(units)
        }
        // Set on every bind, so the handler uses this row's units, id and position.
        holder.listView.setOnItemClickListener { parent, _, itemPosition, _ ->
            val adapter = parent.adapter as ErrorbagStatGroupAdapter
            val unitId = adapter.getItem(itemPosition).id
            if (selectedUnitIds.contains(unitId)) {
                selectedUnitIds.remove(unitId)
            } else {
                selectedUnitIds.add(unitId)
            }

            // Once units A and B of a two-unit module are both chosen, the module is marked, and
            // unticking either one unmarks it again.
            if (units.isAllSelected()) {
                selectedUnitModuleIds.add(unitModuleId)
            } else {
                selectedUnitModuleIds.remove(unitModuleId)
            }
            onClickChildItem(selectedUnitIds)
            notifyItemChanged(position, item)
        }
        holder.topView.setOnClickListener {
            // The header acts on the module mark and not on how many units are chosen, so tapping
            // a partly selected module adds all of its units.
            if (selectedUnitModuleIds.contains(unitModuleId)) {
                selectedUnitModuleIds.remove(unitModuleId)
                selectedUnitIds.removeUnitIds(units)
            } else {
                selectedUnitModuleIds.add(unitModuleId)
                selectedUnitIds.addUnitIds(units)
            }
            onClickChildItem(selectedUnitIds)
            // Rebinding repaints the icon and re-feeds the nested list.
            notifyItemChanged(position, item)
        }
    }

}
