/*
 * Turns a map from grouping title to textbooks into rows. Each row holds a title and a
 * three-column grid filled by TextbookAdapter, and taps in every grid go to the same onClick.
 */
package com.ll100.leaf.ui.teacher_study

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_english.R
import com.ll100.leaf.account.Textbook
import com.ll100.leaf.base.AccountActivity

/**
 * One row per grouping, in the map's order, each holding a grid of that grouping's textbooks.
 */
class GroupedTextbookAdapter(
    textbooks: Map<String, List<Textbook>>,
    private val activity: AccountActivity,
    private val onClick: (Textbook) -> Unit
) : RecyclerView.Adapter<GroupedTextbookAdapter.GroupViewHolder>() {
    /**
     * Converted to a list of pairs once, so positions follow the map's iteration order at
     * construction and later changes to the map are not seen.
     */
    private val groups = textbooks.toList()

    inner class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.courseware_unit_group_title)
        val listView: RecyclerView = itemView.findViewById(R.id.courseware_unit_group_list)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.teacher_courseware_unit_group, parent, false)
        return GroupViewHolder(view)
    }

    override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
        val (grouping, textbooks) = groups[position]
        holder.titleView.text = grouping
        // A new layout manager and adapter are set on every bind, so a recycled row never keeps
        // another group's grid.
        holder.listView.layoutManager = GridLayoutManager(activity, 3)
        // Nested scrolling is off so the inner grid moves with the outer list instead of scrolling
        // on its own.
        holder.listView.isNestedScrollingEnabled = false
        holder.listView.adapter = TextbookAdapter(activity, textbooks, onClick)
    }

    override fun getItemCount(): Int = groups.size
}
