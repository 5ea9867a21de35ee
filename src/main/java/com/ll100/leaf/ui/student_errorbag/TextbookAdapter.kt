/*
 * Shows each CoursewarePackage as a titled section that contains its own vertical list of
 * coursewares drawn by CoursewareAdapter. Tapping a courseware row passes that Courseware2 to the
 * onClickChildItem callback, so the caller decides what happens next.
 */
package com.ll100.leaf.ui.student_errorbag

import android.content.Context
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_english.R
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.CoursewarePackage

class TextbookAdapter(private val onClickChildItem: (Courseware2) -> Unit, textbooks: List<CoursewarePackage>, private val context: Context) : BaseQuickAdapter<CoursewarePackage, BaseViewHolder>(R.layout.errorbag_recycle_item, textbooks) {
    override fun convert(holder: BaseViewHolder, textbook: CoursewarePackage) {
        val recyclerView = holder.itemView.findViewById<RecyclerView>(R.id.errorbag_stat_group_list)
        val titleTextView = holder.itemView.findViewById<TextView>(R.id.errorbag_stat_group_title)
        titleTextView.text = textbook.name
        recyclerView.layoutManager = LinearLayoutManager(context)
        val coursewares = textbook.coursewares
        val adapter = CoursewareAdapter(coursewares)
        recyclerView.adapter = adapter
        // The position indexes the same coursewares list given to CoursewareAdapter, so the two
        // stay aligned only while that list is not changed after binding.
        adapter.setOnItemClickListener { _, _, position ->
            onClickChildItem(coursewares[position])
        }
    }
}
