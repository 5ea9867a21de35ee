/*
 * Shows one group's students as a selectable list and reports every change of selection to the
 * hosting GroupMainActivity. The arguments set by newInstance are read in onInitialize, which also
 * builds the adapter. The adapter and group are lateinit, so the click handlers and onConfirm
 * depend on onInitialize having run first. Toggling a student, selecting all, clearing all and
 * confirming all send the adapter's current selection, together with the group, to
 * onStudentsSelected. The edit button opens GroupEditActivity for a result and is hidden when the
 * group id is 0.
 */
package com.ll100.leaf.ui.teacher_homework

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.account.Classroom
import com.ll100.leaf.account.StudentInfo
import com.ll100.leaf.account.Teachership
import kotterknife.bindView
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.intentFor
import java.io.Serializable

@VersionTag(R.layout.fragment_student_workathon_group)
class GroupStudentsFragment : BaseFragment() {
    companion object Factory {
        /**
         * The bundle keys must match the ones onInitialize reads. The teachership may be null, and
         * the list is stored as a Serializable.
         */
        fun newInstance(clazzId: Long, group: Classroom, selectStudents: List<StudentInfo>, teachership: Teachership?): GroupStudentsFragment =
            GroupStudentsFragment().apply {
                arguments = bundleOf("clazzId" to clazzId, "group" to group, "selectedStudents" to selectStudents as Serializable, "selectedTeachership" to teachership)
            }
    }

    lateinit var selectStudentListAdapter: StudentSelectAdapter
    /**
     * Seeded from the arguments and handed to StudentSelectAdapter in setupStudentList; onReset
     * clears it.
     */
    private var selectedStudents = ArrayList<StudentInfo>()
    lateinit var group: Classroom
    private var clazzId = 0L

    val studentsListView by bindView<RecyclerView>(R.id.studentship_list)
    val selectAllStudentsButton by bindView<TextView>(R.id.studentship_total)
    val unselectAllStudentsButton by bindView<TextView>(R.id.studentship_total_cancel)

    val updateGroupButton by bindView<TextView>(R.id.studentship_total_count)

    private fun startGroupEdit() {
        // Passes clazzId and group as extras, using GroupMainActivity's request code so the result
        // can be told apart.
        startActivityForResult(baseActivity().intentFor<GroupEditActivity>("clazzId" to clazzId, "group" to group), GroupMainActivity.groupEditRequestCode)
    }

    /**
     * The index i is a position in the same students list the adapter was built from, so it maps
     * directly to that student.
     */
    private fun toggleStudent(i: Int, it: List<StudentInfo>) {
        val student = it[i]
        selectStudentListAdapter.toggleSelection(student)
        submitSelection()
    }

    private fun selectAllStudents(it: List<StudentInfo>) {
        selectStudentListAdapter.replaceSelected(it)
        submitSelection()
    }

    private fun submitSelection() {
        // This local shadows the field: the selection reported comes from the adapter, not from
        // the argument list. The cast throws ClassCastException if the fragment is hosted by any
        // other activity.
        val selectedStudents = selectStudentListAdapter.selectedStudents()
        (activity as GroupMainActivity).onStudentsSelected(selectedStudents, group)
    }

    private fun unselectAllStudents() {
        selectStudentListAdapter.clearSelected()
        submitSelection()
    }

    override fun onConfirm() {
        // Submits before the base confirm handling, so the host receives the final selection
        // first.
        submitSelection()

        super.onConfirm()
    }

    override fun onReset() {
        super.onReset()

        selectedStudents.clear()
        selectStudentListAdapter.notifyDataSetChanged()
    }

    override fun onInitialize() {
        // Every arguments!! throws if the fragment was created without newInstance's bundle.
        clazzId = arguments!!.getLong("clazzId", 0L)
        group = arguments!!.getSerializable("group") as Classroom
        var selectedTeachership =  arguments!!.getSerializable("selectedTeachership") as? Teachership
        selectedStudents.addAll(arguments!!.getSerializable("selectedStudents") as java.util.ArrayList<StudentInfo>)

        setupStudentList()

        // A group id of 0 hides the edit button; any other id shows it.
        if (group.id == 0L) {
            updateGroupButton.visibility = View.GONE
        } else {
            updateGroupButton.visibility = View.VISIBLE
        }
        updateGroupButton.setOnClickListener { startGroupEdit() }
    }

    fun setupStudentList() {
        // Students keep the group's studentship order, and the click handlers below index into
        // this same list.
        val students = group.studentships.map{ r -> r.student }

        selectStudentListAdapter = StudentSelectAdapter(students, selectedStudents)
        studentsListView.adapter = selectStudentListAdapter
        studentsListView.layoutManager = LinearLayoutManager(baseActivity())
        selectStudentListAdapter.notifyItemRangeChanged(0, students.size)

        selectAllStudentsButton.setOnClickListener { selectAllStudents(students)  }
        unselectAllStudentsButton.setOnClickListener { unselectAllStudents() }

        // The position i is passed straight to toggleStudent.
        selectStudentListAdapter.setOnItemClickListener { _, _, i ->
            toggleStudent(i, students)
        }
    }
}
