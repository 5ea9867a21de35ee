/*
 * Renders course subjects in a BaseQuickAdapter list using the item_study_subject layout. For each
 * row, convert sets the name and description and loads the poster through Glide.
 */
package com.ll100.leaf.ui.student_study

import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_english.R
import com.ll100.leaf.account.CourseSubject

class StudySubjectAdapter(subjects: List<CourseSubject>)
    : BaseQuickAdapter<CourseSubject, BaseViewHolder>(R.layout.item_study_subject, subjects) {

    override fun convert(holder: BaseViewHolder, subject: CourseSubject) {
        // The views are looked up with findViewById on every bind instead of being cached in the
        // holder.
        holder.itemView.apply {
            findViewById<TextView>(R.id.subject_item_name).text = subject.name
            Glide.with(context)
                    .load(subject.posterUrl)
                    .into(findViewById<ImageView>(R.id.subject_item_cover))
            findViewById<TextView>(R.id.subject_item_description).text = subject.description
        }
    }
}
