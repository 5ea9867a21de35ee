/*
 * Shows one row per textbook with its total error count and a check icon, above an always-expanded
 * nested list of that textbook's coursewares. Selection lives in two id lists: courseware ids,
 * which every nested CoursewaresSelectListAdapter shares, and textbook ids, which only drive the
 * row icon. Tapping a courseware toggles its id and then re-derives whether the textbook is fully
 * selected. Tapping the row header selects or clears all of that textbook's coursewares. Either
 * tap reports the shared courseware id list to onClickChildItem and rebinds the row.
 */
package com.ll100.leaf.ui.student_errorbag

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView
import com.ll100.bang_english.R
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.CoursewarePackage

class TextbookSelectAdapter(
    private val onClickChildItem: (ArrayList<Long>) -> Unit,
    private val textbooks: List<CoursewarePackage>
) :
    RecyclerView.Adapter<TextbookSelectAdapter.TextbookSelectViewHolder>() {

    /**
     * Shared with every CoursewaresSelectListAdapter and passed to onClickChildItem as this same
     * list, so changes here show up in both places.
     */
    private val selectedCoursewareIds = ArrayList<Long>()
    /**
     * Holds ids of textbooks whose coursewares are all selected; it is read only to pick the row's
     * check icon.
     */
    private val selectedTextbookIds = ArrayList<Long>()

    override fun getItemCount(): Int {
        return textbooks.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TextbookSelectViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.errorbag_select_stat_group, parent, false)
        return TextbookSelectViewHolder(v)
    }


    inner class TextbookSelectViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.errorbag_select_stat_group_title)
        val countView: TextView = itemView.findViewById(R.id.errorbag_select_stat_group_count)
        val statusView: ImageView = itemView.findViewById(R.id.errorbag_select_stat_group_status)
        val listView: ExpandableHeightListView =
            itemView.findViewById(R.id.errorbag_select_stat_group_list)
        val topView: RelativeLayout = itemView.findViewById(R.id.errorbag_select_stat_group_top)
    }

    /**
     * Returns true for an empty list, since all on no elements holds.
     */
    private fun List<Courseware2>.isAllSelected(): Boolean {
        return this.all { selectedCoursewareIds.contains(it.id) }
    }

    private fun MutableList<Long>.removeCoursewareIds(list: List<Courseware2>) {
        // Kotlin's predicate form of removeAll drops every occurrence of each matching id, not
        // just the first one.
        this.removeAll(ContainsIdPredicate(list))
    }

    /**
     * Ids already present are skipped, so selecting a textbook whose coursewares are partly chosen
     * adds no duplicates of those.
     */
    private fun MutableList<Long>.addCoursewareIds(list: List<Courseware2>) {
        this.addAll(list
            .filter { this.contains(it.id).not() }
            .map { it.id })
    }

    override fun onBindViewHolder(holder: TextbookSelectViewHolder, position: Int) {
        val item = textbooks[position]
        val textbookId = item.id
        val textbookName = item.name
        val coursewares = item.coursewares
        holder.titleView.text = textbookName
        // Sums errorbagQuestionsCount over the coursewares, so counts 3 and 5 show "8".
        holder.countView.text = coursewares.sumBy { it.errorbagQuestionsCount }.toString()
        if (selectedTextbookIds.contains(textbookId)) {
            holder.statusView.setImageResource(R.drawable.select_check)
        } else {
            holder.statusView.setImageResource(R.drawable.select_uncheck)
        }
        holder.listView.isExpanded = true
        // A recycled holder keeps its nested adapter and only its data is swapped, so the shared
        // selection list stays the same object either way.
        if (holder.listView.adapter == null) {
            holder.listView.adapter = CoursewaresSelectListAdapter(
                coursewares,
                selectedCoursewareIds
            )
        } else {
            (holder.listView.adapter as CoursewaresSelectListAdapter).setDataList(coursewares)
        }
        // The listener is reset on every bind, so the closure captures this row's coursewares, id
        // and position and not those of an earlier row that used the holder.
        holder.listView.setOnItemClickListener { parent, _, itemPosition, _ ->
            val adapter = parent.adapter as CoursewaresSelectListAdapter
            val unitModuleId = adapter.getItem(itemPosition).id
            if (selectedCoursewareIds.contains(unitModuleId)) {
                selectedCoursewareIds.remove(unitModuleId)
            } else {
                selectedCoursewareIds.add(unitModuleId)
            }

            // The textbook mark is re-derived after each toggle, so deselecting one courseware of
            // a fully selected textbook clears the mark.
            if (coursewares.isAllSelected()) {
                selectedTextbookIds.add(textbookId)
            } else {
                selectedTextbookIds.remove(textbookId)
            }
            onClickChildItem(selectedCoursewareIds)
            // Rebinding the row repaints the icon and re-feeds the nested list through
            // setDataList.
            notifyItemChanged(position, item)
        }
        holder.topView.setOnClickListener {
            if (selectedTextbookIds.contains(textbookId)) {
                selectedTextbookIds.remove(textbookId)
                selectedCoursewareIds.removeCoursewareIds(coursewares)
            } else {
                selectedTextbookIds.add(textbookId)
                selectedCoursewareIds.addCoursewareIds(coursewares)
            }
            onClickChildItem(selectedCoursewareIds)
            notifyItemChanged(position, item)
        }
    }
}
