/*
 * Counts are recomputed from the shared selection list on every bind. The adapter holds a
 * reference to that list, so the caller must notify it after the selection changes for the counts
 * to update.
 */
package com.ll100.leaf.ui.teacher_homework

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_english.R
import com.ll100.leaf.account.CoursewareKey
import com.ll100.leaf.account.Textbook

/**
 * Textbooks of one group; each row shows how many of the chosen coursewares come from it.
 */
class TextbookUnitAdapter(textbooks: List<Textbook>, private val choseCoursewares: ArrayList<CoursewareKey>) :
    BaseQuickAdapter<Textbook, BaseViewHolder>(R.layout.teacher_publish_textbook_item, textbooks) {

    override fun convert(holder: BaseViewHolder, textbook: Textbook) {
        holder.itemView.findViewById<TextView>(R.id.teacher_publish_textbook_item_name).text = textbook.name
        val countTextView = holder.itemView.findViewById<TextView>(R.id.teacher_publish_textbook_item_count)
        // Counts keys by textbook id, e.g. three chosen keys with this textbook's id show "已选 3".
        val count = choseCoursewares.count { it.textbookId == textbook.id }
        if (count > 0) {
            countTextView.text = "已选 $count"
            countTextView.visibility = View.VISIBLE
        } else {
            // A zero count hides the badge and leaves its old text in place.
            countTextView.visibility = View.GONE
        }
    }
}
