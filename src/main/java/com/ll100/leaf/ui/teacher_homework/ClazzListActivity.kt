/*
 * Walks a teacher through publishing homework on one screen: load the teacherships and pick
 * targets, then, when no coursewares came in the intent, swap the target list for a tabbed
 * courseware pager, then collect the settings in a dialog and send one batch request.
 * publishTargets and choseCoursewares are the shared state. The target adapter, the student
 * picker's result and the courseware screens' results each replace their contents, and
 * updateSummary is rerun after every change to refresh the count line and the button label. Which
 * step is showing is read from coursewaresLayout's visibility, not from a separate flag.
 */
package com.ll100.leaf.ui.teacher_homework

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.annotation.VersionTag
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_english.R
import com.ll100.leaf.account.Classroom
import com.ll100.leaf.account.CoursewareKey
import com.ll100.leaf.account.Schoolbook
import com.ll100.leaf.account.StudentRef
import com.ll100.leaf.account.Teachership
import com.ll100.leaf.account.Workathon
import com.ll100.leaf.api.request.BatchWorkathonRequest
import com.ll100.leaf.api.request.TeachershipListRequest
import com.ll100.leaf.api.request.TeachershipSchoolbookRequest2
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.ui.common.widget.NoStopDatePickerDialog
import com.ll100.leaf.utils.DateFormatter
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.intentFor
import org.joda.time.DateTime
import java.util.Date

/**
 * Publishing homework: pick the classes (or some of their students) grouped by subject, then, unless
 * coursewares were handed in (extras "choseCoursewares" and "subjectId"), pick coursewares from
 * the class textbook, the public library or the school library, and publish them with a deadline,
 * a stage and a remark. A published homework posts WorkathonPublishedEvent.
 */
@VersionTag(R.layout.activity_clazz_list)
class ClazzListActivity : AccountActivity() {
    companion object {
        /**
         * Marks results from GroupMainActivity in onActivityResult. A result with any other code
         * that carries a "choseCoursewares" extra is taken as a courseware selection.
         */
        const val studentSelectRequestCode = 202
    }

    // -1: no subject fixed yet, the first picked class decides it.
    private var subjectId = -1L
    /**
     * Filled once by loadTeacherships and only grouped for display; the picks themselves live in
     * publishTargets.
     */
    private var teacherships: List<Teachership> = ArrayList()
    /**
     * One entry per picked class, each with the students picked within it. An empty studentships
     * list means the whole class.
     */
    private val publishTargets = ArrayList<TeachershipGroup>()
    /**
     * Shared selection. Each courseware page gets a copy of it, and onActivityResult replaces it
     * and pushes it back to those pages.
     */
    private val choseCoursewares = ArrayList<CoursewareKey>()
    /**
     * True when the intent brought coursewares. The courseware step is then skipped and the button
     * reads 发布 from the start.
     */
    private var coursewaresGiven = false
    /**
     * Defaults to tomorrow at 22:00. The date picker changes only the day and always sets the time
     * back to 22:00.
     */
    private var deadline: DateTime = DateTime.now().plusDays(1).withTime(22, 0, 0, 0)

