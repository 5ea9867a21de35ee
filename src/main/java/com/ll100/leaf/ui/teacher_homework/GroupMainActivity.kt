/*
 * Lets a teacher narrow a homework to some students of one class. It loads the class's students
 * and groups together and shows a whole-class tab plus one tab per group. The current pick is kept
 * as a set of student ids, which onStudentsSelected replaces wholesale. On 确定 the ids are mapped
 * back to the class's studentships and returned with the teachership and group. A successful edit
 * from GroupEditActivity, whether started here or from a group tab, reloads everything.
 */
package com.ll100.leaf.ui.teacher_homework

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import app.annotation.VersionTag
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_english.R
import com.ll100.leaf.account.Classroom
import com.ll100.leaf.account.StudentInfo
import com.ll100.leaf.account.StudentRef
import com.ll100.leaf.account.Teachership
import com.ll100.leaf.api.request.ClazzStudentshipsRequest
import com.ll100.leaf.api.request.TeacherClazzGroupsRequest
import com.ll100.leaf.base.AccountActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import kotterknife.bindView
import org.jetbrains.anko.intentFor

/**
 * Picks the students of one class (extras "teachership" and the already picked "studentships")
 * that a homework goes to: a tab with all students plus one per student group, the picks of the
 * tab shown last being the ones kept. Returns RESULT_OK with "teachership", "studentships" and the
 * chosen "group" (none for the all-students tab).
 */
@VersionTag(R.layout.activity_group_main)
class GroupMainActivity : AccountActivity() {
    companion object {
        /**
         * Matched on its low 16 bits in onActivityResult, so results of edits started from
         * fragments are caught too.
         */
        const val groupEditRequestCode = 201
    }

    lateinit var teachership: Teachership
    /**
     * The class list that the final result is filtered from; it comes from the latest load.
     */
    private var allStudentships: List<StudentRef> = ArrayList()
    /**
     * Holds student ids, not studentship ids. The intent's picks and the tabs' picks are both
     * compared by student.id.
     */
    private var selectedStudentIds: Set<Long> = HashSet()
    /**
     * The tab that last reported picks. It stays null until a tab reports, and then no group is
     * returned.
     */
    private var selectedGroup: Classroom? = null

    val tabLayout: TabLayout by bindView(R.id.group_main_tab_layout)
    val viewPager: ViewPager by bindView(R.id.group_main_view_pager)
    val newGroupTextView: TextView by bindView(R.id.group_main_new_group)

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)
        teachership = intent.getSerializableExtra("teachership") as Teachership
        @Suppress("UNCHECKED_CAST")
        val picked = intent.getSerializableExtra("studentships") as? List<StudentRef> ?: ArrayList()
        // Only ids are kept, so the picks survive reloads that bring new objects.
        selectedStudentIds = picked.map { it.student.id }.toSet()
        setToolbarTitle(teachership.clazz.fullname)
        setMenuAction("确定", View.OnClickListener { finishWithSelection() })
        newGroupTextView.setOnClickListener {
            startActivityForResult(intentFor<GroupEditActivity>("clazzId" to teachership.clazz.id), groupEditRequestCode)
        }
        tabLayout.setupWithViewPager(viewPager)
        loadGroups()
    }

    private fun loadGroups() {
        showProgress("正在加载数据...")
        val studentshipsRequest = ClazzStudentshipsRequest()
        studentshipsRequest.initEndpoint()
        studentshipsRequest.setClazzId(teachership.clazz.id)
        val groupsRequest = TeacherClazzGroupsRequest()
        groupsRequest.initEndpoint()
        groupsRequest.setClazzId(teachership.clazz.id)
        // Both requests must succeed before anything renders. If either fails, showError runs and
        // the tabs stay as they were.
        Observable.zip(request(studentshipsRequest), request(groupsRequest), BiFunction<ArrayList<StudentRef>, ArrayList<Classroom>, Pair<ArrayList<StudentRef>, ArrayList<Classroom>>> { studentships, groups ->
            Pair(studentships, groups)
        })
            .observeOn(AndroidSchedulers.mainThread())
            .doOnTerminate { dismissDialog() }
            .subscribe({ (studentships, groups) -> render(studentships, groups) }, { showError(it) })
    }

    private fun render(studentships: ArrayList<StudentRef>, groups: List<Classroom>) {
        allStudentships = studentships
        // The whole class is a group with id 0, which cannot be edited.
        val wholeClazz = Classroom()
        wholeClazz.name = "全部学生"
        wholeClazz.studentships = studentships
        // The whole-class tab comes first, then the groups in the order returned.
        val tabs = listOf(wholeClazz) + groups
        viewPager.adapter = object : FragmentStatePagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                val group = tabs[position]
                // The picks are handed over as the group's own student objects, which the list
                // compares by identity.
                val selected = group.studentships.map { it.student }.filter { selectedStudentIds.contains(it.id) }
                return GroupStudentsFragment.newInstance(teachership.clazz.id, group, ArrayList(selected), teachership)
            }

            override fun getCount(): Int = tabs.size

            override fun getPageTitle(position: Int): CharSequence = tabs[position].name
        }
    }

    fun onStudentsSelected(students: MutableList<StudentInfo>, group: Classroom) {
        // Replaces rather than merges, so picking in one tab discards the picks made in other
        // tabs.
        selectedStudentIds = students.map { it.id }.toSet()
        selectedGroup = group
    }

    private fun finishWithSelection() {
        // Keeps the studentships whose student is in the set, in class-list order. Ids not in the
        // loaded list drop out.
        val studentships = ArrayList(allStudentships.filter { selectedStudentIds.contains(it.student.id) })
        val result = Intent()
        result.putExtra("teachership", teachership)
        result.putExtra("studentships", studentships)
        result.putExtra("group", selectedGroup?.takeIf { it.id != 0L })
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The edit screen is opened from the group tabs, so the fragment's index is in the upper
        // bits of the request code.
        if ((requestCode and 0xffff) == groupEditRequestCode && resultCode == Activity.RESULT_OK) {
            // Reloads both lists and rebuilds every tab so a new or changed group shows up.
            loadGroups()
        }
    }
}
