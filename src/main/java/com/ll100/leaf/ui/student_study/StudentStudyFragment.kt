/*
 * Shows the subjects for the signed-in student's grade as a tappable list, with pull-to-refresh.
 * onReady registers the refresh listener and starts the first load. onRefresh resolves a grade
 * code and requests that grade's subjects. On success it rebuilds the list through bindSubjects.
 * Tapping a subject opens StudentStudyActivity with the chosen subject passed under the "subject3"
 * extra.
 */
package com.ll100.leaf.ui.student_study

import android.graphics.Color
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.model.Grade
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.api.request.StudentGradeSubjectListRequest
import com.ll100.leaf.account.CourseSubject
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.jetbrains.anko.intentFor

@VersionTag(value = R.layout.fragment_student_study)
class StudentStudyFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {

    val title: TextView by bindView(R.id.toolbar_title)
    val subjectRecycleView: RecyclerView by bindView(R.id.subject_recycle)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_layout)

    /**
     * Each load builds a new adapter and layout manager. The click handler indexes into the same
     * subjects list the adapter was built from, so positions line up.
     */
    private fun bindSubjects(subjects: ArrayList<CourseSubject>) {
        val adapter = StudySubjectAdapter(subjects);
        subjectRecycleView.adapter = adapter
        subjectRecycleView.layoutManager = LinearLayoutManager(baseActivity)
        adapter.setOnItemClickListener { _, _, position ->
            val subjectSelected_ = subjects[position]
            startActivity(baseActivity.intentFor<StudentStudyActivity>(
                "subject3" to subjectSelected_
            ))
        }
    }

    /**
     * The account is required here, so a refresh before sign-in is not handled in this method.
     */
    override fun onRefresh() {
        val userProfile = baseActivity.requireAccount()
        // The grade comes from the primary class first, then the profile's primary grade, then
        // Grade.defaultGradeCode(). The !! requires the profile to have studentExtra set.
        var gradeCode =
            userProfile.studentExtra!!.primaryClazz?.gradeCode ?: userProfile.primaryGrade?.code ?: Grade.defaultGradeCode()
        // setPath is called before setGrade on the request. Results are observed on the main
        // thread because bindSubjects and the spinner change views.
        baseActivity.request(StudentGradeSubjectListRequest().apply {
            setPath()
            setGrade(gradeCode)
        })
            .observeOn(AndroidSchedulers.mainThread())
            .doOnTerminate { swipeRefreshLayout.isRefreshing = false }
            .subscribe({
                bindSubjects(it)
            }, { err -> baseActivity.showError(err) })
    }

    /**
     * The first load runs inside post, which waits until the layout is attached. The spinner is
     * cleared and onRefresh is called directly, because a listener does not fire for a load that
     * no swipe started.
     */
    override fun onReady() {
        super.onReady()
        view?.setBackgroundColor(Color.parseColor("#8F8F8F"))
        swipeRefreshLayout.setOnRefreshListener(this)
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = false
            onRefresh()
        }
    }
}
