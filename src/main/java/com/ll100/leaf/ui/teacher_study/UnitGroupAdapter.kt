/*
 * Lays out a textbook's units as a vertical list of groups, each holding a nested list of that
 * unit's materials. Factory.create drops units that have no materials and indexes the materials by
 * unit id. onBindViewHolder then looks up a unit's materials and coursewares, keeps only the
 * materials that some courseware points to, and hands them to a fresh UnitTextAdapter. A tap on a
 * nested row calls onClickChildItem with the tapped material and its unit.
 */
package com.ll100.leaf.ui.teacher_study

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_english.R
import com.ll100.leaf.account.Courseware
import com.ll100.leaf.account.Courseware2
import com.ll100.leaf.account.Material
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.Unit2

class UnitGroupAdapter(
    units: List<Unit2>,
    private val unitListHashMap: Map<Long, List<Material>>,
    val onClickChildItem: (Material, Unit2) -> Unit,
    private val groupedCoursewares: HashMap<Long, ArrayList<Courseware>>,
    private val publishedHomeworkMapping: HashMap<Long, Courseware2>,
    private val userBaseActivity: AccountActivity
) : RecyclerView.Adapter<UnitGroupAdapter.UnitGroupViewHolder>() {
    private val units: List<Unit2> = units

    companion object Factory {
        fun create(
            units: MutableList<Unit2>,
            onClickChildItem: (Material, Unit2) -> Unit,
            unitTexts: List<Material>,
            groupedCoursewares: HashMap<Long, ArrayList<Courseware>>,
            publishedHomeworkMapping: HashMap<Long, Courseware2>,
            userBaseActivity: AccountActivity
        ): UnitGroupAdapter {
            // 为空的Unit 移除掉
            units.removeAll { unit -> unitTexts.none { it.unitId == unit.id } }
            // The non-null assertion throws on any material whose unitId is null; such a material
            // also matches no unit in the removal above.
            val unitTextMap = unitTexts.groupBy { it.unitId!! }

            return UnitGroupAdapter(
                units,
                unitTextMap,
                onClickChildItem,
                groupedCoursewares,
                publishedHomeworkMapping,
                userBaseActivity
            )
        }
    }

    inner class UnitGroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.courseware_unit_group_title)
        val listView: RecyclerView = itemView.findViewById(R.id.courseware_unit_group_list)
    }

    override fun onBindViewHolder(holder: UnitGroupViewHolder, position: Int) {
        val unit = units[position]
        val unitName = unit.name
        val activity = userBaseActivity
        // Missing map entries fall back to empty lists, so a unit with no coursewares binds an
        // empty nested list.
        val unitTexts = unitListHashMap[unit.id] ?: ArrayList<Material>()
        val coursewares = groupedCoursewares[unit.id] ?: ArrayList<Courseware>()

        holder.titleView.text = unitName
        val recyclerView = holder.listView
        recyclerView.layoutManager = LinearLayoutManager(activity)
        val coursewareUnitId = coursewares.map { courseware -> courseware.unitTextId }

        // Example: materials with ids 5 and 6, and coursewares whose unitTextId values are 5 and
        // 5, leave only material 5 in the nested list.
        val validUnitTexts = unitTexts.filter { unitText -> coursewareUnitId.contains(unitText.id) }

        val adapter = UnitTextAdapter(
            validUnitTexts,
            publishedHomeworkMapping,
            coursewares
        )

        recyclerView.adapter = adapter
        // This lambda's position is the row inside the nested list, not the outer unit position;
        // the unit comes from the enclosing bind.
        adapter.setOnItemClickListener { _, _, position ->
            val unitText = adapter.getItem(position)
            onClickChildItem(unitText!!, unit)
        }
    }

    override fun getItemCount(): Int {
        return units.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UnitGroupAdapter.UnitGroupViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.teacher_courseware_unit_group, parent, false)
        return UnitGroupViewHolder(view)
    }
}
