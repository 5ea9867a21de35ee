/*
 * Lets the user choose a textbook for one subject and hands the choice back to the hosting
 * activity. setupViews first loads grades, then waits for both the class list and a
 * grade/semester-filtered textbook list before it builds the grade/semester picker and the
 * textbook list. Changing grade or semester reloads textbooks through a session cache keyed by
 * subject and list positions, and saves the positions as future defaults. A textbook can be taken
 * from the list or from a class that already has one for this subject. Both routes end in
 * finishWithResult, which sets the activity result and finishes the activity.
 */
package com.ll100.leaf.ui.common.courseware

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.annotation.VersionTag
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.ll100.bang_english.R
import com.ll100.leaf.client.SchoolbookListRequest
import com.ll100.leaf.model.Grade
import com.ll100.leaf.model.SchoolClass
import com.ll100.leaf.model.Textbook as Schoolbook
import com.ll100.leaf.model.Semester
import com.ll100.leaf.model.Subject
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.widget.TableViewLinearLayout
import com.ll100.leaf.ui.teacher_homework.ClazzAdapter
import com.ll100.leaf.ui.teacher_homework.LastItemHidingDividerDecoration
import com.xw.repo.VectorCompatTextView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import kotterknife.bindView
import org.jetbrains.anko.bundleOf

@VersionTag(R.layout.fragment_schoolbook_common)
class SchoolbookSelectFragment : BaseFragment() {
    companion object {
        private val KEY_SCHOOLBOOK = "schoolbook"
        private val KEY_SUBJECT = "subject"

        /**
         * The same two keys are read back in setupViews and reused as Intent extra names in
         * finishWithResult, so the caller gets results under the keys it passed in.
         */
        fun newInstance(schoolbook: Schoolbook, subject: Subject): SchoolbookSelectFragment {
            val fragment = SchoolbookSelectFragment()
            fragment.arguments = bundleOf(KEY_SCHOOLBOOK to schoolbook, KEY_SUBJECT to subject)
            return fragment
        }
    }

    val currentSchoolbookTextView: TextView by bindView(R.id.fragment_schoolbook_current_schoolbook)
    val clazzListView: RecyclerView by bindView(R.id.fragment_schoolbook_clazz_listview)
    val clazzContainer: TableViewLinearLayout by bindView(R.id.fragment_schoolbook_clazz_container)
    val clazzHolder: TextView by bindView(R.id.fragment_schoolbook_clazz_holder)
    val semesterButton: VectorCompatTextView by bindView(R.id.fragment_schoolbook_semester_button)
    val gradeButton: VectorCompatTextView by bindView(R.id.fragment_schoolbook_grade_button)
    val recyclerView: RecyclerView by bindView(R.id.fragment_schoolbook_recycler)

    private var adapter: SchoolbookAdapter? = null
    private var pickerView: OptionsPickerView<String>? = null

    /**
     * Holds the textbook the fragment opened with, so finishWithResult can tell whether the choice
     * actually changed.
     */
    private var initialSchoolbook: Schoolbook? = null
    private var schoolbook: Schoolbook? = null
    private var subject: Subject? = null
    private var semester: Semester? = null
    private var grade: Grade? = null
    private var clazz: com.ll100.leaf.model.SchoolClass? = null
    /**
     * schoolbookList is handed to SchoolbookAdapter by reference, so it is refilled in place and
     * never replaced.
     */
    private val schoolbookList = ArrayList<Schoolbook>()
    private val gradeList = ArrayList<Grade>()
    private val semesterList = ArrayList<Semester>()

    /**
     * Results move to the main thread because the zip in setupViews updates views with them.
     */
    private fun fetchClazzes(): Observable<ArrayList<SchoolClass>> {
        return userBaseActivity.session.clazzsCache.getOrRequest(false).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Needs subject, grade and semester to be set already, or the !! throws. It runs only through
     * the cache lambdas in loadSchoolbooks.
     */
    private fun fetchSchoolbooks(): Observable<ArrayList<Schoolbook>> {
        val request = SchoolbookListRequest().apply {
            prepare()
            setNoPaging()
            setSubject(subject!!)
            setGrade(grade!!.code)
            setSemester(semester!!.code)
            setWithInternalSeries(true)
        }
        return userBaseActivity.request(request).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Called when the picker is dismissed, to undo the up arrow that tintArrowUp set on whichever
     * button opened it.
     */
    private fun updateArrows() {
        gradeButton.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(userBaseActivity, R.drawable.arrow_down), null)
        semesterButton.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(userBaseActivity, R.drawable.arrow_down), null)
    }

