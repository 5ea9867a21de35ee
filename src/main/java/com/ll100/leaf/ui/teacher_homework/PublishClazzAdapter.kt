/*
 * Binds one row per Teachership in a list for choosing which classes a piece of homework is
 * published to. Each bind rebuilds selectedTargets from publishTargets, enables or greys out the
 * row by subject, then shows a checked or unchecked icon and a "selected / total" student count.
 * Tapping the class area adds or removes that teachership in selectedTargets and hands the list
 * and the row index to onClazzSelected. Tapping the student area passes the teachership to
 * onStudentSelected.
 */
package com.ll100.leaf.ui.teacher_homework

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_english.R
import com.ll100.leaf.account.Teachership

class PublishClazzAdapter (val teacherships: List<Teachership>, private val publishTargets: List<TeachershipGroup>, private val subjectId: Long, val onClazzSelected: (teacherships: List<TeachershipGroup>, clazzIndex: Int) -> Unit, val onStudentSelected: (clazzIndex: Teachership) -> Unit) :
        BaseQuickAdapter<Teachership, BaseViewHolder>(R.layout.item_subject_teachership_item_recycle, teacherships) {
    /**
     * Working copy of the chosen targets, refilled from publishTargets at the start of every
     * convert; the class-area click handler changes it and passes it on.
     */
    val selectedTargets = arrayListOf<TeachershipGroup>()

    override fun convert(holder: BaseViewHolder, teachership: Teachership) {
        val view = holder.itemView

        val clazzNameText = view.findViewById<TextView>(R.id.clazz_name)
        clazzNameText.text = teachership.clazz.fullname

        // Must run before setRowStateFor, which reads the first entry to decide which subject is
        // still allowed.
        selectedTargets.clear()
        selectedTargets.addAll(publishTargets)

        val clazzSelectedSection = view.findViewById<RelativeLayout>(R.id.clazz_selected_section)
        val checkAllSelectedIcon =  view.findViewById<ImageView>(R.id.teacher_checked_student_item_icon)
        val unSelectedIcon =  view.findViewById<ImageView>(R.id.teacher_unchecked_student_item_icon)
        val selectedCountText =  view.findViewById<TextView>(R.id.selected_count_text)
        val studentSelectedSection = view.findViewById<LinearLayout>(R.id.student_select_section)
        setRowStateFor(teachership, clazzSelectedSection, studentSelectedSection, clazzNameText, view, selectedCountText)

        // This snapshot is taken at bind time, and the click handler below tests membership
        // against it rather than against the current selectedTargets.
        val selectedTeacherships = selectedTargets.map { it.teachership }
        if (selectedTeacherships.contains(teachership)) {
            checkAllSelectedIcon.visibility = View.VISIBLE
            unSelectedIcon.visibility = View.INVISIBLE
            val teachershipStudent = selectedTargets.find { target -> target.teachership == teachership }!!
            // A group holding 3 studentships in a class of 30 shows "3 / 30"; a null or empty
            // studentships list counts as the whole class, so it shows "30 / 30".
            selectedCountText.text = if (!teachershipStudent!!.studentships.isNullOrEmpty()) {
                "${teachershipStudent.studentships.size} / ${teachership.clazz.studentshipsCount}"
            } else {
                "${teachership.clazz.studentshipsCount} / ${teachership.clazz.studentshipsCount}"
            }
        } else {
            unSelectedIcon.visibility = View.VISIBLE
            checkAllSelectedIcon.visibility = View.INVISIBLE
            selectedCountText.text = "0 / ${teachership.clazz.studentshipsCount}"
        }

        clazzSelectedSection.setOnClickListener {
            if (selectedTeacherships.contains(teachership)) {
                // Matches by teachership id rather than equality, so every group for the same
                // teachership is removed.
                selectedTargets.removeAll { it.teachership.id == teachership.id }
            } else {
                // Starts with an empty student list, which the count text above shows as the whole
                // class being picked.
                selectedTargets.add(TeachershipGroup(teachership, arrayListOf(), null))
            }
            // The index is looked up in the constructor list teacherships, not taken from the
            // holder position.
            onClazzSelected(selectedTargets, teacherships.indexOf(teachership))
        }

        studentSelectedSection.setOnClickListener {
            onStudentSelected(teachership)
        }

        val divider = view.findViewById<View>(R.id.divider_view)
        // Only the row equal to the adapter's last data item hides its divider.
        if (teachership == data.last()){
            divider.visibility = View.GONE
        }
    }

    /**
     * Applies one of two rules, chosen by subjectId, to decide whether the row can be selected.
     */
    private fun setRowStateFor(
            teachership: Teachership,
            clazzSelectedSection: RelativeLayout,
            studentSelectedSection: LinearLayout,
            clazzNameText: TextView,
            view: View,
            selectedCountText: TextView
    ) {
        // With -1 there is no fixed subject, so the first selected target's subject name decides.
        // If the first pick is a math class, rows for other subjects grey out. With nothing
        // selected, every row stays enabled.
        if (subjectId == -1L) {
            val thisSubjectName =
                    selectedTargets.firstOrNull()?.teachership?.subjectName
            if (thisSubjectName != null && thisSubjectName != teachership.subjectName) {
                setRowDisabled(clazzSelectedSection, studentSelectedSection, clazzNameText, view, selectedCountText)
            } else {
                setRowEnabled(clazzSelectedSection, studentSelectedSection, clazzNameText, view, selectedCountText)
            }
        } else {
            // With a fixed subject, rows whose subjectId differs are always disabled, whatever has
            // been selected.
            if (teachership.subjectId != subjectId) {
                setRowDisabled(clazzSelectedSection, studentSelectedSection, clazzNameText, view, selectedCountText)
            } else {
                setRowEnabled(clazzSelectedSection, studentSelectedSection, clazzNameText, view, selectedCountText)
            }
        }
    }

    /**
     * Disabling both sections blocks their click listeners. The text colours signal the state.
     */
    private fun setRowEnabled(
            clazzSelectedSection: RelativeLayout,
            studentSelectedSection: LinearLayout,
            clazzNameText: TextView,
            view: View,
            selectedCountText: TextView
    ) {
        clazzSelectedSection.isEnabled = true
        studentSelectedSection.isEnabled = true
        clazzNameText.setTextColor(
                ContextCompat.getColor(view.context, R.color.text_body_color)
        )
        selectedCountText.setTextColor(
                ContextCompat.getColor(view.context, R.color.text_secondary_color)
        )
    }

    private fun setRowDisabled(
            clazzSelectedSection: RelativeLayout,
            studentSelectedSection: LinearLayout,
            clazzNameText: TextView,
            view: View,
            selectedCountText: TextView
    ) {
        clazzSelectedSection.isEnabled = false
        studentSelectedSection.isEnabled = false
        clazzNameText.setTextColor(
                ContextCompat.getColor(view.context, R.color.text_muted_color)
        )
        selectedCountText.setTextColor(
                ContextCompat.getColor(view.context, R.color.text_muted_color)
        )
    }
}
