/*
 * Renders one row per subject, and each row holds a nested PublishClazzAdapter listing that
 * subject's teacherships. The selection list, the preselected subject id and both callbacks pass
 * straight through to it. The subject title is muted when it does not match the current or
 * preselected subject, and the last row's divider is hidden.
 */
package com.ll100.leaf.ui.teacher_homework

import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_english.R
import com.ll100.leaf.account.Teachership
import kotlinx.android.synthetic.main.item_subject_teachership_recycle.view.*

class SubjectTeachershipAdapter(teacherships: List<Pair<String, List<Teachership>>>,
                                private val selectedTeacherships: List<TeachershipGroup>,
                                private val selectedSubjectId: Long,
                                private var onClazzSelected: (item: List<TeachershipGroup>, max: Int) -> Unit,
                                private var onStudentSelected: (clazz: Teachership) -> Unit)
    : BaseQuickAdapter<Pair<String, List<Teachership>>, BaseViewHolder>(R.layout.item_subject_teachership_recycle, teacherships) {

    // Reassigned on every convert, so it only refers to the nested adapter of the row bound most
    // recently.
    lateinit var teachershipRecycleAdapter: PublishClazzAdapter

    override fun convert(holder: BaseViewHolder, pair: Pair<String, List<Teachership>>) {
        val itemView = holder.itemView
        val subjectName = pair.first
        val subjectNameTitle = itemView.subject_item_name
        subjectNameTitle.text = subjectName
        val teacherships = pair.second
        //初始化课程班级列表
        val teachershipRecycle = itemView.subject_item_teachership_recycle
        teachershipRecycleAdapter = PublishClazzAdapter(teacherships, selectedTeacherships, selectedSubjectId, onClazzSelected, onStudentSelected)
        teachershipRecycle.adapter = teachershipRecycleAdapter
        teachershipRecycle.layoutManager = LinearLayoutManager(itemView.context)

        //设置预选中班级所属课程的subject_item_name的颜色
        val selectedTeach = selectedTeacherships.firstOrNull()?.teachership?.subjectName
        // -1 means no subject is preselected; then a title is muted only when a selection exists
        // from a differently named subject. Otherwise the row's first teachership subjectId is
        // compared with selectedSubjectId (5 vs 7 gives muted), which requires each subject's list
        // to be non-empty.
        if (selectedSubjectId == -1L) {
            //非预选状态
            if (selectedTeach != null && selectedTeach != subjectName) {
                subjectNameTitle.setTextColor(ContextCompat.getColor(itemView.context, R.color.text_muted_color))
            } else {
                subjectNameTitle.setTextColor(ContextCompat.getColor(itemView.context, R.color.title_primary_color))
            }
        } else {
            //预选状态
            if (teacherships.first().subjectId != selectedSubjectId) {
                subjectNameTitle.setTextColor(ContextCompat.getColor(itemView.context, R.color.text_muted_color))
            } else {
                subjectNameTitle.setTextColor(ContextCompat.getColor(itemView.context, R.color.title_primary_color))
            }
        }

        //设置最后一个item的divider_view隐藏
        val dividerView: View = itemView.findViewById(R.id.divider_view)
        // Uses equality with data.last(), so an earlier pair equal to the last one would also lose
        // its divider.
        if (pair == data.last()) {
            dividerView.visibility = View.GONE
        }
    }
}