    override fun setupViews() {
        // The fragment must have been created through newInstance, since the arguments are
        // dereferenced with !!.
        schoolbook = arguments!!.getSerializable(KEY_SCHOOLBOOK) as Schoolbook
        initialSchoolbook = schoolbook
        subject = arguments!!.getSerializable(KEY_SUBJECT) as Subject

        val defaultSemester = userBaseActivity.session.selectSemesterIndexPref.get()
        semesterList.clear()
        semesterList.addAll(Semester.all())
        // A missing saved index falls back to the first semester. A saved index outside the list
        // would throw here.
        semester = semesterList[defaultSemester ?: 0]

        val defaultGrade = userBaseActivity.session.selectGradeIndexPref.get()

        if (schoolbook == null) {
            currentSchoolbookTextView.text = "未选择教材"
        } else {
            currentSchoolbookTextView.text = schoolbook!!.series
        }

        // Grades must arrive first, because grade is part of both the cache key and the request
        // used by loadSchoolbooks.
        userBaseActivity.session.gradesCache.getOrRequestDefault().observeOn(AndroidSchedulers.mainThread())
            .flatMap { grades ->
                gradeList.clear()
                gradeList.addAll(grades)

                grade = gradeList[defaultGrade ?: 0]

                // zip emits a single Unit only after both the class list and the textbook list
                // have emitted, so the subscribe block below runs once both have been applied to
                // the views.
                Observable.zip(
                    fetchClazzes(),
                    loadSchoolbooks(false),
                    BiFunction<List<SchoolClass>, List<Schoolbook>, Unit> { clazzes, schoolbooks ->
                        updateClazzList(clazzes)
                        updateSchoolbookList(schoolbooks)
                    }
                )
            }
            .subscribe({
                gradeButton.text = grade!!.name
                semesterButton.text = semester!!.name
                // These positions preselect the picker columns. grade always comes from gradeList,
                // so its index is found.
                val gradeIndex = gradeList.indexOf(grade!!)
                val semesterIndex = Semester.all().indexOf(semester!!)
                pickerView = OptionsPickerBuilder(userBaseActivity, OnOptionsSelectListener { option1, option2, _, _ ->
                    onGradeSemesterPicked(option1, option2)
                }).apply {
                    // Only the grade column wraps around.
                    setCyclic(true, false, false)
                    isDialog(true)
                    setCancelText("取消")
                    setCancelColor(ContextCompat.getColor(activity!!, R.color.student_theme))
                    setSubmitText("确定")
                    setSubmitColor(ContextCompat.getColor(activity!!, R.color.red))
                    setSelectOptions(gradeIndex, semesterIndex)
                }.build()

                pickerView!!.setOnDismissListener { updateArrows() }
                // Column labels follow gradeList and semesterList order, so the picked option
                // indices map straight back to those lists in onGradeSemesterPicked.
                pickerView!!.setNPicker(gradeList.map { it.name }, semesterList.map { it.name }, null)

                // The adapter is created after the zip has already filled schoolbookList. The
                // earlier notifyDataSetChanged had no adapter to notify, so this adapter shows the
                // list from the start.
                adapter = SchoolbookAdapter(schoolbookList) { schoolbookID -> onSchoolbookPicked(schoolbookID) }
                recyclerView.layoutManager = LinearLayoutManager(activity)
                recyclerView.adapter = adapter

                gradeButton.setOnClickListener { v ->
                    tintArrowUp(v)
                    pickerView!!.show()
                }

                semesterButton.setOnClickListener { v ->
                    tintArrowUp(v)
                    pickerView!!.show()
                }
            }, { error ->
                userBaseActivity.showError(error)
            })
    }

