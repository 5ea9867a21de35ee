/*
 * Renders one row per subject, each holding a horizontal nested list of that subject's schoolbook
 * progress entries. Every bind filters the full statistics list by subject id, builds a fresh
 * SchoolbookAdapter and layout manager for the inner RecyclerView, and supplies an empty
 * placeholder when the subject has no entries.
 */
package com.ll100.leaf.ui.student_errorbag

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_english.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.Subject
import com.ll100.leaf.model.SubjectProgress

class SubjectAdapter(subjects: List<Subject>, private val userBaseActivity: AccountActivity, private val statistics: List<SubjectProgress>) : BaseQuickAdapter<Subject, BaseViewHolder>(R.layout.item_student_errorbag_subject, subjects) {

    override fun convert(holder: BaseViewHolder, subject: Subject) {
        val view = holder.itemView
        val subjectNameTextView = view.findViewById<TextView>(R.id.subject_name_text)
        subjectNameTextView.text = subject.name

        // A linear scan of all statistics on every bind; a subject whose id matches no entry gets
        // an empty list.
        val recommendTextbookList = this.statistics.filter { it.subjectId == subject.id }
        val recyclerView = view.findViewById<RecyclerView>(R.id.study_unit_recommend_grid)
        val errorbagSchoolbookAdapter = SchoolbookAdapter(recommendTextbookList, this.userBaseActivity, subject)
        if (recommendTextbookList.isEmpty()) {
            // Inflated against the RecyclerView's parent only to obtain layout params (attach is
            // false); the adapter displays it in place of the missing items.
            errorbagSchoolbookAdapter.emptyView = this.userBaseActivity.layoutInflater.inflate(R.layout.empty_view_errorbag_statatics, (recyclerView.parent) as ViewGroup, false)
        }
        recyclerView.adapter = errorbagSchoolbookAdapter
        val layoutManager = LinearLayoutManager(userBaseActivity)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        recyclerView.layoutManager = layoutManager
    }
}
