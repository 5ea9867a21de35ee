/*
 * Student list with a tick per row. The selection lives in the caller's mutable list, which the
 * adapter edits in place and re-renders after every change.
 */
package com.ll100.leaf.ui.teacher_homework

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.ll100.bang_english.R
import com.ll100.leaf.account.StudentInfo

// 学生选择列表
class StudentSelectAdapter(students: List<StudentInfo>, private val selectedStudents: MutableList<StudentInfo>) :
    com.chad.library.adapter.base.BaseQuickAdapter<StudentInfo, com.chad.library.adapter.base.BaseViewHolder>(R.layout.teacher_select_student_item, students) {

    /**
     * Clears and refills the shared list, so holders of it see the new selection; then redraws
     * every row.
     */
    fun replaceSelected(list: List<StudentInfo>) {
        selectedStudents.clear()
        selectedStudents.addAll(list)
        notifyDataSetChanged()
    }

    fun clearSelected() {
        selectedStudents.clear()
        notifyDataSetChanged()
    }

    /**
     * Returns the live list, not a copy.
     */
    fun selectedStudents(): MutableList<StudentInfo> {
        return this.selectedStudents
    }

    override fun convert(holder: com.chad.library.adapter.base.BaseViewHolder, student: StudentInfo) {
        holder.itemView.run {
            val nameTextView: TextView = findViewById<TextView>(R.id.teacher_publish_courseware_item)
            nameTextView.text = student.name
            val checkedImage: ImageView = findViewById<ImageView>(R.id.teacher_checked_student_item_icon)
            val uncheckedImage: ImageView = findViewById<ImageView>(R.id.teacher_unchecked_student_item_icon)
            // Membership uses StudentInfo equality; INVISIBLE keeps the hidden icon's space so the
            // row does not shift.
            if (selectedStudents.contains(student)) {
                checkedImage.visibility = View.VISIBLE
                uncheckedImage.visibility = View.INVISIBLE
            } else {
                checkedImage.visibility = View.INVISIBLE
                uncheckedImage.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Adds the student when absent and removes it when present, then rebinds rows 0 to data.size
     * so every tick matches the list.
     */
    fun toggleSelection(student: StudentInfo) {
        if (selectedStudents.contains(student)) {
            selectedStudents.remove(student)
        } else {
            selectedStudents.add(student)
        }
        notifyItemRangeChanged(0, data.size)
    }

}
