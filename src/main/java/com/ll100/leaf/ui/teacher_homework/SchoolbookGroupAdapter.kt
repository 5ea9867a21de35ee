package com.ll100.leaf.ui.teacher_homework

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import c.d.a.c.a.c_2
import c.d.a.c.a.e_2
import com.ll100.bang_english.R
import com.ll100.leaf.ui.common.courseware.SchoolbookSelectAdapter
import com.ll100.leaf.account.Schoolbook

// 教材列表
class SchoolbookGroupAdapter(students: List<Pair<String, List<Schoolbook>>>, private val selectedSchoolbook: Schoolbook?,  private val onSchoolbookSelected: (Schoolbook) -> Unit) :
    c.d.a.c.a.c_2<Pair<String, List<Schoolbook>>, c.d.a.c.a.e_2>(R.layout.item_other_schoolbook, students) {

    fun getSchoolbookListener(): (Schoolbook) -> Unit = onSchoolbookSelected

    /**
     * Each group row builds its own nested list of schoolbooks under the edition title.
     */
    override fun a(holder: e_2, pair: Pair<String, List<Schoolbook>>) {
        holder.itemView.run {
            val editionTextView: TextView = findViewById<TextView>(R.id.edition_name_text)
            editionTextView.text = pair.first

            val recyclerView: RecyclerView = findViewById<RecyclerView>(R.id.other_schoolbook_recycle)
            // A new inner adapter and layout manager are made on every bind, so a recycled row
            // never keeps the previous group's books.
            val schoolTypeStudentsAdapter = SchoolbookSelectAdapter(pair.second, selectedSchoolbook)

            recyclerView.adapter = schoolTypeStudentsAdapter
            recyclerView.layoutManager = LinearLayoutManager(context)
            // The click position is an index into this group's list, and the chosen book goes to
            // the shared callback.
            schoolTypeStudentsAdapter.a(object : c_2.h_2 {
                override fun a(adapter: c_2<*, *>, view: View, position: Int) {
                    onSchoolbookSelected(pair.second[position])
                }
            })
        }
    }



}
