/*
 * Shows a flat list of schoolbooks as one title row per book and reports a tap on a title to the
 * supplied callback. The callback receives the row's index into the given list, not the schoolbook
 * itself.
 */
package com.ll100.leaf.ui.common.courseware

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_english.R
import com.ll100.leaf.model.Textbook as Schoolbook

class SchoolbookAdapter(private val schoolbooks: List<Schoolbook>, val onItemClick: (Int) -> Unit): RecyclerView.Adapter<SchoolbookAdapter.SchoolbookViewHolder>() {
    inner class SchoolbookViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var titleView: TextView = itemView.findViewById(R.id.courseware_schoolbook_list_item_title)
    }

    override fun onBindViewHolder(holder: SchoolbookViewHolder, position: Int) {
        holder.titleView.text = schoolbooks[position].fullname
        // The lambda captures the position passed to this bind, so a tap reports the index the row
        // had when it was last bound.
        holder.titleView.setOnClickListener {
            onItemClick(position)
        }
    }

    override fun getItemCount(): Int {
        return schoolbooks.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SchoolbookViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.courseware_schoolbook_list_item, parent, false)
        return SchoolbookViewHolder(view)
    }
}
