/*
 * Renders one section for each key of a map from group title to textbooks. Each section shows the
 * key as its title and a nested vertical list backed by a TextbookUnitAdapter built from that
 * key's textbooks. Every nested adapter receives the same choseCoursewares list. A click on a
 * nested row passes the matching Textbook to onItemClick, and the divider is hidden under the
 * final section.
 */
package com.ll100.leaf.ui.teacher_homework

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_english.R
import com.ll100.leaf.account.CoursewareKey
import com.ll100.leaf.account.Textbook

class TextbookGroupAdapter(groupedTextbook: Map<String, List<Textbook>>,
                           private val choseCoursewares: ArrayList<CoursewareKey>,
                           val onItemClick: (Textbook) -> Unit) : BaseQuickAdapter<String, BaseViewHolder>(R.layout.teacher_publish_select_unit_group, groupedTextbook.keys.toList()) {
    private val groupedTextbook: Map<String, List<Textbook>>

    init {
        this.groupedTextbook = groupedTextbook
    }

    override fun convert(holder: BaseViewHolder, textbook: String) {
        val title = holder.itemView.findViewById(R.id.teacher_publish_select_unit_group_title) as TextView
        var group = holder.itemView.findViewById(R.id.teacher_publish_select_unit_group_list) as RecyclerView
        // A key missing from the map gives an empty nested list instead of failing.
        val textbooks = groupedTextbook.get(textbook) ?: listOf()
        title.text = textbook
        // A fresh nested adapter and layout manager are created on every bind, so the nested list
        // always reflects this key's textbooks.
        val adapter = TextbookUnitAdapter(textbooks, choseCoursewares)
        group.adapter = adapter
        group.layoutManager = LinearLayoutManager(holder.itemView.context)
        // The position indexes textbooks, the same list the nested adapter was built from.
        adapter.setOnItemClickListener { adapter, view, position -> onItemClick.invoke(textbooks[position]) }
        val divider = holder.itemView.findViewById(R.id.divider_view) as View
        // Keys are unique map keys, so this string comparison matches only the final section.
        if (textbook == data.last()) {
            divider.visibility = View.GONE
        }
    }
}