    val targetsLayout: LinearLayout by bindView(R.id.clazz_list_targets_layout)
    val targetsRecycler: RecyclerView by bindView(R.id.clazz_list_recycler)
    val coursewaresLayout: LinearLayout by bindView(R.id.clazz_list_coursewares_layout)
    val tabLayout: TabLayout by bindView(R.id.clazz_list_tab_layout)
    val viewPager: ViewPager by bindView(R.id.clazz_list_view_pager)
    val summaryTextView: TextView by bindView(R.id.clazz_list_summary)
    val nextButton: Button by bindView(R.id.clazz_list_next)

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)
        setToolbarTitle("布置作业")
        // Read before renderTargets so the adapter receives it; it stays -1 when the extra is
        // absent.
        subjectId = intent.getLongExtra("subjectId", -1L)
        @Suppress("UNCHECKED_CAST")
        (intent.getSerializableExtra("choseCoursewares") as? List<CoursewareKey>)?.let { choseCoursewares.addAll(it) }
        // Set once here. Later courseware picks do not change it, so whether the courseware step
        // appears depends only on what the intent carried.
        coursewaresGiven = choseCoursewares.isNotEmpty()

        targetsRecycler.layoutManager = LinearLayoutManager(this)
        tabLayout.setupWithViewPager(viewPager)
        nextButton.setOnClickListener { next() }
        // Run before the list loads so the count line and the button label are right from the
        // start.
        updateSummary()
        loadTeacherships()
    }

    private fun loadTeacherships() {
        showProgress("正在加载数据...")
        val request = TeachershipListRequest()
        request.prepare()
        request(request)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnTerminate { dismissDialog() }
            .subscribe({
                teacherships = it
                renderTargets()
            }, { showError(it) })
    }

    private fun renderTargets() {
        // groupBy keeps the order in which each subject first appears. For example, two English
        // classes and one math class give two rows, English first if an English class comes first.
        val bySubject = teacherships.groupBy { it.subjectName }.toList()
        // The first callback receives the adapter's new full pick list. The second opens the
        // student picker for one class.
        targetsRecycler.adapter = SubjectTeachershipAdapter(bySubject, publishTargets, subjectId, { targets, _ ->
            val picked = ArrayList(targets)
            publishTargets.clear()
            publishTargets.addAll(picked)
            // Redrawn so the rows match the replaced list.
            targetsRecycler.adapter?.notifyDataSetChanged()
            updateSummary()
        }, { teachership -> selectStudents(teachership) })
    }

    private fun selectStudents(teachership: Teachership) {
        // The class's earlier student picks are sent so the picker opens with them; a class not
        // yet picked sends an empty list.
        val target = publishTargets.find { it.teachership.id == teachership.id }
        startActivityForResult(intentFor<GroupMainActivity>("teachership" to teachership, "studentships" to ArrayList(target?.studentships ?: listOf())), studentSelectRequestCode)
    }

    private fun updateSummary() {
        summaryTextView.text = "已选择 ${publishTargets.size} 个班级, ${choseCoursewares.size} 个课件"
        // The label follows the step. It reads 下一步 while on class picking with no coursewares
        // given, and 发布 once the courseware step is showing or was skipped.
        nextButton.text = if (coursewaresGiven || coursewaresLayout.visibility == View.VISIBLE) "发布" else "下一步"
    }

    /**
     * Each press moves at most one step forward. Classes must be picked first, then the courseware
     * step is shown if needed, and the publish dialog opens only with at least one courseware.
     */
    private fun next() {
        if (publishTargets.isEmpty()) {
            showMessage("请选择班级")
            return
        }
        if (!coursewaresGiven && coursewaresLayout.visibility != View.VISIBLE) {
            showCoursewares()
            return
        }
        if (choseCoursewares.isEmpty()) {
            showMessage("请选择课件")
            return
        }
        showPublishDialog()
    }

    /**
     * Coursewares are picked from the textbook of the first picked class.
     */
    private fun showCoursewares() {
        // publishTargets cannot be empty here because next checks it first. The other picked
        // classes receive the same coursewares chosen from this class's book.
        val teachership = publishTargets.first().teachership
        showProgress("正在加载数据...")
        val request = TeachershipSchoolbookRequest2()
        request.initEndpoint()
        request.setTeachership(teachership)
        request(request)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnTerminate { dismissDialog() }
            .subscribe({ schoolbook ->
                targetsLayout.visibility = View.GONE
                coursewaresLayout.visibility = View.VISIBLE
                // A new adapter is built on each entry, so going back and forward again reloads
                // the textbook and pages from the current picks.
                viewPager.adapter = CoursewarePagerAdapter(teachership, schoolbook)
                updateSummary()
            }, { showError(it) })
    }

    inner class CoursewarePagerAdapter(private val teachership: Teachership, private val schoolbook: Schoolbook) : FragmentStatePagerAdapter(supportFragmentManager) {
        /**
         * The three sources in tab order; getItem picks a fragment type by the same index.
         */
        private val titles = arrayOf("同步课件", "公共资源", "校本资源")

        override fun getItem(position: Int): Fragment {
            val clazz = teachership.clazz
            return when (position) {
                // Each page gets its own copy of the selection as it stands when the page is
                // created. Later changes reach it only through SelectionCallback in
                // onActivityResult.
                0 -> UnitModuleListFragment.newInstance(clazz, schoolbook, null, null, ArrayList(choseCoursewares), teachership.subjectId)
                1 -> PublishTextbookListFragment.newInstance(clazz, schoolbook, ArrayList(choseCoursewares), teachership.subjectId)
                else -> PublishSchoolFragment.newInstance(clazz, schoolbook, ArrayList(choseCoursewares), teachership.subjectId)
            }
        }

        override fun getCount(): Int = titles.size

        override fun getPageTitle(position: Int): CharSequence = titles[position]
    }

    private fun showPublishDialog() {
        val layout = layoutInflater.inflate(R.layout.publish_settings_dialog, null)
        val deadlineTextView = layout.findViewById<TextView>(R.id.publish_settings_deadline)
        val stageSpinner = layout.findViewById<Spinner>(R.id.publish_settings_stage)
        val remarkEditText = layout.findViewById<EditText>(R.id.publish_settings_remark)
        val allowDisplayCheckBox = layout.findViewById<CheckBox>(R.id.publish_settings_allow_display_correct)

        // The spinner lists the map's keys, and on publish the chosen key is looked up in the same
        // map to get the stage value sent.
        val stageNames = Workathon.stages.keys.toList()
        stageSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, stageNames)
        deadlineTextView.text = DateFormatter.formatDate(deadline.toDate(), DateFormatter.getDateTimePattern())
        deadlineTextView.setOnClickListener {
            val picker = NoStopDatePickerDialog(this, android.app.DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                deadline = DateTime(year, month + 1, dayOfMonth, 22, 0)
                deadlineTextView.text = DateFormatter.formatDate(deadline.toDate(), DateFormatter.getDateTimePattern())
            }, deadline.year, deadline.monthOfYear - 1, deadline.dayOfMonth)
            // Days before today cannot be picked.
            picker.datePicker.minDate = DateTime.now().millis
            picker.show()
        }

        AlertDialog.Builder(this)
            .setTitle("发布作业")
            .setView(layout)
            .setNegativeButton("取消", null)
            .setPositiveButton("发布") { _, _ ->
                publish(Workathon.stages[stageSpinner.selectedItem as String]!!, remarkEditText.text.toString(), allowDisplayCheckBox.isChecked)
            }
            .show()
    }

    /**
     * A class picked as a whole goes by its id; a class with picked students goes by their
     * studentship ids.
     */
    private fun publish(stage: String, remark: String, allowDisplayCorrect: Boolean) {
        val request = BatchWorkathonRequest()
        request.setPath()
        // Example: class A picked whole and class B with three picked students give clazz ids [A]
        // here and B's three studentship ids below.
        request.setClazzIds(publishTargets.filter { it.studentships.isEmpty() }.map { it.teachership.clazz.id })
        // Whole classes add nothing to this list because their studentships are empty.
        request.setStudentIds(publishTargets.flatMap { it.studentships }.map { it.id })
        request.setDeadlineAt(deadline.toDate())
        // The publish time is the device clock at the moment of sending.
        request.setPublishedAt(Date())
        request.setStage(stage)
        request.setRemark(remark)
        request.setAllowDisplayCorrect(allowDisplayCorrect)
        request.setHomeworks(choseCoursewares)

        showProgress("正在发布...")
        request(request)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnTerminate { dismissDialog() }
            .subscribe({
                // Posted before the success dialog so that other subscribers can refresh while it
                // shows.
                EventBus.getDefault().post(WorkathonPublishedEvent())
                PublishSuccessDialog(this).showPublishSuccess(publishTargets, choseCoursewares) {
                    // RESULT_OK is set only when the success dialog's callback runs.
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }, { showError(it) })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled pickers and results without data change nothing.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return
        }
        if (requestCode == studentSelectRequestCode) {
            val teachership = data.getSerializableExtra("teachership") as Teachership
            @Suppress("UNCHECKED_CAST")
            val studentships = data.getSerializableExtra("studentships") as List<StudentRef>
            val group = data.getSerializableExtra("group") as? Classroom
            // Removing first keeps one entry per class. The re-added entry moves to the end of the
            // list.
            publishTargets.removeAll { it.teachership.id == teachership.id }
            // An empty studentships list from the picker makes publish send this class as a whole
            // class.
            publishTargets.add(TeachershipGroup(teachership, studentships, group))
            targetsRecycler.adapter?.notifyDataSetChanged()
            updateSummary()
            return
        }
        // The courseware screens answer with the whole selection.
        @Suppress("UNCHECKED_CAST")
        val selected = data.getSerializableExtra("choseCoursewares") as? List<CoursewareKey> ?: return
        choseCoursewares.clear()
        choseCoursewares.addAll(selected)
        // Pages created earlier hold old copies of the selection, so every fragment that
        // implements SelectionCallback receives the new one.
        supportFragmentManager.fragments.filterIsInstance<SelectionCallback>().forEach { it.onItemsSelected(ArrayList(choseCoursewares)) }
        updateSummary()
    }

    override fun onBackPressed() {
        // On the courseware step, back returns to class picking instead of closing. With
        // coursewares given there is no such step, so back closes the screen.
        if (!coursewaresGiven && coursewaresLayout.visibility == View.VISIBLE) {
            coursewaresLayout.visibility = View.GONE
            targetsLayout.visibility = View.VISIBLE
            updateSummary()
            return
        }
        super.onBackPressed()
    }
}
