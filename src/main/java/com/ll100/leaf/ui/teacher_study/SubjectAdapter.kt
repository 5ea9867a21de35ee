/*
 * Lists coursewares grouped by unit. create filters the units, builds one set of published
 * courseware ids and turns a (courseware, unit) callback into the constructor's (courseware, group
 * index) callback. Each bound row gets a fresh TeacherCoursewareAdapter for its group. titles,
 * coursewareGroups and the reported index all share one order, so the two lists must have the same
 * length.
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
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.Unit2

/**
 * Titled groups of coursewares, one row per group with a nested courseware list; a tap reports the
 * courseware and the index of its group.
 */
class SubjectAdapter(
    private val titles: List<String>,
    private val coursewareGroups: List<List<Courseware>>,
    private val publishedIds: Set<Long>,
    private val onItemClick: (Courseware, Int) -> Unit,
    private val activity: AccountActivity
) : RecyclerView.Adapter<SubjectAdapter.GroupViewHolder>() {

    companion object {
        /**
         * One group per unit that has coursewares; a courseware counts as published when one of the
         * unit's homeworks was made from it.
         */
        fun create(
            units: List<Unit2>,
            coursewaresMapping: Map<Long, ArrayList<Courseware>>,
            homeworkMapping: Map<Long, List<Courseware2>>,
            onItemClick: (Courseware, Unit2) -> Unit,
            activity: AccountActivity
        ): SubjectAdapter {
            // Units missing from the mapping, or with an empty list, are dropped. For example, if
            // units 1, 2 and 3 exist and only unit 2 holds coursewares, there is one group, and
            // index 0 maps to unit 2.
            val shownUnits = units.filter { !coursewaresMapping[it.id].isNullOrEmpty() }
            // Published ids are gathered from all entries of homeworkMapping into one set, so the
            // same set marks every group.
            val publishedIds = homeworkMapping.values.flatten().map { it.coursewareId }.toSet()
            return SubjectAdapter(
                shownUnits.map { it.name },
                shownUnits.map { coursewaresMapping[it.id]!! },
                publishedIds,
                { courseware, index -> onItemClick(courseware, shownUnits[index]) },
                activity
            )
        }
    }

    inner class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.courseware_unit_group_title)
        val listView: RecyclerView = itemView.findViewById(R.id.courseware_unit_group_list)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.teacher_courseware_unit_group, parent, false)
        return GroupViewHolder(view)
    }

    override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
        holder.titleView.text = titles[position]
        holder.listView.layoutManager = LinearLayoutManager(activity)
        holder.listView.isNestedScrollingEnabled = false
        val adapter = TeacherCoursewareAdapter(coursewareGroups[position], publishedIds)
        // Reads the tapped item from the nested adapter by index and reports this row's position
        // as the group index.
        adapter.setOnItemClickListener { _, _, index ->
            onItemClick(adapter.getItem(index), position)
        }
        holder.listView.adapter = adapter
    }

    override fun getItemCount(): Int = titles.size
}
