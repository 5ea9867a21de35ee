/*
 * A RecyclerView adapter with one row per category group: a header with the group name, the summed
 * error-bag count and a group check state, then a nested list of that group's categories. The
 * single selectedIds list is shared by every group, every nested CategoriesSelectListAdapter and
 * every click handler. A tap on a header or on a category changes selectedIds, passes the whole
 * list to onClickChildItem and rebinds that group's row. The rebind is what refreshes both the
 * header image and the category check images.
 */
package com.ll100.leaf.ui.student_errorbag

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView
import com.ll100.bang_english.R
import com.ll100.leaf.model.CategoryGroup
import com.ll100.leaf.model.QuestionCategory

class CategoryGroupsAdapter(private val list: List<CategoryGroup>,
                            val onClickChildItem: (ArrayList<Long>) -> Unit) :
        RecyclerView.Adapter<CategoryGroupsAdapter.CategoryGroupViewHolder>() {

    /**
     * This is the one selection for all groups. onClickChildItem receives this same mutable list
     * rather than a snapshot.
     */
    val selectedIds = ArrayList<Long>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryGroupsAdapter.CategoryGroupViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.errorbag_select_stat_group, parent, false)
        return CategoryGroupViewHolder(view)
    }

    override fun onBindViewHolder(holder: CategoryGroupsAdapter.CategoryGroupViewHolder, position: Int) {
      val group = list[position]
      val groupName = group.group
      val categories = group.categories

      holder.titleView.text = groupName
      // The header count is the sum over the group's categories. For example, categories with 3
      // and 5 error-bag questions show 8.
      val count = categories.sumBy { it.errorbagQuestionsCount }
      holder.countView.text = count.toString()

      val ids = categories.map { it.id }
      // The group counts as checked only when every one of its category ids is selected.
      // containsAll on an empty list is true, so a group with no categories shows checked.
      if (selectedIds.containsAll(ids)) {
        holder.statusView.setImageResource(R.drawable.select_check)
      } else {
        holder.statusView.setImageResource(R.drawable.select_uncheck)
      }

      // Tapping the group header toggles the selection of all its categories
      holder.topLayout.setOnClickListener(object : View.OnClickListener{
        override fun onClick(p0: View?) {
          // The header toggles as a whole. If all ids are selected, they are all removed.
          // Otherwise the missing ones are added: with [2] selected and ids [2, 3], the result is
          // [2, 3].
          if (selectedIds.containsAll(ids)){
            selectedIds.removeAll(ids)
            removeCategories(categories)
          } else {
            // addAll already adds every id not yet selected, so addCategories then finds them all
            // present and adds nothing more.
            selectedIds.addAll(ids.filterNot { selectedIds.contains(it) })
            addCategories(categories)
          }
          onClickChildItem(selectedIds)
          // The row is rebound at the position captured when it was last bound. The rebind
          // rebuilds the nested adapter, so the category check images follow the new selection.
          notifyItemChanged(position, group)
        }
      })

      // Makes the nested list take the full height of all its rows so it sits inside the
      // RecyclerView row without its own scrolling.
      holder.listView.setExpanded(true)

      // A fresh child adapter is built on every bind. It is given the shared selectedIds, so its
      // check images read the current selection.
      val adapter = CategoriesSelectListAdapter(categories, selectedIds)
      holder.listView.adapter = adapter
      holder.listView.setOnItemClickListener(object : AdapterView.OnItemClickListener {
        override fun onItemClick(adapterView: AdapterView<*>, view: View?, position2: Int, l: Long) {
          val adaper2 = adapterView.adapter as CategoriesSelectListAdapter
          // position2 indexes the nested category list and is separate from the outer group
          // position used for the rebind.
          val item = adaper2.getItem(position2)
          val id = item.id
          // A single category toggles. With [4] selected, tapping 4 gives [] and tapping 7 gives
          // [4, 7].
          if (selectedIds.contains(id)) {
            selectedIds.remove(id)
          } else {
            selectedIds.add(id)
          }
          onClickChildItem(selectedIds)
          notifyItemChanged(position, group)
        }
      })
    }

    override fun getItemCount(): Int {
        return list.size
    }

    inner class CategoryGroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView = itemView.findViewById<TextView>(R.id.errorbag_select_stat_group_title)
        val countView = itemView.findViewById<TextView>(R.id.errorbag_select_stat_group_count)
        val statusView = itemView.findViewById<ImageView>(R.id.errorbag_select_stat_group_status)
        val listView = itemView.findViewById<ExpandableHeightListView>(R.id.errorbag_select_stat_group_list)
        val topLayout = itemView.findViewById<RelativeLayout>(R.id.errorbag_select_stat_group_top)
    }

    // Drops every selected id that belongs to one of the given categories
    private fun removeCategories(categories: List<QuestionCategory>) {
        selectedIds.removeAll { id -> categories.any { it.id == id } }
    }
    // Adds the ids of the given categories that are not selected yet
    private fun addCategories(list: List<QuestionCategory>) {
        selectedIds.addAll(list.flatMap { category -> if (selectedIds.contains(category.id)) { listOf<Long>() } else { listOf(category.id) } })
    }

}
