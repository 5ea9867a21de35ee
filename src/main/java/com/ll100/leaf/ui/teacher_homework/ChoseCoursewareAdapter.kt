/*
 * Binds each chosen CoursewareKey to a row showing "(textbook name)courseware name", an optional
 * 1-based sequence number, and a secondary line taken from the partition name or the courseware's
 * partitionName, which is hidden when both are null.
 */
package com.ll100.leaf.ui.teacher_homework

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_english.R
import com.ll100.leaf.account.CoursewareKey
import kotlinx.android.synthetic.main.teacher_publsih_courseware_item.view.*

class ChoseCoursewareAdapter(
    private var choseCoursewares: List<CoursewareKey>,
    private var showSequence: Boolean = false
) : BaseQuickAdapter<CoursewareKey, BaseViewHolder>(R.layout.teacher_publsih_courseware_item, choseCoursewares) {

    override fun convert(holder: BaseViewHolder, choseCourseware: CoursewareKey) {
        holder.itemView.apply {
            if (showSequence) {
                val sequence = teacher_publish_courseware_item_sequence
                sequence.visibility = View.VISIBLE
                // The number is the position of the first entry with the same uniqId, so keys
                // sharing an id both show the earlier number, and a key not in the list gets -1,
                // shown as "0.".
                val index = choseCoursewares.indexOfFirst{ it.uniqId() == choseCourseware.uniqId() }
                sequence.text = "${(index + 1)}."
            }
            val title = teacher_publish_courseware_item_title
            title.text = "(${choseCourseware.courseware.textbookName})${choseCourseware.courseware.name}"
            val secondaryTextView = teacher_publish_courseware_item_secondary
            // Visibility is set back to VISIBLE before choosing the text, because a reused row may
            // have been set to GONE; a selected partition's name takes precedence over
            // courseware.partitionName.
            secondaryTextView.visibility = View.VISIBLE
            choseCourseware.partition?.let {
                secondaryTextView.text = it.name
            } ?: run {
                choseCourseware.courseware.partitionName?.let {
                    secondaryTextView.text = it
                } ?: run {
                    secondaryTextView.visibility = View.GONE
                }
            }

        }
    }
}
