/*
 * Shows a non-cancelable confirmation after publishing, with the selected classes and student
 * count, the chosen coursewares numbered in order, and the summed estimated time.
 * showPublishSuccess calls show() first, so onCreate has set the content view before the bound
 * views are touched. The confirm button dismisses the dialog and then runs the caller's
 * closeAction.
 */
package com.ll100.leaf.ui.teacher_homework

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_english.R
import com.ll100.leaf.account.CoursewareKey
import com.ll100.leaf.ui.teacher_homework.ChoseCoursewareAdapter
import kotterknife.bindView

class PublishSuccessDialog(context: Context) : AlertDialog(context) {

    val listView: RecyclerView by bindView(R.id.publish_success_workathon)
    val confirmButton: Button by bindView(R.id.publish_success_confirm_button)
    val studentNumberTextView: TextView by bindView(R.id.teacher_workathon_preview_student_item_number)
    val estimateTimeTextView: TextView by bindView(R.id.teacher_workathon_preview_estimate_time_text)

    fun showPublishSuccess(publishTargets: ArrayList<TeachershipGroup>, choseCoursewares: ArrayList<CoursewareKey >, closeAction: () -> Unit) {
        show()

        updateSelectionSummary(publishTargets)

        confirmButton.setOnClickListener{
            dismiss()
            closeAction()
        }

        val choseCoursewareAdapter = ChoseCoursewareAdapter(choseCoursewares, true)
        listView.adapter = choseCoursewareAdapter
        listView.layoutManager = LinearLayoutManager(context)

        // Each item uses its partition's estimateTime when a partition is set, and otherwise the
        // courseware's. The total is read as seconds: 185 gives "3 分 5 秒".
        val estimateTime =  choseCoursewares.map{(it.partition?.estimateTime ?: it.courseware.estimateTime)}.sum()
        val estimateMinute = estimateTime.div(60)
        val estimateSecond = estimateTime.rem(60)
        estimateTimeTextView.text = "预估时间 ${estimateMinute} 分 ${estimateSecond} 秒"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.publish_success_confirm)
        setCancelable(false)
    }

    // 已选择 1 个班级 共 63 个学生
    private fun updateSelectionSummary(list: ArrayList<TeachershipGroup>) {
        val clazzesCount = list.size
        val usedClazzes = list.filter{ it.studentships.isNotEmpty() }
        val unusedClazzes = list.filter{ it.studentships.isEmpty() }

        // A group with an empty studentships list counts its whole class's studentshipsCount,
        // while a group with picked studentships counts only those. One full class of 40 plus a
        // group with 3 picked students gives 43.
        val totalStudentsCount =  unusedClazzes.map{ it.teachership.clazz }.map{ it.studentshipsCount }.sum() + usedClazzes.sumOf{ it.studentships.size }
        studentNumberTextView.text = "已选择 ${clazzesCount} 个班级 共 ${totalStudentsCount} 个学生"
    }
}
