/*
 * Fills each textbook unit row with the unit's name and a nested vertical list of that unit's
 * coursewares, grouped by unitTextId. Coursewares are looked up in coursewareMapping by unit id.
 * The schoolbook, textbook, homeworks, activity and child click callback are handed unchanged to
 * the nested TextbookCoursewareAdapter.
 */
package com.ll100.leaf.ui.teacher_homework

import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ll100.bang_english.R
import com.ll100.leaf.account.Courseware
import com.ll100.leaf.account.Courseware2 as Homework
import com.ll100.leaf.account.CoursewareKey
import com.ll100.leaf.account.Schoolbook
import com.ll100.leaf.account.Textbook
import com.ll100.leaf.account.Unit2 as TextbookUnit

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class TeacherPublishCoursewareAdapter(
      units: List<TextbookUnit>,
      private val schoolbook: Schoolbook,
      private val textbook: Textbook,
      private val coursewareMapping: Map<Long, List<Courseware>>,
      private val homeworks: List<Homework>,
      choseCoursewares: ArrayList<CoursewareKey>,
      private val userBaseActivity: PublishTextbookContainerActivity,
      private val onClickChildItem: (ArrayList<CoursewareKey>) -> Unit
      ) : BaseQuickAdapter<TextbookUnit, BaseViewHolder>(R.layout.teacher_publish_select_textbook_courseware_container, units) {
    /**
     * This runs on every bind, and a fresh layout manager and adapter are set each time, so a
     * recycled row never keeps the previous unit's list.
     */
    override fun convert(holder: BaseViewHolder, unit: TextbookUnit) {
        val title = holder.itemView.findViewById<TextView>(R.id.teacher_publish_select_textbook_courseware_container_title)
        title.text = unit.name
        val recyclerView = holder.itemView.findViewById<RecyclerView>(R.id.teacher_publish_select_textbook_courseware_container_list)
        recyclerView.layoutManager = LinearLayoutManager(holder.itemView.context)
        // A unit id missing from the mapping yields an empty list, so the nested list shows no
        // items.
        val coursewares = coursewareMapping[unit.id] ?: mutableListOf()
        // Group the unit's coursewares by the text they belong to
        val courseware = coursewares
                .groupBy { it.unitTextId }

        // toList turns the grouping into (unitTextId, coursewares) pairs in the order each text id
        // first appears; for example, text ids 5, 5, 7 give [(5, [a, b]), (7, [c])].
        recyclerView.adapter = TextbookCoursewareAdapter(schoolbook, textbook, courseware.toList(), homeworks, userBaseActivity, onClickChildItem)
    }
}
