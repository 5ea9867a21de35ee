/*
 * Shows one group per edition, each a title over a nested list of that edition's textbooks. The
 * textbooks are grouped by edition id once, at construction. Each bind looks up its edition's
 * books and builds a SchoolbookEditionAdapter that marks the selected textbook. A tap on any book
 * is passed to onItemClick with that Textbook.
 */
package com.ll100.leaf.ui.common.courseware

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ll100.bang_english.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.Edition
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.teacher_homework.LastItemHidingDividerDecoration

class SchoolbookGroupAdapter(
        private val editions: List<Edition>,
        schoolbooks: List<Textbook>,
        val onItemClick: (Textbook) -> Unit,
        private val selectedSchoolbook: Textbook,
        private val userBaseActivity: AccountActivity
) : RecyclerView.Adapter<SchoolbookGroupAdapter.GroupViewHolder>() {

    /**
     * This map is built once from the constructor list, so later changes to that list are not seen
     * here. A textbook whose edition id matches no entry in editions is never shown.
     */
    private val schoolbooksByEdition = schoolbooks.groupBy { it.edition.id }

    override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
        val edition = editions[position]
        val groupTitle = edition.name
        // Null when no textbook belongs to this edition.
        val bookList = schoolbooksByEdition[edition.id]

        holder.groupTitle.text = groupTitle
        // An edition with no textbooks shows its title over an empty list, so a recycled holder
        // keeps no other edition's books.
        holder.groupList.adapter = null
        if (bookList != null) {
            val schoolbookEditionAdapter = SchoolbookEditionAdapter(bookList, selectedSchoolbook)
            holder.groupList.run {
                layoutManager = LinearLayoutManager(userBaseActivity)
                addItemDecoration(LastItemHidingDividerDecoration(userBaseActivity, 1))
                adapter = schoolbookEditionAdapter
            }

            // The position counts rows of the nested list, so the textbook is read from the inner
            // adapter, not from editions.
            schoolbookEditionAdapter.setOnItemClickListener(BaseQuickAdapter.OnItemClickListener { _, _, position -> onItemClick(schoolbookEditionAdapter.getItem(position)!!) })
        }
    }

    override fun getItemCount(): Int {
        return editions.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_schoolbook_edition, parent, false)

        return GroupViewHolder(itemView)
    }

    /**
     * Holds the title view and the nested list view, looked up once when the row is inflated
     * rather than on every bind.
     */
    inner class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val groupTitle: TextView = itemView.findViewById(R.id.courseware_unit_group_title)
        val groupList: RecyclerView = itemView.findViewById(R.id.courseware_unit_group_list)
    }
}
