/*
 * BaseQuickAdapter calls convert for each row, and each bind re-reads the published state from
 * homeworks and the checkmark from the activity's live selection. Coursewares are matched by id
 * everywhere, never by object equality. A tap changes the shared list in place, redraws the row
 * and reports the same list through onSelected.
 */
package com.ll100.leaf.ui.teacher_homework

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_english.R
import com.ll100.leaf.account.Courseware
import com.ll100.leaf.account.Courseware2
import com.ll100.leaf.account.CoursewareKey
import com.ll100.leaf.account.Schoolbook
import com.ll100.leaf.account.Textbook

/**
 * Flat list of coursewares to pick for publishing: a tap adds or removes the courseware in the
 * activity's selection and hands the selection to onSelected; coursewares already published to
 * the class are marked.
 */
class PublishUnitAdapter(
    private val schoolbook: Schoolbook,
    private val textbook: Textbook,
    coursewares: List<Courseware>,
    private val homeworks: List<Courseware2>,
    private val activity: PublishTextbookContainerActivity,
    private val onSelected: (ArrayList<CoursewareKey>) -> Unit
) : BaseQuickAdapter<Courseware, BaseViewHolder>(R.layout.teacher_publish_select_textbook_courseware_partition_item, coursewares) {

    override fun convert(holder: BaseViewHolder, courseware: Courseware) {
        val titleTextView = holder.itemView.findViewById<TextView>(R.id.teacher_publish_select_textbook_courseware_item_title)
        // A null or blank creator shows the name alone. Otherwise the row reads "name - creator".
        titleTextView.text = if (courseware.creatorName.isNullOrBlank()) courseware.name else "${courseware.name} - ${courseware.creatorName}"

        val publishedTextView = holder.itemView.findViewById<TextView>(R.id.teacher_publish_select_textbook_courseware_item_status)
        // Marked as published when any homework's coursewareId equals this courseware's id.
        publishedTextView.visibility = if (homeworks.any { it.coursewareId == courseware.id }) View.VISIBLE else View.GONE

        val checkedImageView = holder.itemView.findViewById<ImageView>(R.id.teacher_publish_select_textbook_courseware_item_checked)
        // This is the activity's own list, not a copy, so changes here are seen by every other
        // list and by the returned result.
        val choseCoursewares = activity.choseCoursewares
        checkedImageView.setImageResource(if (choseCoursewares.any { it.courseware.id == courseware.id }) R.drawable.select_check else R.drawable.select_uncheck)

        holder.itemView.setOnClickListener {
            // The checked state is read again at tap time rather than captured at bind, because
            // other lists may have changed the selection since.
            if (choseCoursewares.any { it.courseware.id == courseware.id }) {
                // removeAll drops every key with this id, even duplicates.
                choseCoursewares.removeAll { it.courseware.id == courseware.id }
            } else {
                // The new key carries this adapter's schoolbook and textbook ids, which
                // TextbookUnitAdapter counts selections by.
                choseCoursewares.add(CoursewareKey(courseware, null, schoolbook.id, textbook.id))
            }
            // Redraws only this row so its checkmark flips.
            notifyItemChanged(holder.adapterPosition)
            // Passes the live list itself. updateChoseCoursewares recognises it by identity and
            // skips refilling.
            onSelected(choseCoursewares)
        }
    }
}
