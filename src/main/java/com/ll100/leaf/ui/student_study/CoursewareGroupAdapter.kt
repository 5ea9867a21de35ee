/*
 * Shows courseware grouped by unit as a list of unit sections, each holding its own nested
 * RecyclerView of rows built by CoursewareItemAdapter. Units without a courseware list are
 * filtered out once, at construction. Every bind creates a fresh layout manager and child adapter
 * for that section. A tap on a child row goes up through onClickChildItem together with the unit
 * that owns it. answerSheetMapping is handed to each child adapter so done items can be marked.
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
import com.ll100.leaf.model.PaperAttempt
import com.ll100.leaf.model.Unit2

class CoursewareGroupAdapter(
    private val units: List<Unit2>,
    private val coursewareListHashMap: Map<Long, ArrayList<Courseware>>,
    val onClickChildItem: (courseware:Courseware,unit:Unit2) -> Unit,
    private val answerSheetMapping: MutableMap<Long?, PaperAttempt>,
    private val userBaseActivity: AccountActivity
):
    RecyclerView.Adapter<CoursewareGroupAdapter.GroupViewHolder>() {

    // Only units that have coursewares are shown
    private val visibleUnits: List<Unit2> = units.filter { coursewareListHashMap[it.id] != null }

    inner class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.courseware_unit_group_title)
        val listView: RecyclerView = itemView.findViewById(R.id.courseware_unit_group_list)
    }

    override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
        // Positions index visibleUnits, not units: with units of id 1 and 2 and a map holding only
        // key 1, getItemCount is 1 and position 0 binds unit 1.
        val unit = visibleUnits[position]

        holder.titleView.text = unit.name
        holder.listView.let { recycle ->
            recycle.layoutManager = LinearLayoutManager(this.userBaseActivity)

            // The empty-list fallback is only a guard, since the visibleUnits filter already keeps
            // just the units that have an entry.
            val coursewares = coursewareListHashMap[unit.id] ?: arrayListOf<Courseware>()
           val studyTestCoursewareListAdapter = CoursewareItemAdapter(coursewares, answerSheetMapping)

            recycle.adapter = studyTestCoursewareListAdapter
            studyTestCoursewareListAdapter.setOnItemClickListener { _, _, position ->
                val itemData = studyTestCoursewareListAdapter.getItem(position)
                // The position is local to this unit's child list, and getItem returns a nullable
                // item, so the assertion relies on the tapped position lying inside that list.
                this.onClickChildItem(itemData!!, unit)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): GroupViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.courseware_unit_group, parent, false)
        return GroupViewHolder(view)
    }

    override fun getItemCount(): Int {
        return visibleUnits.size
    }

    companion object CoursewareGroupAdapterFactory {
        fun create(
            units: List<Unit2>,
            onClickChildItem: (courseware: Courseware, unit: Unit2) -> Unit,
            answerSheetMapping: MutableMap<Long?, PaperAttempt>,
            groupedCoursewares: HashMap<Long, ArrayList<Courseware>>,
            userBaseActivity: AccountActivity,
        ): CoursewareGroupAdapter {
            // The grouped map is the fourth argument here, and the call reorders the arguments
            // into the constructor's order without filtering anything itself.
            return CoursewareGroupAdapter(units, groupedCoursewares, onClickChildItem, answerSheetMapping, userBaseActivity)
        }
    }

}
