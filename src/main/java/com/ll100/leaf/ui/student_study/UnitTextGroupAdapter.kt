/*
 * Shows listening unit texts grouped by unit, each unit a section with a nested RecyclerView
 * driven by UnitTextAdapter. The factory prepares the data the bind step depends on. It removes
 * units that have no unit texts from the passed-in list and groups the texts by unitId. Each bind
 * creates a new layout manager and child adapter and gives it that unit's coursewares from
 * coursewaresMapping. Child taps are routed to onClickChildItem with the owning unit.
 */
package com.ll100.leaf.ui.student_study

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_english.R
import com.ll100.leaf.account.Courseware
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.ListeningCourseware
import com.ll100.leaf.model.Unit2

class UnitTextGroupAdapter(
    private val units: MutableList<Unit2>,
    private val unitListHashMap: Map<Long, List<ListeningCourseware>>,
    val onClickChildItem: (unitText:ListeningCourseware,unit:Unit2) -> Unit,
    private val userBaseActivity: AccountActivity,
    private val coursewaresMapping: HashMap<Long, ArrayList<Courseware>>
    ): RecyclerView.Adapter<UnitTextGroupAdapter.UnitTextGroupViewHolder>() {

    inner class UnitTextGroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.courseware_unit_group_title)
        val listView: RecyclerView = itemView.findViewById(R.id.courseware_unit_group_list)
    }

    override fun onBindViewHolder(holder: UnitTextGroupViewHolder, position: Int) {
        // Positions index units directly, so units must already be filtered for the map lookup
        // below to find a list.
        val unit = units[position]
        val title = unit.name
        val unitTexts = unitListHashMap[unit.id]

        holder.titleView.text = title
        holder.listView.also { view ->
            view.layoutManager = LinearLayoutManager(this.userBaseActivity)
            // The assertion holds because the factory keeps only units with at least one text, and
            // a unit missing from unitListHashMap would throw here; a unit absent from
            // coursewaresMapping simply passes null on to the child adapter.
            val studyUnitTextListAdapter = UnitTextAdapter(unitTexts!!, coursewaresMapping[unit.id])
            view.adapter = studyUnitTextListAdapter
            studyUnitTextListAdapter.setOnItemClickListener { _, _, position ->
                val itemData = studyUnitTextListAdapter.getItem(position)
                // The position is local to this unit's section, and the click reports the unit
                // captured for this bind.
                this.onClickChildItem(itemData!!, unit)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): UnitTextGroupViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.courseware_unit_group, parent, false)
        return UnitTextGroupViewHolder(view)
    }

    override fun getItemCount(): Int {
        return units.size
    }

    companion object UnitTextGroupAdapterFactory {
        /**
         * removeAll changes the caller's own list, so for units 1, 2 and 3 with texts only in
         * units 1 and 3, unit 2 is removed and the adapter shows two sections.
         */
        fun create(
            units: MutableList<Unit2>,
            onClickChildItem: (unitText:ListeningCourseware,unit:Unit2) -> Unit,
            unitTexts: List<ListeningCourseware>,
            userBaseActivity: AccountActivity,
            coursewaresMapping: HashMap<Long, ArrayList<Courseware>>
        ): UnitTextGroupAdapter {
            // Drop units that have no unit texts
            units.removeAll { unit -> unitTexts.none { it.unitId == unit.id } }
            // Every unit text must have a non-null unitId or this assertion throws, and the group
            // keys line up with the ids of the units kept above.
            val groupedUnitTexts = unitTexts.groupBy { it.unitId!! }
            return UnitTextGroupAdapter(units, groupedUnitTexts, onClickChildItem, userBaseActivity, coursewaresMapping)
        }
    }
}
