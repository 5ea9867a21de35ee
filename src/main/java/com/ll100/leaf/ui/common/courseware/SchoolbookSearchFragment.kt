/*
 * Lets the user pick a schoolbook for one subject, filtered by grade and semester, and returns the
 * pick to the calling activity. initViews reads the subject id and the current schoolbook from the
 * arguments, picks the starting semester and triggers the first refresh. onRefresh picks the
 * grade, loads the list with the student or teacher request depending on the account, and rebuilds
 * the grade and semester picker. A picker choice goes to updateSelection, which reloads the list
 * and saves both indices in the session. Tapping a row calls finishWithResult, which finishes the
 * activity.
 */
package com.ll100.leaf.ui.common.courseware

import android.app.Activity
import android.content.Intent
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ll100.bang_english.R
import com.ll100.leaf.model.Semester
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.account.Grade
import com.ll100.leaf.account.Schoolbook
import com.ll100.leaf.api.request.StudentSubjectSchoolbookListRequest
import com.ll100.leaf.api.request.SubjectSchoolbookListRequest
import app.annotation.VersionTag
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import kotterknife.bindView

@VersionTag(R.layout.fragment_schoolbook_search)
class SchoolbookSearchFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
    lateinit var semester: Semester
    lateinit var grade: Grade

    private var subjectId: Long = 0
    private var schoolbook: Schoolbook? = null
    /**
     * Set only by a row tap, just before finishWithResult compares it with the schoolbook passed
     * in.
     */
    var selectedSchoolbook: Schoolbook? = null

    lateinit var schoolbookRecyclerAdapter: SchoolbookSelectAdapter
    var picker: OptionsPickerView<String>? = null

    val recycleView: RecyclerView by bindView(R.id.swipe_recycler)
    val gradeSelectButton: RelativeLayout by bindView(R.id.grade_select_section)
    val gradeTextView: TextView by bindView(R.id.filter_grade_text)
    val semesterSelectButton: RelativeLayout by bindView(R.id.semester_select_section)
    val semesterText: TextView by bindView(R.id.filter_semester_text)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_container)
    private val grades: ArrayList<Grade> = arrayListOf()
    private val semesters: ArrayList<Semester> = arrayListOf()

    /**
     * The adapter holds this same list, so each load clears and refills it in place and then
     * notifies the adapter, instead of assigning a new list.
     */
    var schoolbooks: MutableList<Schoolbook> = mutableListOf()
        private set

    override fun initViews() {
        super.initViews()
        val semesterIndex = baseActivity.session.selectSemesterIndexPref.get()

        semesters.clear()
        semesters.addAll(Semester.all())
        var arguments = arguments!!
        subjectId = arguments.getLong("subjectId")
        // Null when the caller has no schoolbook yet.
        schoolbook = arguments.getSerializable("schoolbook") as Schoolbook?
        semester = semesters.firstOrNull { it.code == schoolbook?.semester } ?: semesters[semesterIndex ?: 0]

        schoolbookRecyclerAdapter = SchoolbookSelectAdapter(schoolbooks, schoolbook)
        recycleView.adapter = schoolbookRecyclerAdapter
        recycleView.layoutManager = LinearLayoutManager(baseActivity)

        // The tapped position indexes schoolbooks, the same list the adapter shows.
        schoolbookRecyclerAdapter.setOnItemClickListener(BaseQuickAdapter.OnItemClickListener { _, _, position ->
            selectedSchoolbook = schoolbooks[position]
            finishWithResult()
        })

        swipeRefreshLayout.setOnRefreshListener(this)
        // Posted so that it runs after the view is ready; the spinner then appears for the first
        // load.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    override fun onRefresh() {
        val currentGradeIndex: Int = baseActivity.session.selectGradeIndexPref.get() ?: 0
        grades.clear()
        grades.addAll(Grade.getGrades())
        // grade and semester must both be set before either loader runs, because both loaders read
        // their codes. Like the semester, the grade comes from the current schoolbook first, then
        // from the saved index, which defaults to 0.
        grade = grades.firstOrNull { it.code == schoolbook?.gradeCode } ?: grades[currentGradeIndex]

        val built: Observable<ArrayList<Schoolbook>> = if (baseActivity.requireAccount().isStudent) {
            loadStudentSchoolbooks()
        } else {
            loadTeacherSchoolbooks()
        }

        // doFinally hides the spinner after success and after an error alike.
        built
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(Action { swipeRefreshLayout.isRefreshing = false })
                .subscribe(Consumer<ArrayList<Schoolbook>> { schoolbooks ->
                    this.schoolbooks.clear()
                    this.schoolbooks.addAll(schoolbooks)

                    gradeTextView.text = grade.name
                    semesterText.text = semester.name
                    schoolbookRecyclerAdapter.notifyDataSetChanged()


                    // options1 is the grade wheel and option2 is the semester wheel, in the same
                    // order as the lists given to setNPicker. The third wheel is null and is
                    // ignored.
                    val pickerView = OptionsPickerBuilder(baseActivity, OnOptionsSelectListener { options1, option2, options3, view -> updateSelection(options1, option2) })
                    pickerView.setCyclic(true, false, false)
                    pickerView.isDialog(true)
                    pickerView.setCancelText("取消")
                    pickerView.setCancelColor(ContextCompat.getColor(activity!!, R.color.student_theme))
                    pickerView.setSubmitText("确定")
                    pickerView.setSubmitColor(ContextCompat.getColor(activity!!, R.color.red))

                    // Opens the picker with the current grade and semester already chosen in the
                    // two wheels.
                    val checkedGradeIndex: Int = grades.indexOf(grade)
                    val checkedSemesterIndex: Int = Semester.all().indexOf(semester)
                    pickerView.setSelectOptions(checkedGradeIndex, checkedSemesterIndex)

                    // 重新构建时获取年级和学期选择框的条目
                    picker = pickerView.build()
                    picker!!.setNPicker(grades.map({ e -> e.name }), semesters.map({ e -> e.name }), null)
                    // Both buttons open the same two-wheel picker, which is replaced on every
                    // refresh.
                    gradeSelectButton.setOnClickListener({
                        picker!!.show()
                    })
                    semesterSelectButton.setOnClickListener({
                        picker!!.show()
                    })
                }, Consumer<Throwable> { error ->
                    baseActivity.showError(error)
                })
    }

    /**
     * The two loaders differ only in request type and in the prepare or setPath step; the subject,
     * grade, semester and schooling filters are the same.
     */
    private fun loadStudentSchoolbooks(): Observable<ArrayList<Schoolbook>> {
        val req = StudentSubjectSchoolbookListRequest()
        req.prepare()
        req.setSubject(subjectId)
        req.setGradeCode(grade.code)
        req.setSemester(semester.code)
        req.setSchooling(true)
        return baseActivity.request(req)
    }

    private fun loadTeacherSchoolbooks(): Observable<ArrayList<Schoolbook>> {
        val req = SubjectSchoolbookListRequest()
        req.setPath()
        req.setSubject(subjectId)
        req.setGradeCode(grade.code)
        req.setSemester(semester.code)
        req.setSchooling(true)
        return baseActivity.request(req)
    }

    fun finishWithResult() {
        // An unchanged choice, with the same id as the schoolbook passed in, reports
        // RESULT_CANCELED with no data. Otherwise the new schoolbook and the subject id are
        // returned with RESULT_OK.
        if (selectedSchoolbook?.id == schoolbook?.id) {
            baseActivity.setResult(Activity.RESULT_CANCELED)
        } else {
            val data = Intent()
            data.putExtra("schoolbook", selectedSchoolbook)
            data.putExtra("subjectId", subjectId)
            baseActivity.setResult(Activity.RESULT_OK, data)
        }

        baseActivity.finish()
    }

    /**
     * Unlike onRefresh, this keeps the picker as built and shows no refresh spinner. The list is
     * refilled when the request completes.
     */
    private fun updateSelection(options1: Int, options2: Int) {
        grade = grades[options1]
        semester = semesters[options2]
        gradeTextView.text = grade.name
        semesterText.text = semester.name

        val built: Observable<ArrayList<Schoolbook>> = if (baseActivity.requireAccount().isStudent) {
            loadStudentSchoolbooks()
        } else {
            loadTeacherSchoolbooks()
        }

        built
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<ArrayList<Schoolbook>> { schoolbooks ->
                    this.schoolbooks.clear()
                    this.schoolbooks.addAll(schoolbooks)
                    schoolbookRecyclerAdapter.notifyDataSetChanged()
                }, Consumer<Throwable> { error ->
                    baseActivity.showError(error)
                })

        // The indices are saved at once, not after the load succeeds. A later initViews or
        // onRefresh falls back to them when the schoolbook gives no match.
        baseActivity.session.selectSemesterIndexPref.set(options2)
        baseActivity.session.selectGradeIndexPref.set(options1)
    }

    companion object Factory {
        /**
         * The schoolbook may be null. It is read back under the same keys in initViews.
         */
        fun newInstance(subjectId: Long, schoolbook: Schoolbook?): SchoolbookSearchFragment {
            val fragment = SchoolbookSearchFragment()
            fragment.arguments = bundleOf("subjectId" to subjectId, "schoolbook" to schoolbook)
            return fragment
        }
    }
}
