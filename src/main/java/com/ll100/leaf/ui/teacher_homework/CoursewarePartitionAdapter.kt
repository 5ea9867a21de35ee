/*
 * Shows one row per courseware of a textbook unit, with its title, a published marker and a check
 * mark, and lets the teacher toggle it. The choseCoursewares list is passed in and changed in
 * place, so it is shared with the caller. Each tap updates that list, redraws every row of
 * parentAdapter and then passes the list to onClickChildItem.
 */
package com.ll100.leaf.ui.teacher_homework

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_english.R
import com.ll100.leaf.account.Courseware
import com.ll100.leaf.account.CoursewareKey
import com.ll100.leaf.account.Courseware2 as Homework
import com.ll100.leaf.account.Schoolbook
import com.ll100.leaf.account.Textbook

class CoursewarePartitionAdapter(
  val parentAdapter: TextbookCoursewareAdapter,
  val schoolbook: Schoolbook,
  val textbook: Textbook,
  private val homeworks: List<Homework>,
  coursewares: List<Courseware>,
  val choseCoursewares: ArrayList<CoursewareKey>,
  val onClickChildItem: (choseCoursewares: ArrayList<CoursewareKey>) -> Unit
  ) : BaseQuickAdapter<Courseware, BaseViewHolder>(R.layout.teacher_publish_select_textbook_courseware_partition_item, coursewares) {
  override fun convert(holder: BaseViewHolder, courseware: Courseware) {
    val titleTextView = holder.itemView.findViewById<TextView>(R.id.teacher_publish_select_textbook_courseware_item_title)
    if (courseware.creatorName.isNullOrBlank()) {
      titleTextView.text = courseware.partitionName
    } else {
      titleTextView.text = courseware.partitionName + " - ${courseware.creatorName}"
    }

    // Marks coursewares that already have a homework
    val publishedTextView = holder.itemView.findViewById<TextView>(R.id.teacher_publish_select_textbook_courseware_item_status)
    // Rows are recycled, so the marker is reset first and shown only when some homework has this
    // courseware's id.
    publishedTextView.visibility = View.GONE
    homeworks.forEach {
      if (it.coursewareId == courseware.id) publishedTextView.visibility = View.VISIBLE
    }

    val checkedImageView = holder.itemView.findViewById<ImageView>(R.id.teacher_publish_select_textbook_courseware_item_checked)
    // The check mark here is chosen by Courseware equality, while the click handler below matches
    // by id.
    if (choseCoursewares.map { it.courseware }.contains(courseware)) {
      checkedImageView.setImageResource(R.drawable.select_check)
    } else {
      checkedImageView.setImageResource(R.drawable.select_uncheck)
    }

    holder.itemView.setOnClickListener {
      if (choseCoursewares.map { it.courseware.id }.contains(courseware.id)) {
        choseCoursewares.removeAll { it.courseware.id == courseware.id }

        checkedImageView.setImageResource(R.drawable.select_uncheck)
      } else {
        // Removing by id before adding keeps at most one key per courseware id in the shared list.
        choseCoursewares.removeAll { it.courseware.id == courseware.id }
        choseCoursewares.add(CoursewareKey(courseware, null, schoolbook.id, textbook.id))

        checkedImageView.setImageResource(R.drawable.select_check)
      }
      // Redraws every row of the parent adapter so that its rows are rebound against the changed
      // shared list.
      parentAdapter.notifyItemRangeChanged(0, parentAdapter.data.size)
      // The caller gets the same list instance that this adapter keeps changing, not a copy.
      onClickChildItem(choseCoursewares)
    }
  }
}
