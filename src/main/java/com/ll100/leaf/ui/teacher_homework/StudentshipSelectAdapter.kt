/*
 * Tick list of StudentRef entries that shows each entry's student name. The selection is the
 * caller's ArrayList, which toggleSelection changes in place before redrawing the list.
 */
package com.ll100.leaf.ui.teacher_homework

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.ll100.bang_english.R
import com.ll100.leaf.account.StudentRef

import java.util.ArrayList

// 学生选择列表
class StudentshipSelectAdapter(studentships: ArrayList<StudentRef>, private val selectedStudentships: ArrayList<StudentRef>) :
    com.chad.library.adapter.base.BaseQuickAdapter<StudentRef, com.chad.library.adapter.base.BaseViewHolder>(R.layout.teacher_select_student_item, studentships) {
    /**
     * Hands back the live selection list, so later toggles stay visible to the caller.
     */
    fun selectedStudentships(): ArrayList<StudentRef> {
        return this.selectedStudentships
    }

    override fun convert(holder: com.chad.library.adapter.base.BaseViewHolder, studentship: StudentRef) {
        holder.itemView.run {
            val nameTextView: TextView = findViewById<TextView>(R.id.teacher_publish_courseware_item)
            nameTextView.text = studentship.student.name
            val checkedImage: ImageView = findViewById<ImageView>(R.id.teacher_checked_student_item_icon)
            val uncheckedImage: ImageView = findViewById<ImageView>(R.id.teacher_unchecked_student_item_icon)
            // Checked state depends on StudentRef equality, not on the nested student.
            if (selectedStudentships.contains(studentship)) {
                checkedImage.visibility = View.VISIBLE
                uncheckedImage.visibility = View.INVISIBLE
            } else {
                checkedImage.visibility = View.INVISIBLE
                uncheckedImage.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Flips membership of the entry, where remove drops one equal entry, and redraws the whole
     * list with notifyDataSetChanged.
     */
    fun toggleSelection(studentship: StudentRef) {
        if (selectedStudentships.contains(studentship)) {
            selectedStudentships.remove(studentship)
        } else {
            selectedStudentships.add(studentship)
        }
        notifyDataSetChanged()
    }
}