    private fun updateSchoolbookList(list: List<Schoolbook>) {
        schoolbookList.clear()
        schoolbookList.addAll(list)
        adapter?.notifyDataSetChanged()
    }

    private fun onSchoolbookPicked(schoolbookID: Int?) {
        // The adapter callback value is used as a position in schoolbookList, not as a database
        // id.
        schoolbook = schoolbookList[schoolbookID!!]
        finishWithResult()
    }

    private fun onGradeSemesterPicked(gradeIndex: Int, semesterIndex: Int) {
        grade = gradeList[gradeIndex]
        semester = semesterList[semesterIndex]
        gradeButton.text = grade!!.name
        semesterButton.text = semester!!.name
        // force is true here, so a grade or semester change always asks the server again. The
        // preferences below are written right after subscribing, not after the load succeeds.
        loadSchoolbooks(true).observeOn(AndroidSchedulers.mainThread()).subscribe( { list ->
            updateSchoolbookList(list)
        }, { error ->
            userBaseActivity.showError(error)
        })
        userBaseActivity.session.selectSemesterIndexPref.set(semesterIndex)
        userBaseActivity.session.selectGradeIndexPref.set(gradeIndex)
    }

    private fun loadSchoolbooks(force: Boolean?): Observable<ArrayList<Schoolbook>> {
        val cache = userBaseActivity.session.lastSearchSchoolbooksCache
        // The key combines subject id with list positions. For example, subject id 3, third grade
        // and second semester give "3-2-1".
        val key = subject!!.id.toString() + "-" + gradeList.indexOf(grade!!) + "-" + semesterList.indexOf(semester)
        // With force set the request always runs and refreshes the entry. The initial load passes
        // false and reuses any entry already cached under the key.
        if (force!!) {
            return cache.requestAndCache(key, { fetchSchoolbooks() })
        } else {
            return cache.getCachedOrRequest(key, { fetchSchoolbooks() })
        }
    }

    private fun tintArrowUp(it: View) {
        val item = it as VectorCompatTextView
        item.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(userBaseActivity, R.drawable.arrow_up), null)
    }

    private fun updateClazzList(classes: List<SchoolClass>) {
        // Only classes that already have a textbook for this subject are offered as shortcuts.
        val schoolbookMatchClasses = classes.filter {
            it.findSchoolbook(subject) != null
        }

        // The list, its heading and its container are shown or hidden together, so the section
        // vanishes entirely when no class qualifies.
        if (schoolbookMatchClasses.isEmpty()) {
            clazzListView.visibility = View.GONE
            clazzHolder.visibility = View.GONE
            clazzContainer.visibility = View.GONE
        } else {
            clazzListView.visibility = View.VISIBLE
            clazzHolder.visibility = View.VISIBLE
            clazzContainer.visibility = View.VISIBLE
        }
        // This runs once, from the zip in setupViews.
        clazzListView.layoutManager = LinearLayoutManager(userBaseActivity)
        clazzListView.addItemDecoration(LastItemHidingDividerDecoration(userBaseActivity, DividerItemDecoration.VERTICAL))
        val classAdapter = ClazzAdapter(schoolbookMatchClasses, subject!!)
        clazzListView.adapter = classAdapter
        classAdapter.setOnItemClickListener { _, _, index ->
            clazz = schoolbookMatchClasses[index]
            // Picking a class takes that class's textbook for this subject as the result.
            schoolbook = clazz!!.findSchoolbook(subject!!)
            finishWithResult()
        }
    }

    private fun finishWithResult() {
        // Matching ids, including both being null, count as no change. For example, opening with
        // id 5 and picking id 5 returns RESULT_CANCELED with no data.
        if (schoolbook?.id == initialSchoolbook?.id) {
            userBaseActivity.setResult(Activity.RESULT_CANCELED)
        } else {
            val data = Intent()
            data.putExtra(KEY_SCHOOLBOOK, schoolbook)
            data.putExtra(KEY_SUBJECT, subject)
            userBaseActivity.setResult(Activity.RESULT_OK, data)
        }
        userBaseActivity.finish()
    }
}
