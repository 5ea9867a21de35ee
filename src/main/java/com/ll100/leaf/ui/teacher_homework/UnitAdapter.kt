/*
 * Builds the unit list of the courseware picker: each unit row nests its own vertical list of that
 * unit's coursewares, driven by PublishUnitAdapter, and shows or hides it according to
 * collapsedUnitIds. That list belongs to the caller and is changed in place here. Because it is
 * read again on every bind, the fold state survives rebinds.
 */
package com.ll100.leaf.ui.teacher_homework

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_english.R
import com.ll100.leaf.account.Courseware
import com.ll100.leaf.account.Courseware2
import com.ll100.leaf.account.CoursewareKey
import com.ll100.leaf.account.Schoolbook
import com.ll100.leaf.account.Textbook
import com.ll100.leaf.account.Unit2

/**
 * One row per unit: its name and the unit's coursewares to pick (see PublishUnitAdapter). Tapping
 * a unit's name folds or unfolds its coursewares; the folded units are kept in collapsedUnitIds.
 * The rows read and change the activity's selection (which choseCoursewares was copied from) and
 * hand it to onSelected.
 */
class UnitAdapter(
    units: List<Unit2>,
    private val schoolbook: Schoolbook,
    private val textbook: Textbook,
    private val coursewaresMapping: Map<Long, List<Courseware>>,
    private val collapsedUnitIds: ArrayList<Long>,
    private val homeworks: List<Courseware2>,
    choseCoursewares: ArrayList<CoursewareKey>,
    private val activity: PublishTextbookContainerActivity,
    private val onSelected: (ArrayList<CoursewareKey>) -> Unit
) : BaseQuickAdapter<Unit2, BaseViewHolder>(R.layout.teacher_publish_select_textbook_courseware_container, units) {

    /**
     * Runs on every bind, including the one triggered by notifyItemChanged, so the nested layout
     * manager and adapter are rebuilt each time from the mapping and the current fold state.
     */
    override fun convert(holder: BaseViewHolder, unit: Unit2) {
        val title = holder.itemView.findViewById<TextView>(R.id.teacher_publish_select_textbook_courseware_container_title)
        title.text = unit.name
        val recyclerView = holder.itemView.findViewById<RecyclerView>(R.id.teacher_publish_select_textbook_courseware_container_list)
        recyclerView.layoutManager = LinearLayoutManager(holder.itemView.context)
        // A unit with no entry in coursewaresMapping gets an empty nested list.
        recyclerView.adapter = PublishUnitAdapter(schoolbook, textbook, coursewaresMapping[unit.id] ?: listOf(), homeworks, activity, onSelected)
        // Visibility comes from collapsedUnitIds alone, so a unit id kept there stays folded
        // whenever the row is rebound.
        recyclerView.visibility = if (collapsedUnitIds.contains(unit.id)) View.GONE else View.VISIBLE

        // Toggles the unit's membership, then rebinds only this row. For example, unit 7 is
        // absent, so it is added, and the rebind sets its list to GONE.
        title.setOnClickListener {
            if (collapsedUnitIds.contains(unit.id)) {
                collapsedUnitIds.remove(unit.id)
            } else {
                collapsedUnitIds.add(unit.id)
            }
            notifyItemChanged(holder.adapterPosition)
        }
    }
}
