/*
 * Binds each school class to a list row, with the series of the class's schoolbook for the given
 * subject as the heading and the class full name below it.
 */
package com.ll100.leaf.ui.teacher_homework

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_english.R
import com.ll100.leaf.model.SchoolClass
import com.ll100.leaf.model.Subject

class ClazzAdapter(clazzs: List<SchoolClass>,
                   private var subject: Subject) :
  BaseQuickAdapter<SchoolClass, BaseViewHolder>(R.layout.teacher_clazz_item, clazzs) {
  override fun convert(holder: BaseViewHolder, clazz: SchoolClass) {
    val itemView = holder.itemView
    val headTextView = itemView.findViewById<TextView>(R.id.teacher_clazz_item_head)
    // The !! throws when the class has no schoolbook for this subject, so every class given to
    // this adapter must have one.
    val textbook = clazz.findSchoolbook(subject)!!
    headTextView.text = textbook.series
    val subheadTextView = itemView.findViewById<TextView>(R.id.teacher_clazz_item_subhead)
    subheadTextView.text = clazz.fullname
  }
}
