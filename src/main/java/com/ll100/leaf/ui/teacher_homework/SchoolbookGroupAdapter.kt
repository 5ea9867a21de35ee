/*
 * Lists schoolbooks under group headings. Each row binds one pair of a heading and its
 * schoolbooks, and hosts a nested SchoolbookSelectAdapter list whose item clicks go to the
 * constructor's onSchoolbookSelected callback.
 */
package com.ll100.leaf.ui.teacher_homework

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_english.R
import com.ll100.leaf.ui.common.courseware.SchoolbookSelectAdapter
import com.ll100.leaf.account.Schoolbook

// 教材列表
class SchoolbookGroupAdapter(students: List<Pair<String, List<Schoolbook>>>, private val selectedSchoolbook: Schoolbook?,  private val onSchoolbookSelected: (Schoolbook) -> Unit) :
    BaseQuickAdapter<Pair<String, List<Schoolbook>>, BaseViewHolder>(R.layout.item_other_schoolbook, students) {

    /**
     * Returns the same callback that nested item clicks invoke.
     */
    fun getSchoolbookListener(): (Schoolbook) -> Unit = onSchoolbookSelected

    override fun convert(holder: BaseViewHolder, pair: Pair<String, List<Schoolbook>>) {
        holder.itemView.run {
            val editionTextView: TextView = findViewById<TextView>(R.id.edition_name_text)
            editionTextView.text = pair.first

            val recyclerView: RecyclerView = findViewById<RecyclerView>(R.id.other_schoolbook_recycle)
            // A new nested adapter and layout manager are made on each bind, so a recycled row
            // shows its own pair's list with selectedSchoolbook marked.
            val schoolTypeStudentsAdapter = SchoolbookSelectAdapter(pair.second, selectedSchoolbook)

            recyclerView.adapter = schoolTypeStudentsAdapter
            recyclerView.layoutManager = LinearLayoutManager(context)
            schoolTypeStudentsAdapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
                override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                    // position indexes pair.second, the same list the nested adapter was built
                    // from, so the clicked schoolbook is passed on.
                    onSchoolbookSelected(pair.second[position])
                }
            })
        }
    }



}
