/*
 * A BaseQuickAdapter with one item per category group, each showing the group title above its own
 * nested RecyclerView of categories. A tap on a category in any group is passed to
 * onClickChildItem with that QuestionCategory. The group adapter itself keeps no selection state.
 */
package com.ll100.leaf.ui.student_errorbag

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_english.R
import com.ll100.leaf.model.CategoryGroup
import com.ll100.leaf.model.QuestionCategory

class QuestionCategoryGroupAdapter(questionCategoryGroups: ArrayList<CategoryGroup>,
                                    private val onClickChildItem: (questionCategory: QuestionCategory) -> Unit,
                                    private val context: Context) :
    BaseQuickAdapter<CategoryGroup, BaseViewHolder>(R.layout.errorbag_recycle_item, questionCategoryGroups) {

    /**
     * Every bind creates a new layout manager, a new QuestionCategoryAdapter and a new click
     * listener for the group's nested list, replacing whatever the recycled view held before.
     */
    override fun convert(holder: BaseViewHolder, categoryGroup: CategoryGroup) {
        val recyclerView = holder.itemView.findViewById<RecyclerView>(R.id.errorbag_stat_group_list)
        val titleView = holder.itemView.findViewById<TextView>(R.id.errorbag_stat_group_title)
        titleView.text = categoryGroup.group

        val linearLayoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = linearLayoutManager
        val questionCategories = categoryGroup.categories
        val questionCategoryAdapter = QuestionCategoryAdapter(questionCategories)
        recyclerView.adapter = questionCategoryAdapter

        questionCategoryAdapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, i: Int) {
                // i is the tapped index in the nested adapter. That adapter was built from
                // questionCategories, so the index selects the same category that was shown.
                onClickChildItem(questionCategories[i])
            }
        })
    }
}
